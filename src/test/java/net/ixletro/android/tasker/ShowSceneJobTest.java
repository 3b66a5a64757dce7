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

    // a stored scene "Pad" with a button "Go" whose tap task sets %Tapped to yes
    private void storePad() {
        DataStore store = DataStore.getForEditing(app);
        Task tap = TaskRuns.task(TaskRuns.action(547, "%Tapped", "yes"));
        tap.setName("Tap");
        store.addTaskToProject(tap, 0);
        Scene scene = new Scene();
        scene.setName("Pad");
        SceneElementBase button = SceneElementBase.create(app, ElementType.BUTTON);
        button.setName("Go");
        button.setSize(100, 50);
        button.setTaskId(0, tap.getTaskId());
        scene.addElement(button);
        store.addSceneToProject(scene, 0);
        store.save(app);
    }

    @Test
    public void shownSceneButtonRunsItsTaskThenHidesAndIsDestroyed() throws Exception {
        storePad();
        runThenSet(TaskRuns.action(47, "Pad", 0, 100, 100, 0), "shown");
        assertTrue(SceneManager.isVisible("Pad"));

        SceneManager.getScene("Pad").getElementAt(0).getDisplay().performClick();
        Intent start;
        do
            start = shadowOf(app).getNextStartedService();
        while (!ExecuteService.class.getName().equals(start.getComponent().getClassName()));
        Robolectric.buildService(ExecuteService.class, start).create().startCommand(0, 9);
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
        DataStore store = DataStore.getForEditing(app);
        Task tap = TaskRuns.task(TaskRuns.action(547, "%Picked", "%tap_label"));
        tap.setName("Pick");
        store.addTaskToProject(tap, 0);
        Scene scene = new Scene();
        scene.setName("Shop");
        ListElement2 list = (ListElement2) SceneElementBase.create(app, ElementType.LIST);
        list.setName("Fruits");
        list.setSize(200, 200);
        list.setSourceMode(SourceMode.VarArray);
        list.setParamValue(list.getVariableArg(), "%Fruit");
        list.setTaskId(0, tap.getTaskId());
        scene.addElement(list);
        store.addSceneToProject(scene, 0);
        store.save(app);

        TaskRuns.run(TaskRuns.task(TaskRuns.action(547, "%Fruit1", "apple"), TaskRuns.action(547, "%Fruit2", "pear")));
        runThenSet(TaskRuns.action(47, "Shop", 0, 100, 100, 0), "shown");
        GridView grid = (GridView) SceneManager.getScene("Shop").getElementAt(0).getDisplay();
        assertEquals(2, grid.getAdapter().getCount());

        grid.getAdapter().getView(1, null, grid).performClick();
        Intent start;
        do
            start = shadowOf(app).getNextStartedService();
        while (!ExecuteService.class.getName().equals(start.getComponent().getClassName()));
        Robolectric.buildService(ExecuteService.class, start).create().startCommand(0, 9);
        waitFor("%Picked", "pear");
    }

    // a spinner whose items come from the array %Size1..; picking an item runs its task with the item's value
    @Test
    public void shownSpinnerTakesItsItemsFromAnArrayAndRunsItsTaskOnAPick() throws Exception {
        DataStore store = DataStore.getForEditing(app);
        Task pick = TaskRuns.task(TaskRuns.action(547, "%Chosen", "%tap_label"));
        pick.setName("Choose");
        store.addTaskToProject(pick, 0);
        Scene scene = new Scene();
        scene.setName("Sizes");
        SpinnerElement spinner = (SpinnerElement) SceneElementBase.create(app, ElementType.SPINNER);
        spinner.setName("Size");
        spinner.setSize(200, 60);
        spinner.setSourceMode(SourceMode.VarArray);
        spinner.setParamValue(spinner.getVariableArg(), "%Size");
        spinner.setTaskId(0, pick.getTaskId());
        scene.addElement(spinner);
        store.addSceneToProject(scene, 0);
        store.save(app);

        TaskRuns.run(TaskRuns.task(TaskRuns.action(547, "%Size1", "small"), TaskRuns.action(547, "%Size2", "large")));
        runThenSet(TaskRuns.action(47, "Sizes", 0, 100, 100, 0), "shown");
        MySpinner shown = (MySpinner) SceneManager.getScene("Sizes").getElementAt(0).getDisplay();
        assertEquals(2, shown.getAdapter().getCount());

        shown.setSelection(1);
        ShadowLooper.idleMainLooper();
        Intent start;
        do
            start = shadowOf(app).getNextStartedService();
        while (!ExecuteService.class.getName().equals(start.getComponent().getClassName()));
        Robolectric.buildService(ExecuteService.class, start).create().startCommand(0, 9);
        waitFor("%Chosen", "large");
    }

    // a map centred on 10,20: a tap on its centre runs the map's task with that position in %coord
    @Test
    public void shownMapRunsItsTaskWithTheTappedPosition() throws Exception {
        DataStore store = DataStore.getForEditing(app);
        Task tap = TaskRuns.task(TaskRuns.action(547, "%Where", "%coord"), TaskRuns.action(547, "%Mapped", "yes"));
        tap.setName("Where");
        store.addTaskToProject(tap, 0);
        Scene scene = new Scene();
        scene.setName("Atlas");
        MapElement map = (MapElement) SceneElementBase.create(app, ElementType.MAP);
        map.setName("World");
        map.setSize(300, 300);
        map.setParamValue(1, "10,20");
        map.setTaskId(0, tap.getTaskId());
        scene.addElement(map);
        store.addSceneToProject(scene, 0);
        store.save(app);

        runThenSet(TaskRuns.action(47, "Atlas", 0, 100, 100, 0), "shown");
        View view = SceneManager.getScene("Atlas").getElementAt(0).getDisplay();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        Intent start;
        do
            start = shadowOf(app).getNextStartedService();
        while (!ExecuteService.class.getName().equals(start.getComponent().getClassName()));
        Robolectric.buildService(ExecuteService.class, start).create().startCommand(0, 9);
        waitFor("%Mapped", "yes");
        String[] where = TaskRuns.global("%Where").split(",");
        assertEquals(10, Double.parseDouble(where[0]), 1e-6);
        assertEquals(20, Double.parseDouble(where[1]), 1e-6);
    }

    // a web element showing its own page: a link clicked in the page runs its task with the link in %url
    @Test
    public void shownWebElementLoadsItsPageAndRunsItsTaskOnALinkClick() throws Exception {
        DataStore store = DataStore.getForEditing(app);
        Task link = TaskRuns.task(TaskRuns.action(547, "%Went", "%url"));
        link.setName("Link");
        store.addTaskToProject(link, 0);
        Scene scene = new Scene();
        scene.setName("Page");
        WebElement web = (WebElement) SceneElementBase.create(app, ElementType.WEB);
        web.setName("Doc");
        web.setSize(300, 300);
        web.setMode(WebMode.Direct);
        web.setUrl("<a href='http://localhost/next'>next</a>");
        web.setTaskId(0, link.getTaskId());
        web.setFilter(0, web.getFilter(0)); // as the element editor saves a link-click event
        scene.addElement(web);
        store.addSceneToProject(scene, 0);
        store.save(app);

        runThenSet(TaskRuns.action(47, "Page", 0, 100, 100, 0), "shown");
        WebView view = (WebView) SceneManager.getScene("Page").getElementAt(0).getDisplay();
        assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().data.endsWith("<a href='http://localhost/next'>next</a>"));

        // the web view hands the clicked link to its client; Robolectric's web view loads no pages
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://localhost/next");
        Intent start;
        do
            start = shadowOf(app).getNextStartedService();
        while (!ExecuteService.class.getName().equals(start.getComponent().getClassName()));
        Robolectric.buildService(ExecuteService.class, start).create().startCommand(0, 9);
        waitFor("%Went", "http://localhost/next");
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
