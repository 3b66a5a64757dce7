package net.ixletro.android.tasker;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetJobTest {
    private final Application app = RuntimeEnvironment.getApplication();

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
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (name.equals(list.getAdapter().getItem(i)))
                list.performItemClick(null, i, i);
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
        Intent shortcut = shadowOf(config).getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        Robolectric.buildService(ExecuteService.class, shortcut).create().startCommand(0, 1);
        TaskRuns.waitDone(app);
        assertEquals("ran", TaskRuns.global("%Widget"));
    }

    // a widget keeps its task; a timer widget lists only tasks with a timer and starts the chosen one
    @Test
    public void widgetAndTimerWidgetAreConfigured() throws Exception {
        store("Plain", null);
        Task egg = store("Egg", new TaskTimer(0, 0, 5, 0, false));
        // the launcher has placed widget 7
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(7, new ComponentName(app, "Widget"));
        Activity config = Robolectric.buildActivity(TaskerAppWidgetConfigure.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7)).setup().get();
        choose(config, R.id.widget_tasks, "Plain");
        assertEquals(7, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertEquals("Plain", ((TextView) shadowOf(AppWidgetManager.getInstance(app)).getViewFor(7).findViewById(R.id.widget_label)).getText().toString());
        assertEquals(1, TaskerAppWidgetConfigure.getNames(app, false).length);
        assertEquals(0, TaskerAppWidgetConfigure.getNames(app, true).length);

        Activity timers = Robolectric.buildActivity(TaskTimerConfigure.class).setup().get();
        assertEquals(1, ((ListView) timers.findViewById(R.id.timer_tasks)).getAdapter().getCount());
        assertFalse(egg.getTimer().isRunning());
        choose(timers, R.id.timer_tasks, "Egg");
        assertTrue(timers.isFinishing());
        assertTrue(DataStore.getForEditing(app).getTaskByName("Egg").getTimer().isRunning());
    }
}
