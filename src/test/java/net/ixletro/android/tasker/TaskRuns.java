package net.ixletro.android.tasker;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: runs a task as the task editor's run button does (ExecuteService.runTaskWithList),
 * starts the service from the intent that call sends, and waits for the task's completion broadcast.
 */
final class TaskRuns {
    static final String DONE = "net.ixletro.android.tasker.ACTION_TASK_COMPLETE";

    static Task task(TaskAction... actions) {
        Task task = DataStore.newTask();
        for (TaskAction a : actions)
            task.addAction(a);
        return task;
    }

    static TaskAction action(int code, Object... args) {
        TaskAction a = new TaskAction(code);
        for (int i = 0; i < args.length; i++) {
            if (args[i] instanceof String)
                a.setStringArg(i, (String) args[i]);
            else if (args[i] instanceof Boolean)
                a.setBoolArg(i, (Boolean) args[i]);
            else if (args[i] instanceof Integer)
                a.setIntArg(i, (Integer) args[i]);
        }
        return a;
    }

    // runs the task and returns the completion broadcast (null when it never came)
    static Intent run(Task task) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // forget the runs before: their completion broadcasts and the monitor starts they sent
        shadowOf(app).clearBroadcastIntents();
        while (shadowOf(app).getNextStartedService() != null)
            ;
        ExecuteService.runTaskWithList(app, task, null, null, true);
        Intent start = shadowOf(app).getNextStartedService();
        Robolectric.buildService(ExecuteService.class, start).create().startCommand(0, 1);
        return waitDone(app);
    }

    static Intent waitDone(Application app) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            for (Intent b : shadowOf(app).getBroadcastIntents())
                if (DONE.equals(b.getAction()))
                    return b;
            Thread.sleep(50);
        }
        return null;
    }

    // in ActionEdit's open picker: the category, then the action of the code in it
    static void pickAction(int group, int code) {
        ListView picker = ((ActionSelectDialog) ShadowDialog.getLatestDialog()).listView;
        for (int i = 0; i < picker.getCount(); i++)
            if (ActionSpecs.getGroupCode(i) == group) {
                picker.performItemClick(null, i, i);
                break;
            }
        for (int i = 0; i < picker.getCount(); i++)
            if (ActionSpecs.codeFromName((String) picker.getItemAtPosition(i)) == code)
                picker.performItemClick(null, i, i);
        ShadowLooper.idleMainLooper();
    }

    static String global(String name) {
        return VariableStore.getValueOrDefault(RuntimeEnvironment.getApplication(), name, null, false, null);
    }
}
