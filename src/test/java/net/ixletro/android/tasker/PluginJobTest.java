/*
 * Tests plugin actions end to end. A plugin package is declared in the shadowed package manager
 * with an edit activity and a fire receiver, and a receiver registered in the app answers the fire
 * broadcast. One test adds the plugin through the task editor's screens and checks the stored
 * action. The others run a task holding a plugin action and check the variables it sets, how a
 * failure ends the task, and how a deferred result arrives through the completion intent.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PluginJobTest {
    static final String PKG = "org.example.plugin";
    Application app;
    /**
     * Extras of the last fire broadcast; they stay null until the receiver runs, and the
     * pending-result test polls on that.
     */
    Bundle received;
    /**
     * Result code the receiver answers with; a test sets it before running to choose the outcome.
     */
    int resultCode = -1;

    // the plugin: an edit activity and a fire receiver, as a real plugin app declares them
    @Before
    public void installPlugin() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName edit = new ComponentName(PKG, PKG + ".Edit");
        pm.addActivityIfNotPresent(edit);
        // The filters carry the Locale edit and fire actions, which is what lets the package
        // manager report this package when the app looks for plugins.
        pm.addIntentFilterForActivity(edit, new IntentFilter("com.twofortyfouram.locale.intent.action.EDIT_SETTING"));
        ComponentName fire = new ComponentName(PKG, PKG + ".Fire");
        pm.addReceiverIfNotPresent(fire);
        pm.addIntentFilterForReceiver(fire, new IntentFilter("com.twofortyfouram.locale.intent.action.FIRE_SETTING"));
        // Answers the fire broadcast by echoing the configured text as %answer inside the
        // variables bundle, with the chosen result code; for the text "Ann", %answer becomes "got
        // Ann".
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                received = i.getExtras();
                Bundle vars = new Bundle();
                vars.putString("%answer", "got " + received.getBundle("com.twofortyfouram.locale.intent.extra.BUNDLE").getString("text"));
                Bundle result = new Bundle();
                result.putBundle("net.ixletro.android.tasker.extras.VARIABLES", vars);
                setResultCode(resultCode);
                setResultExtras(result);
            }
        }, new IntentFilter("com.twofortyfouram.locale.intent.action.FIRE_SETTING"));
    }

    TaskAction plugin() {
        // A 1000 action whose bundle argument holds the text "%Name"; the "got Ann" echo in the
        // run test shows that the variable is replaced before the broadcast fires.
        TaskAction plugin = TaskRuns.action(1000);
        Bundle config = new Bundle();
        config.putString("text", "%Name");
        plugin.getBundleArg(0).setBundle(config);
        plugin.setIntArg(3, 10);
        return plugin;
    }

    // the task editor's picker lists the installed plugin in the plugin category and adds it to the task
    @Test
    public void installedPluginIsPickedInTheTaskEditor() {
        Task task = TaskRuns.task();
        DataStore.getForEditing(app).addTaskToProject(task, 0);
        MacroEdit editor = Robolectric.buildActivity(MacroEdit.class, new Intent(app, MacroEdit.class).putExtra("tid", task.getTaskId())).setup().get();
        editor.findViewById(R.id.add_action_button).performClick();
        Intent request = shadowOf(editor).getNextStartedActivityForResult().intent;
        ActionEdit actionEdit = Robolectric.buildActivity(ActionEdit.class, request).setup().get();
        ListView picker = ((ActionSelectDialog) ShadowDialog.getLatestDialog()).listView;
        int category = 0;
        // Finds the picker row of the group whose code is 80; the row index is the same as the
        // category index used for the click.
        while (ActionSpecs.getGroupCode(category) != 80)
            category++;
        picker.performItemClick(null, category, category);
        // Only the one installed plugin is listed within that group.
        assertEquals(1, picker.getCount());
        picker.performItemClick(null, 0, 0);
        // Runs posted UI work so the config buttons exist before one of them is clicked.
        ShadowLooper.idleMainLooper();
        actionEdit.argConfigButtons[0].performClick();
        Intent configure = shadowOf(actionEdit).getNextStartedActivityForResult().intent;
        assertEquals(PKG + ".Edit", configure.getComponent().getClassName());
        Bundle config = new Bundle();
        config.putString("text", "hi");
        // Feeds back the plugin's answer as if its edit activity had returned a bundle with the
        // text "hi".
        shadowOf(actionEdit).receiveResult(configure, Activity.RESULT_OK, new Intent().putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", config));
        // Back closes ActionEdit with its result, which is then passed to the editor as the answer
        // to its request.
        actionEdit.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(editor).receiveResult(request, shadowOf(actionEdit).getResultCode(), shadowOf(actionEdit).getResultIntent());
        editor.finish();
        // The action is read from the data store after the editor has finished.
        TaskAction added = DataStore.getForEditing(app).getTask(task.getTaskId()).getAction(0);
        assertEquals(1000, added.getCode());
        assertEquals("hi", added.getBundleArg(0).getBundle().getString("text"));
    }

    @Test
    public void pluginActionFiresAndItsResultVariableIsSet() throws Exception {
        // %Name is set first so the fire carries "Ann"; the last action copies %answer into %Out.
        TaskRuns.run(TaskRuns.task(TaskRuns.action(547, "%Name", "Ann"), plugin(), TaskRuns.action(547, "%Out", "%answer")));
        assertNotNull(received);
        assertEquals("got Ann", TaskRuns.global("%Out"));
    }

    // result code 2 is a failure: the action reports errors, so the task ends there
    @Test
    public void pluginFailureEndsTheTask() throws Exception {
        resultCode = 2;
        TaskRuns.run(TaskRuns.task(plugin(), TaskRuns.action(547, "%Out", "after")));
        assertNotNull(received);
        // %Out stays unset because the action after the failing plugin never runs.
        assertNull(TaskRuns.global("%Out"));
    }

    // result code 3: the result comes later, through the completion intent the plugin was given
    @Test
    public void pendingResultArrivesByTheCompletionIntent() throws Exception {
        resultCode = 3;
        // Started without TaskRuns.run so the test keeps the service and can give it a second
        // start later.
        ExecuteService.runTaskWithList(app, TaskRuns.task(plugin(), TaskRuns.action(547, "%Out", "%answer")), null, null, true);
        ServiceController<ExecuteService> service = Robolectric.buildService(ExecuteService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Waits up to about two seconds for the fire broadcast to reach the receiver.
        for (int i = 0; i < 40 && received == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // The completion intent arrives as a URI string in the fire extras and is rebuilt with
        // parseUri.
        Intent done = Intent.parseUri(received.getString("net.ixletro.android.tasker.extras.COMPLETION_INTENT"), Intent.URI_INTENT_SCHEME);
        Bundle vars = new Bundle();
        vars.putString("%answer", "late");
        done.putExtra("net.ixletro.android.tasker.extras.VARIABLES", vars);
        // Delivered to the same service instance as a second start, so the run that is waiting
        // receives the late variables.
        service.withIntent(done).startCommand(0, 2);
        TaskRuns.waitDone(app);
        assertEquals("late", TaskRuns.global("%Out"));
    }
}
