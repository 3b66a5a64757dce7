/*
 * Robolectric tests of the home-screen entry points to tasks. A shortcut made through
 * TaskerAppWidgetConfigure runs its chosen task. A placed widget shows its task's name. A timer
 * widget's timer, set in TaskTimerConfigure, counts down on the widget label and runs the task
 * when it ends. Tasks are first saved to the project by store. choose clicks a list row by its
 * text, and place acts as a launcher by finding the configure activity in the provider's widget
 * info. Services started along the way are built by hand from Robolectric's started-service queue.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.xmlpull.v1.XmlPullParser;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetJobTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Adds the task to project 0 and saves the data, so that screens opened afterwards can list
     * it. A null timer leaves the task without one.
     */
    private Task store(String name, TaskTimer timer, TaskAction... actions) {
        Task task = TaskRuns.task(actions);
        task.setName(name);
        if (timer != null)
            task.setTimer(timer);
        DataStore data = DataStore.getForEditing(app);
        data.addTaskToProject(task, 0);
        data.save(app);
        return task;
    }

    // the row of the task list that shows the name, clicked
    private static void choose(Activity screen, int listId, String name) {
        ListView list = (ListView) screen.findViewById(listId);
        // Lays out the list's rows so that performItemClick has items to act on.
        shadowOf(list).populateItems();
        // Compares each adapter item to the name with equals, so the items must be the names
        // themselves. Every matching row is clicked. With no match nothing is clicked, and the
        // caller's result checks fail.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (name.equals(list.getAdapter().getItem(i)))
                list.performItemClick(null, i, i);
        // Runs the work the click posted, such as setting the result or showing a dialog.
        ShadowLooper.idleMainLooper();
    }

    // the launcher asks for a shortcut, the user picks a task; the shortcut runs it
    @Test
    public void shortcutRunsItsTask() throws Exception {
        store("Hello", null, TaskRuns.action(547, "%Widget", "ran"));
        Activity config = Robolectric.buildActivity(TaskerAppWidgetConfigure.class,
                new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
        choose(config, R.id.widget_tasks, "Hello");
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        // The shortcut's intent is the one a launcher would fire, so it is handed straight to
        // ExecuteService here.
        Intent shortcut = shadowOf(config).getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        Robolectric.buildService(ExecuteService.class, shortcut).create().startCommand(0, 1);
        TaskRuns.waitDone(app);
        assertEquals("ran", TaskRuns.global("%Widget"));
    }

    /**
     * Reads the label text from the views Robolectric keeps for the widget id.
     */
    private String label(int id) {
        return ((TextView) shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).findViewById(R.id.widget_label)).getText().toString();
    }

    // the launcher places a widget of the provider and opens the configure screen that its info names; the task picked
    private int place(String taskName) throws Exception {
        // Creates a widget of the provider with the task_widget layout and returns its new id.
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(TaskerAppWidgetProvider.class, R.layout.task_widget);
        PackageManager pm = app.getPackageManager();
        // Reads the provider's widget info XML. The loop skips to its first start tag, the root
        // element, whose android:configure attribute holds the configure activity's class name.
        XmlResourceParser info = pm.getReceiverInfo(new ComponentName(app, TaskerAppWidgetProvider.class), PackageManager.GET_META_DATA)
                .loadXmlMetaData(pm, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        while (info.next() != XmlPullParser.START_TAG)
            ;
        String configure = info.getAttributeValue("http://schemas.android.com/apk/res/android", "configure");
        Activity config = Robolectric.buildActivity((Class<Activity>) Class.forName(configure),
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        choose(config, R.id.widget_tasks, taskName);
        // The configure screen must echo the widget id in its result for the launcher to keep the
        // widget.
        assertEquals(id, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        return id;
    }

    // a widget keeps its task; only a task with a timer makes a timer widget
    @Test
    public void widgetIsConfigured() throws Exception {
        store("Plain", null);
        assertEquals("Plain", label(place("Plain")));
        // With one plain task stored, the false flag lists one name and the true flag none, since
        // the task has no timer.
        assertEquals(1, TaskerAppWidgetConfigure.getNames(app, false).length);
        assertEquals(0, TaskerAppWidgetConfigure.getNames(app, true).length);
    }

    // a timer widget's timer, set in the timer dialog, counts down on the widget and runs the task at zero
    @Test
    public void timerWidgetCountsDownAndRunsItsTask() throws Exception {
        store("Plain", null);
        // The timer's four arguments appear in the label in the same order: "Egg" followed by
        // 00:00:05:00.
        store("Egg", new TaskTimer(0, 0, 5, 0, false), TaskRuns.action(547, "%Widget", "ran"));
        int id = place("Egg");
        assertEquals("Egg 00:00:05:00", label(id));
        Activity timers = Robolectric.buildActivity(TaskTimerConfigure.class).setup().get();
        // Only Egg has a timer, so the timer list shows one row although Plain is stored too.
        assertEquals(1, ((ListView) timers.findViewById(R.id.timer_tasks)).getAdapter().getCount());
        choose(timers, R.id.timer_tasks, "Egg");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's view is a row of number pickers. Setting children 2 and 3 to 0 and 2 turns
        // 00:00:05:00 into 00:00:00:02.
        LinearLayout pickers = (LinearLayout) shadowOf(dialog).getView();
        ((NumberPicker) pickers.getChildAt(2)).setValue(0);
        ((NumberPicker) pickers.getChildAt(3)).setValue(2);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming the dialog also finishes the timer screen.
        assertTrue(timers.isFinishing());
        assertEquals("Egg 00:00:00:02", label(id));
        // Gathers every label seen while polling, so a passing 00:00:00:01 is caught however
        // briefly it shows.
        Set shown = new HashSet();
        // Up to 50 rounds, each with 100 ms of real sleep and 100 ms of looper time, stopping once
        // the task has set %Widget.
        for (int i = 0; i < 50 && TaskRuns.global("%Widget") == null; i++) {
            shown.add(label(id));
            Intent start = shadowOf(app).getNextStartedService();
            // The timer's run arrives as an ExecuteService start, which is built here so the task
            // actually runs.
            if (start != null && start.getComponent().getClassName().equals(ExecuteService.class.getName()))
                Robolectric.buildService(ExecuteService.class, start).create().startCommand(0, 1);
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertTrue(shown.contains("Egg 00:00:00:01"));
        assertEquals("ran", TaskRuns.global("%Widget"));
        // Once the task has run, the saved timer is no longer running.
        assertFalse(DataStore.getForEditing(app).getTaskByName("Egg").getTimer().isRunning());
    }

    // a timer ticked more often than once a second keeps the part seconds and still counts down
    @Test
    public void timerTickedEarlyKeepsThePartSecond() throws Exception {
        // Five seconds; four ticks 600 ms apart make 2.4 s pass, so 3 seconds remain on the
        // display.
        TaskTimer timer = new TaskTimer(0, 0, 0, 5, false);
        timer.start();
        for (int i = 0; i < 4; i++) {
            Thread.sleep(600);
            timer.tick();
        }
        assertEquals("00:00:00:03", timer.getDisplayText());
    }
}
