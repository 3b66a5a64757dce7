package net.ixletro.android.tasker;

import android.app.Application;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShowSceneJobTest {
    private final Application app = RuntimeEnvironment.getApplication();

    // a stored scene of the one element, named and sized, whose first event runs a task of the actions
    private void storeScene(String sceneName, SceneElementBase element, String name, int width, int height, TaskAction... actions) {
        DataStore store = DataStore.getForEditing(app);
        Task task = TaskRuns.task(actions);
        task.setName(name + " task");
        store.addTaskToProject(task, 0);
        Scene scene = new Scene();
        scene.setName(sceneName);
        element.setName(name);
        element.setSize(width, height);
        element.setTaskId(0, task.getTaskId());
        scene.addElement(element);
        store.addSceneToProject(scene, 0);
        store.save(app);
    }

    // a stored scene "Pad" with a button "Go" whose tap task sets %Tapped to yes
    private void storePad() {
        storeScene("Pad", SceneElementBase.create(app, ElementType.BUTTON), "Go", 100, 50, TaskRuns.action(547, "%Tapped", "yes"));
    }

    @Test
    public void shownSceneButtonRunsItsTaskThenHidesAndIsDestroyed() throws Exception {
        storePad();
        runThenSet(TaskRuns.action(47, "Pad", 0, 100, 100, 0), "shown");
        assertTrue(SceneManager.isVisible("Pad"));

        TaskRuns.tap("Pad", "Go");
        waitFor("%Tapped", "yes");

        runThenSet(TaskRuns.action(48, "Pad", 0), "hidden");
        assertFalse(SceneManager.isVisible("Pad"));
        assertTrue(SceneManager.exists("Pad"));
        runThenSet(TaskRuns.action(49, "Pad"), "destroyed");
        assertFalse(SceneManager.exists("Pad"));
    }

    // shown as a full window, the scene gets an activity of its own, which hiding closes
    @Test
    public void sceneShownAsActivityIsClosedByHiding() throws Exception {
        storePad();
        runThenSet(TaskRuns.action(47, "Pad", ActivityWindowType.ActivityFullWindow.ordinal(), 100, 100, 0), "shown");
        Intent open = shadowOf(app).getNextStartedActivity();
        ActivityController<SceneActivity> activity = Robolectric.buildActivity(SceneActivity.class, open).setup();
        assertTrue(SceneManager.isVisible("Pad"));

        runThenSet(TaskRuns.action(48, "Pad", 0), "hidden");
        assertTrue(activity.get().isFinishing());
        activity.destroy();
        runThenSet(TaskRuns.action(49, "Pad"), "destroyed");
        assertFalse(SceneManager.exists("Pad"));
    }

    // element add: the element packed in arg 3 joins the created scene
    @Test
    public void packedElementIsAddedToTheCreatedScene() throws Exception {
        storePad();
        SceneElementBase button = SceneElementBase.create(app, ElementType.BUTTON);
        button.setName("Stop");
        runThenSet(TaskRuns.action(46, "Pad"), "created");
        runThenSet(TaskRuns.action(69, "Pad", 0, false, button.pack(0).toXml(0)), "added");
        assertEquals(ElementType.BUTTON, SceneManager.getScene("Pad").getElementByName("Stop").getType());
        runThenSet(TaskRuns.action(49, "Pad"), "destroyed");
    }

    @Test
    public void undefinedSceneIsNeitherCreatedNorShown() throws Exception {
        assertNotNull(TaskRuns.run(TaskRuns.task(TaskRuns.action(47, "Nowhere", 0, 100, 100, 0))));
        assertFalse(SceneManager.exists("Nowhere"));
    }

    // a list element whose items come from the array %Fruit1..; a tapped item runs the list's task
    @Test
    public void shownListTakesItsItemsFromAnArrayAndRunsItsTaskOnATap() throws Exception {
        ListElement2 list = (ListElement2) SceneElementBase.create(app, ElementType.LIST);
        list.setSourceMode(SourceMode.VarArray);
        list.setParamValue(list.getVariableArg(), "%Fruit");
        storeScene("Shop", list, "Fruits", 200, 200, TaskRuns.action(547, "%Picked", "%tap_label"));

        TaskRuns.run(TaskRuns.task(TaskRuns.action(547, "%Fruit1", "apple"), TaskRuns.action(547, "%Fruit2", "pear")));
        runThenSet(TaskRuns.action(47, "Shop", 0, 100, 100, 0), "shown");
        GridView grid = (GridView) SceneManager.getScene("Shop").getElementAt(0).getDisplay();
        assertEquals(2, grid.getAdapter().getCount());

        grid.getAdapter().getView(1, null, grid).performClick();
        TaskRuns.runSentTask();
        waitFor("%Picked", "pear");
    }

    // a spinner whose items come from the array %Size1..; picking an item runs its task with the item's value
    @Test
    public void shownSpinnerTakesItsItemsFromAnArrayAndRunsItsTaskOnAPick() throws Exception {
        SpinnerElement spinner = (SpinnerElement) SceneElementBase.create(app, ElementType.SPINNER);
        spinner.setSourceMode(SourceMode.VarArray);
        spinner.setParamValue(spinner.getVariableArg(), "%Size");
        storeScene("Sizes", spinner, "Size", 200, 60, TaskRuns.action(547, "%Chosen", "%tap_label"));

        TaskRuns.run(TaskRuns.task(TaskRuns.action(547, "%Size1", "small"), TaskRuns.action(547, "%Size2", "large")));
        runThenSet(TaskRuns.action(47, "Sizes", 0, 100, 100, 0), "shown");
        MySpinner shown = (MySpinner) SceneManager.getScene("Sizes").getElementAt(0).getDisplay();
        assertEquals(2, shown.getAdapter().getCount());

        shown.setSelection(1);
        ShadowLooper.idleMainLooper();
        TaskRuns.runSentTask();
        waitFor("%Chosen", "large");
    }

    // a map centred on 10,20: a tap on its centre runs the map's task with that position in %coord
    @Test
    public void shownMapRunsItsTaskWithTheTappedPosition() throws Exception {
        MapElement map = (MapElement) SceneElementBase.create(app, ElementType.MAP);
        map.setParamValue(1, "10,20");
        storeScene("Atlas", map, "World", 300, 300, TaskRuns.action(547, "%Where", "%coord"), TaskRuns.action(547, "%Mapped", "yes"));

        runThenSet(TaskRuns.action(47, "Atlas", 0, 100, 100, 0), "shown");
        View view = SceneManager.getScene("Atlas").getElementAt(0).getDisplay();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        TaskRuns.runSentTask();
        waitFor("%Mapped", "yes");
        String[] where = TaskRuns.global("%Where").split(",");
        assertEquals(10, Double.parseDouble(where[0]), 1e-6);
        assertEquals(20, Double.parseDouble(where[1]), 1e-6);
    }

    // a web element showing its own page: a link clicked in the page runs its task with the link in %url
    @Test
    public void shownWebElementLoadsItsPageAndRunsItsTaskOnALinkClick() throws Exception {
        WebElement web = (WebElement) SceneElementBase.create(app, ElementType.WEB);
        web.setMode(WebMode.Direct);
        web.setUrl("<a href='http://localhost/next'>next</a>");
        web.setFilter(0, web.getFilter(0)); // as the element editor saves a link-click event
        storeScene("Page", web, "Doc", 300, 300, TaskRuns.action(547, "%Went", "%url"));

        runThenSet(TaskRuns.action(47, "Page", 0, 100, 100, 0), "shown");
        WebView view = (WebView) SceneManager.getScene("Page").getElementAt(0).getDisplay();
        assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().data.endsWith("<a href='http://localhost/next'>next</a>"));

        // the web view hands the clicked link to its client; Robolectric's web view loads no pages
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://localhost/next");
        TaskRuns.runSentTask();
        waitFor("%Went", "http://localhost/next");
    }

    // a web element whose page file can't be found is shown empty, without ending the scene
    @Test
    public void webElementWithAFileThatCantBeFoundIsShown() throws Exception {
        WebElement web = (WebElement) SceneElementBase.create(app, ElementType.WEB);
        web.setMode(WebMode.File);
        web.setUrl("page.html");
        storeScene("Lost", web, "Doc", 300, 300, TaskRuns.action(547, "%Went", "x"));

        runThenSet(TaskRuns.action(47, "Lost", 0, 100, 100, 0), "shown");
        assertTrue(SceneManager.isVisible("Lost"));
    }

    // a text element shows its text, a slider 0..50 its value 20
    @Test
    public void shownTextAndSliderAreDrawnWithTheirValues() throws Exception {
        DataStore store = DataStore.getForEditing(app);
        Scene scene = new Scene();
        scene.setName("Dial");
        SceneElementBase text = SceneElementBase.create(app, ElementType.TEXT);
        text.setName("Caption");
        text.setSize(200, 50);
        text.setParamText(1, "Hello");
        scene.addElement(text);
        SceneElementBase slider = SceneElementBase.create(app, ElementType.SLIDER);
        slider.setName("Level");
        slider.setSize(200, 50);
        slider.setParamInt(3, 50);
        slider.setParamInt(4, 20);
        scene.addElement(slider);
        store.addSceneToProject(scene, 0);
        store.save(app);

        runThenSet(TaskRuns.action(47, "Dial", 0, 100, 100, 0), "shown");
        Scene shown = SceneManager.getScene("Dial");
        assertEquals("Hello", ((TextView) shown.getElementAt(0).getDisplay()).getText().toString());
        SeekBar bar = (SeekBar) shown.getElementAt(1).getDisplay();
        assertEquals("20/50", bar.getProgress() + "/" + bar.getMax());
    }

    // runs the action, then one that sets %Step, and waits until %Step holds the value
    private static void runThenSet(TaskAction action, String step) throws Exception {
        TaskRuns.run(TaskRuns.task(action, TaskRuns.action(547, "%Step", step)));
        waitFor("%Step", step);
    }

    private static void waitFor(String name, String value) throws Exception {
        for (int i = 0; i < 100 && !value.equals(TaskRuns.global(name)); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals(value, TaskRuns.global(name));
    }
}
