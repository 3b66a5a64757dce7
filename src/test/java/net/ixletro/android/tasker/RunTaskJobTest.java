/*
 * Tests how tasks run. Runs can be started from the task editor, followed and stopped by it while
 * it is bound to ExecuteService, and driven by flow actions such as If, For, Goto, Stop and Wait,
 * by performing another task, and by the collision setting. Most tests build a one-off task with
 * TaskRuns and read global variables afterwards. Where a test needs the service itself, it takes
 * the service intent from the shadowed application, builds the service with Robolectric, and waits
 * for the done broadcast through TaskRuns.waitDone or countDone.
 */
package net.ixletro.android.tasker;

import android.app.ActionBar;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RunTaskJobTest {
    @Test
    public void runButtonOfTheTaskEditorRunsTheStoredTask() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Task stored = TaskRuns.task(TaskRuns.action(547, "%Ran", "yes"));
        stored.setName("Runner");
        DataStore.getForEditing(app).addTaskToProject(stored, 0);

        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // The task list is shown only after the Task tab is selected and the posted work has run.
        main.getActionBar().getTabAt(EntityType.Task.ordinal()).select();
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) main.findViewById(R.id.list);
        // populateItems makes the list create its rows, so the first row, the stored task, can be
        // clicked.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);

        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(MacroEdit.class.getName(), edit.getComponent().getClassName());
        MacroEdit editor = Robolectric.buildActivity(MacroEdit.class, edit).setup().get();
        shadowOf(app).getNextStartedService(); // the editor's bind
        // The run button starts the service with the run; that intent is taken next and delivered
        // by hand.
        editor.findViewById(R.id.run_button).performClick();

        Intent run = shadowOf(app).getNextStartedService();
        Robolectric.buildService(ExecuteService.class, run).create().startCommand(0, 1);
        assertNotNull(TaskRuns.waitDone(app));
        assertEquals("yes", TaskRuns.global("%Ran"));
    }

    // bound to the service, the editor follows the run it started: running, the wait marked as
    // started, and a second press of the run button ends the run before the next action
    @Test
    public void taskEditorFollowsItsRunAndASecondPressStopsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Task stored = TaskRuns.task(TaskRuns.action(30, 0, 0, 0, 1), TaskRuns.action(547, "%Stopped", "no"));
        stored.setName("Long");
        DataStore.getForEditing(app).addTaskToProject(stored, 0);
        // The service is created first so its binder can be handed to the editor's bind, which
        // lets the editor hear the run.
        ServiceController<ExecuteService> service = Robolectric.buildService(ExecuteService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ExecuteService.class),
                service.get().onBind(new Intent()));

        MacroEdit editor = Robolectric.buildActivity(MacroEdit.class,
                new Intent(app, MacroEdit.class).putExtra("tid", stored.getTaskId())).setup().get();
        ShadowLooper.idleMainLooper();
        shadowOf(app).getNextStartedService(); // the editor's bind
        editor.findViewById(R.id.run_button).performClick();
        synchronized (service.get().listeners) { // the run's first action is heard after its start
            service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        }
        assertTrue(editor.isRunning());
        // The action list is the second child of the editor's task view.
        ListView actions = (ListView) editor.task.getChildAt(1);
        ColorDrawable mark = null;
        // Polls for up to about five seconds until the first row's background is no longer
        // transparent, which marks the action that is running.
        for (int i = 0; i < 100 && (mark == null || mark.getColor() == Color.TRANSPARENT); i++, Thread.sleep(50))
            mark = (ColorDrawable) actions.getAdapter().getView(0, null, actions).getBackground();
        assertNotEquals(Color.TRANSPARENT, mark.getColor());
        // the stop wakes the run in its wait's sleep (kickWorkThread interrupts a sleeping thread
        // alone), so it is pressed once the run sleeps, as a user's press comes
        for (int i = 0; i < 100 && service.get().workThread.getState() != Thread.State.TIMED_WAITING; i++)
            Thread.sleep(50);

        // While the run is going, a second press on the run button asks the service to stop.
        editor.findViewById(R.id.run_button).performClick();
        assertNotNull(TaskRuns.waitDone(app));
        for (int i = 0; i < 100 && editor.isRunning(); i++) // listeners hear the end after its broadcast
            Thread.sleep(50);
        assertFalse(editor.isRunning());
        // The run ended inside the wait, so the second action never set %Stopped.
        assertNull(TaskRuns.global("%Stopped"));
    }

    /**
     * Attaches a single condition to the action and returns it, so a conditioned action can be
     * written inline in a task's list.
     */
    private static TaskAction when(TaskAction action, ConditionOp op, String left, String right) {
        action.setCondition(new ConditionList(new Condition(op, left, right)));
        return action;
    }

    // If with a false condition runs its Else branch, a true one its own; a loop header (39)
    // whose condition fails skips its body past the nested block to its 40
    @Test
    public void ifElseAndLoopHeadersFollowTheirConditions() throws Exception {
        // Trace: %num is 2, so the first If (num equals 1) fails and runs its Else, which sets
        // %First to else. The second If (num equals 2) holds and sets %Second to if. The 39 whose
        // condition is that %unset is set fails, so the run skips to its matching 40, past the
        // inner 39 and its 40. %Loop stays unset, and %After is still reached.
        assertNotNull(TaskRuns.run(TaskRuns.task(
                TaskRuns.action(547, "%num", "2"),
                when(TaskRuns.action(37), ConditionOp.EqualsText, "%num", "1"),
                TaskRuns.action(547, "%First", "if"),
                TaskRuns.action(43),
                TaskRuns.action(547, "%First", "else"),
                TaskRuns.action(38),
                when(TaskRuns.action(37), ConditionOp.EqualsText, "%num", "2"),
                TaskRuns.action(547, "%Second", "if"),
                TaskRuns.action(43),
                TaskRuns.action(547, "%Second", "else"),
                TaskRuns.action(38),
                when(TaskRuns.action(39), ConditionOp.Set, "%unset", ""),
                TaskRuns.action(39),
                TaskRuns.action(547, "%Loop", "ran"),
                TaskRuns.action(40),
                TaskRuns.action(40),
                TaskRuns.action(547, "%After", "yes"))));
        assertEquals("else", TaskRuns.global("%First"));
        assertEquals("if", TaskRuns.global("%Second"));
        assertNull(TaskRuns.global("%Loop"));
        assertEquals("yes", TaskRuns.global("%After"));
    }

    // For gives its variable each value of the list in turn, then goes on after End For
    @Test
    public void forRunsItsBodyOncePerValue() throws Exception {
        // The body appends %item to %Seen once per value: starting from "-", the values a, b and c
        // give -abc.
        assertNotNull(TaskRuns.run(TaskRuns.task(
                TaskRuns.action(547, "%Seen", "-"),
                TaskRuns.action(39, "%item", "a,b,c"),
                TaskRuns.action(547, "%Seen", "%Seen%item"),
                TaskRuns.action(40),
                TaskRuns.action(547, "%After", "yes"))));
        assertEquals("-abc", TaskRuns.global("%Seen"));
        assertEquals("yes", TaskRuns.global("%After"));
    }

    // Goto an action number loops back while its condition holds
    @Test
    public void gotoJumpsToTheNumberedAction() throws Exception {
        // Goto numbers count from 1, and the 888 action raises %Count by one each time, as the
        // final 3 shows. Action 1 sets %Count to 1. The Goto to action 1 repeats while %Count is
        // below 3, taking it to 2 and then 3. Goto 5 then jumps over action 4, so %Skipped stays
        // unset and %Landed is set.
        assertNotNull(TaskRuns.run(TaskRuns.task(
                TaskRuns.action(888, "%Count", 1),
                when(TaskRuns.action(135, 0, 1), ConditionOp.LessThan, "%Count", "3"),
                TaskRuns.action(135, 0, 5),
                TaskRuns.action(547, "%Skipped", "yes"),
                TaskRuns.action(547, "%Landed", "yes"))));
        assertEquals("3", TaskRuns.global("%Count"));
        assertNull(TaskRuns.global("%Skipped"));
        assertEquals("yes", TaskRuns.global("%Landed"));
    }

    // Stop ends the task before its next action; Wait holds the next action back
    @Test
    public void stopEndsTheTaskAndWaitDelaysIt() throws Exception {
        // Stop still counts as a successful run, so the done result has success set to true, and
        // the action after the Stop never runs.
        assertTrue(TaskRuns.run(TaskRuns.task(TaskRuns.action(137), TaskRuns.action(547, "%After", "yes")))
                .getBooleanExtra("success", false));
        assertNull(TaskRuns.global("%After"));

        // Clears the first run's broadcasts and started services so the second run is seen alone.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        long start = System.currentTimeMillis();
        assertNotNull(TaskRuns.run(TaskRuns.task(TaskRuns.action(30, 500), TaskRuns.action(547, "%Waited", "yes"))));
        assertEquals("yes", TaskRuns.global("%Waited"));
        // A 500 ms wait before the second action makes the whole run take at least that long.
        assertTrue(System.currentTimeMillis() - start >= 500);
    }

    // a task performed at a priority not below its caller's runs before the caller goes on
    @Test
    public void aPerformedTaskOfHigherPriorityRunsFirst() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Task child = TaskRuns.task(TaskRuns.action(547, "%Order", "C", false, true));
        child.setName("Child");
        DataStore store = DataStore.getForEditing(app);
        store.addTaskToProject(child, 0);
        store.save(app);
        // The child is stored first so the 130 action can find it by its name; 2 is passed as the
        // priority for the performed child.
        assertNotNull(TaskRuns.run(TaskRuns.task(TaskRuns.action(130, "Child", 2),
                TaskRuns.action(547, "%Order", "P", false, true))));
        // Polls %Order for up to about two seconds until it reads CP, the child's letter before
        // the parent's.
        for (int i = 0; i < 40 && !"CP".equals(TaskRuns.global("%Order")); i++)
            Thread.sleep(50);
        assertEquals("CP", TaskRuns.global("%Order"));
    }

    // a second start of a running task is dropped by default (collision "abort new") and runs
    // too when the task's collision setting says run both
    @Test
    public void aSecondStartOfARunningTaskFollowsItsCollisionSetting() throws Exception {
        // Collision 0 drops the second start, so %Runs counts 1; collision 2 runs both starts, so
        // it counts 2.
        assertEquals("1", runTwice(0));
        assertEquals("2", runTwice(2));
    }

    private static String runTwice(int collision) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).clearBroadcastIntents();
        shadowOf(app).clearStartedServices();
        // The 300 ms wait keeps the first run alive when the second start is delivered; each run
        // that goes ahead raises %Runs by one.
        Task task = TaskRuns.task(TaskRuns.action(888, "%Runs", 1), TaskRuns.action(30, 300));
        task.setName("Twice" + collision);
        // The collision value is set through setRetryCount.
        task.setRetryCount(collision);
        ExecuteService.runTaskWithList(app, task, null, null, true);
        ExecuteService.runTaskWithList(app, task, null, null, true);
        // Both starts are queued before the service exists, then delivered to one service instance
        // as start ids 1 and 2.
        Intent first = shadowOf(app).getNextStartedService();
        Intent second = shadowOf(app).getNextStartedService();
        Robolectric.buildService(ExecuteService.class, first).create().startCommand(0, 1)
                .withIntent(second).startCommand(0, 2);
        // Waits for one done broadcast when the second start is dropped, or for two when both
        // starts run.
        for (int i = 0; i < 100 && countDone(app) < (collision == 0 ? 1 : 2); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        String runs = TaskRuns.global("%Runs");
        // Cleared so that the next call starts counting from an unset variable.
        VariableStore.clearVariable(app, "%Runs", false, false, true, null);
        return runs;
    }

    /**
     * Counts the done broadcasts recorded since runTwice last cleared them.
     */
    private static int countDone(Application app) {
        int n = 0;
        for (Intent b : shadowOf(app).getBroadcastIntents())
            if (TaskRuns.DONE.equals(b.getAction()))
                n++;
        return n;
    }
}
