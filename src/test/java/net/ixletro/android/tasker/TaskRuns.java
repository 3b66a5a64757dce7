package net.ixletro.android.tasker;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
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

    private static int runs;

    // each gets a name of its own, so that its end is told apart from the end of a run that an
    // earlier test left going
    static Task task(TaskAction... actions) {
        Task task = DataStore.newTask();
        task.setName("Run " + ++runs);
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
        start(task);
        return waitDone(RuntimeEnvironment.getApplication(), task.getName());
    }

    // starts the task's run without waiting for its end
    static void start(Task task) {
        Application app = RuntimeEnvironment.getApplication();
        // forget the runs before: their completion broadcasts and the monitor starts they sent
        shadowOf(app).clearBroadcastIntents();
        while (shadowOf(app).getNextStartedService() != null)
            ;
        ExecuteService.runTaskWithList(app, task, null, null, true);
        // a run before that is still ending may start the monitor in between
        runNextExecuteStart(1);
    }

    // the window of the scene that a started task shows, once it opens
    static SceneActivity sceneShown() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Intent open = null;
        for (int i = 0; i < 100 && open == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            open = shadowOf(app).getNextStartedActivity();
        }
        return Robolectric.buildActivity(SceneActivity.class, open).setup().get();
    }

    // taps the shown scene's element and runs what its event sends to ExecuteService
    static void tap(String scene, String element) {
        SceneManager.getScene(scene).getElementByName(element).getDisplay().performClick();
        runSentTask();
    }

    // runs the task that an element's event sent to ExecuteService
    static void runSentTask() {
        runNextExecuteStart(9);
    }

    // the next start sent to ExecuteService, skipping starts of other services
    private static void runNextExecuteStart(int startId) {
        Application app = RuntimeEnvironment.getApplication();
        Intent start;
        do
            start = shadowOf(app).getNextStartedService();
        while (!ExecuteService.class.getName().equals(start.getComponent().getClassName()));
        Robolectric.buildService(ExecuteService.class, start).create().startCommand(0, startId);
    }

    // the end of a run, once what the run posted to the main thread before it has been handled
    static Intent waitDone(Application app) throws InterruptedException {
        return waitDone(app, null);
    }

    // the end of the named run; with no name, of any run
    static Intent waitDone(Application app, String name) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            Intent done = null;
            for (Intent b : shadowOf(app).getBroadcastIntents())
                if (done == null && DONE.equals(b.getAction())
                        && (name == null || name.equals(b.getData().getSchemeSpecificPart())))
                    done = b;
            ShadowLooper.idleMainLooper();
            if (done != null)
                return done;
            Thread.sleep(50);
        }
        return null;
    }

    // the ActionEdit that the host opened: the category, then the action of the code in it picked,
    // its text args typed, back pressed and the result handed to the host
    static void addAction(Activity host, int group, int code, String... args) {
        Intent request = shadowOf(host).getNextStartedActivityForResult().intent;
        ActionEdit edit = Robolectric.buildActivity(ActionEdit.class, request).setup().get();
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
        for (int i = 0; i < args.length; i++)
            edit.argEdits[i].setText(args[i]);
        edit.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(host).receiveResult(request, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
    }

    // the variable's value once a running task has set it
    static String awaitGlobal(String name) throws InterruptedException {
        for (int i = 0; i < 100 && global(name) == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        return global(name);
    }

    static String global(String name) {
        return VariableStore.getValueOrDefault(RuntimeEnvironment.getApplication(), name, null, false, null);
    }

    // a content provider of another app that the test answers queries for, and nothing else
    abstract static class QueryProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
