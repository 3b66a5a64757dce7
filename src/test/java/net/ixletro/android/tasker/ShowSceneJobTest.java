package net.ixletro.android.tasker;

import android.app.Application;
import android.content.Intent;
import android.widget.GridView;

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
