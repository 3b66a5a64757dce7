/*
 * Keeps widget settings in the private "widgets" preferences under keys made of a letter and the
 * widget id: n for the name, t for the task, l for the label and i for the icon. Static helpers
 * find widgets by name, redraw them through RemoteViews and tick task timers on a main-looper
 * handler that reposts itself while a timer runs. Started as a widget or shortcut configurer, the
 * activity lists all tasks. A tap either returns a shortcut intent or stores and draws the widget,
 * then messages the refresh handler.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Configures a home screen widget, or a shortcut, that runs a task. Each widget is kept under its
 * id with a name (at first its task's), the task, and the label and icon that actions may set;
 * a task with a timer makes it a timer widget.
 */
public class TaskerAppWidgetConfigure extends Activity implements AdapterView.OnItemClickListener {
    private static final String PREFS_NAME = "widgets";

    int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    boolean shortcut = false;
    TaskTimer timer = null;
    TextView timerView;
    private final AppWidgetRefreshHandler refreshHandler = new AppWidgetRefreshHandler(this);
    private final TimerUpdateHandler timerHandler = new TimerUpdateHandler(this);
    /**
     * Static and on the main looper, shared by all contexts; tickTimers clears it before posting,
     * so at most one tick is pending after each call.
     */
    private static final Handler ticker = new Handler(Looper.getMainLooper());
    private List taskNames;

    private static SharedPreferences getPrefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Ids are recovered from the n keys only: key "n12" gives 12, so a widget that has no name
     * entry is never found.
     */
    private static List getIds(Context ctx) {
        List ids = new ArrayList();
        for (String key : getPrefs(ctx).getAll().keySet())
            if (key.startsWith("n"))
                ids.add(Integer.valueOf(key.substring(1)));
        return ids;
    }

    // the ids of the configured widgets with the name
    private static List idsNamed(Context ctx, String name) {
        List ids = getIds(ctx);
        // Walks backwards so that removing an element does not shift the ones still to be checked.
        for (int i = ids.size() - 1; i >= 0; i--)
            if (!name.equals(getPrefs(ctx).getString("n" + ids.get(i), null)))
                ids.remove(i);
        return ids;
    }

    private static Task getWidgetTask(Context ctx, int id) {
        String taskName = getPrefs(ctx).getString("t" + id, null);
        // Null when no task name is stored; otherwise the store lookup's result is returned as it
        // is.
        return (taskName == null) ? null : DataStore.getForEditing(ctx).getTaskByName(taskName);
    }

    // names of the configured widgets, only those with a timer when timers is set
    public static String[] getNames(Context ctx, boolean timers) {
        List names = new ArrayList();
        List ids = getIds(ctx);
        for (int i = 0; i < ids.size(); i++) {
            Task task = getWidgetTask(ctx, ((Integer) ids.get(i)).intValue());
            // A widget without a name adds the empty string; a name shared by several widgets is
            // listed once, in the order getIds yields.
            String name = getPrefs(ctx).getString("n" + ids.get(i), "");
            if (!names.contains(name) && (!timers || (task != null && task.hasTimer())))
                names.add(name);
        }
        return (String[]) names.toArray(new String[0]);
    }

    // the priority that widget and shortcut tasks run at
    public static int getDefaultPriority(Context ctx) {
        // Read from the app's main preferences, not the widget ones; 7 when unset.
        return FileUtil.getPrefs(ctx).getInt("wtp", 7);
    }

    public static void setWidgetTask(Context ctx, String widgetName, String taskName) {
        List ids = idsNamed(ctx, widgetName);
        for (int i = 0; i < ids.size(); i++) {
            // Each id gets its own commit before its redraw, so drawWidget reads the new task.
            getPrefs(ctx).edit().putString("t" + ids.get(i), taskName).commit();
            drawWidget(ctx, ((Integer) ids.get(i)).intValue());
        }
        if (ids.isEmpty())
            TaskerLog.logWarn("W", "setWidgetTask: no widget " + widgetName);
    }

    /**
     * Sets the label, the icon or both of the widgets with the name; false when there is none.
     */
    public static boolean updateWidget(Context ctx, String name, String label, IconSource icon) {
        List ids = idsNamed(ctx, name);
        for (int i = 0; i < ids.size(); i++) {
            SharedPreferences.Editor editor = getPrefs(ctx).edit();
            if (label != null)
                editor.putString("l" + ids.get(i), label);
            if (icon != null)
                editor.putString("i" + ids.get(i), icon.isResource() ? icon.getName() : icon.getPath());
            editor.commit();
            drawWidget(ctx, ((Integer) ids.get(i)).intValue());
        }
        return !ids.isEmpty();
    }

    public static void updateWidgets(Context ctx) {
        List ids = getIds(ctx);
        for (int i = 0; i < ids.size(); i++)
            drawWidget(ctx, ((Integer) ids.get(i)).intValue());
    }

    /**
     * Ticks the running timers of tasks, runs the task of each that runs out at the widget
     * priority and redraws the widgets; while one runs, ticks again after the shortest delay
     * that a running timer asks for.
     */
    public static void tickTimers(Context ctx) {
        // Dropping the pending tick first means repeated calls from the widget provider, the timer
        // screen or performAction never leave two tick chains.
        ticker.removeCallbacksAndMessages(null);
        DataStore data = DataStore.getForEditing(ctx);
        List names = data.getTaskNames();
        // Stays Long.MAX_VALUE when no timer is still running after this pass, and then no tick is
        // posted; e.g. running timers asking 1000 and 60000 ms give a next tick in 1000 ms.
        long delay = Long.MAX_VALUE;
        boolean ticked = false;
        for (int i = 0; i < names.size(); i++) {
            Task task = data.getTaskByName((String) names.get(i));
            if (!task.hasTimer() || !task.getTimer().isRunning())
                continue;
            // tick is true when the timer runs out; the task runs as a copy, so the stored task's
            // priority is left unchanged.
            if (task.getTimer().tick()) {
                Task toRun = task.copy();
                toRun.setPriority(getDefaultPriority(ctx));
                ExecuteService.runTask(ctx, toRun, 0, -1, -1, null, null, null, null);
            }
            if (task.getTimer().isRunning())
                delay = Math.min(delay, task.getTimer().getDelayMillis(ctx));
            ticked = true;
        }
        // Saves only when some running timer was ticked, keeping the new remaining times.
        if (ticked)
            data.save(ctx);
        updateWidgets(ctx);
        // The repost holds the application context rather than ctx, which may be a short-lived
        // activity or service context.
        final Context app = ctx.getApplicationContext();
        if (delay < Long.MAX_VALUE)
            ticker.postDelayed(new Runnable() {
                public void run() {
                    tickTimers(app);
                }
            }, delay);
    }

    /**
     * Applies a timer control to the timer of the named widget's task: vals, when given, are the
     * new time (days, hours, minutes, seconds). False when no widget has a task with a timer.
     */
    public static boolean performAction(Context ctx, TimerUnit action, String name, int[] vals) {
        boolean done = false;
        List ids = idsNamed(ctx, name);
        for (int i = 0; i < ids.size(); i++) {
            Task task = getWidgetTask(ctx, ((Integer) ids.get(i)).intValue());
            if (task == null || !task.hasTimer())
                continue;
            // Controls are matched by enum name: Pause stops, Resume starts and any other resets
            // to the initial time; vals, when given, take priority over all three.
            TaskTimer taskTimer = task.getTimer();
            // With vals, both the initial and the remaining time are set, e.g. {0, 1, 30, 0} gives
            // 1 h 30 min, and the action is then only logged.
            if (vals != null) {
                taskTimer.setInitial(vals[0], vals[1], vals[2], vals[3]);
                taskTimer.setRemaining(vals[0], vals[1], vals[2], vals[3]);
            }
            else if (action.name().equals("Pause"))
                taskTimer.stop();
            else if (action.name().equals("Resume"))
                taskTimer.start();
            else
                taskTimer.resetToInitial();
            TaskerLog.logInfo("W", "performAction: " + name + ": " + action + " -> " + taskTimer.getDisplayText());
            // The whole editing store is saved once per matching widget.
            DataStore.getForEditing(ctx).save(ctx);
            drawWidget(ctx, ((Integer) ids.get(i)).intValue());
            done = true;
        }
        // Restarts ticking so that a resumed or reset timer is scheduled and a paused one drops
        // out.
        if (done)
            tickTimers(ctx);
        return done;
    }

    // a click runs the widget's task at the widget priority
    private static void drawWidget(Context ctx, int id) {
        SharedPreferences prefs = getPrefs(ctx);
        Task task = getWidgetTask(ctx, id);
        RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.task_widget);
        // The stored label wins over the widget name; a timer task gets its timer's display text
        // appended after a space.
        String label = prefs.getString("l" + id, prefs.getString("n" + id, ""));
        if (task != null && task.hasTimer())
            label = label + " " + task.getTimer().getDisplayText();
        views.setTextViewText(R.id.widget_label, label);
        String icon = prefs.getString("i" + id, null);
        // A value starting with the file separator is loaded from that file; anything else is
        // looked up as a drawable name in this package.
        if (icon != null && icon.startsWith(File.separator))
            views.setImageViewUri(R.id.widget_icon, Uri.fromFile(new File(icon)));
        else if (icon != null)
            views.setImageViewResource(R.id.widget_icon, ctx.getResources().getIdentifier(icon, "drawable", ctx.getPackageName()));
        if (task != null) {
            Task toRun = task.copy();
            toRun.setPriority(getDefaultPriority(ctx));
            // Using the widget id as the request code gives each widget its own PendingIntent, so
            // FLAG_UPDATE_CURRENT replaces only that widget's extras.
            Intent run = ExecuteService.buildTaskIntent(ctx, toRun, 0, -1, -1, null, null, null, null);
            views.setOnClickPendingIntent(R.id.widget_label,
                    PendingIntent.getService(ctx, id, run, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        AppWidgetManager.getInstance(ctx).updateAppWidget(id, views);
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Stays cancelled unless a tap succeeds, so backing out tells the launcher that no widget
        // or shortcut was configured.
        setResult(RESULT_CANCELED);
        Intent intent = getIntent();
        shortcut = Intent.ACTION_CREATE_SHORTCUT.equals(intent.getAction());
        widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        // A widget configuration must carry a widget id; a shortcut request needs none.
        if (!shortcut && widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            TaskerLog.logWarn("W", "configure: no widget id");
            finish();
            return;
        }
        setContentView(R.layout.widget_configure);
        timerView = (TextView) findViewById(R.id.widget_timer);
        ListView list = (ListView) findViewById(R.id.widget_tasks);
        taskNames = DataStore.getForEditing(this).getTaskNames();
        list.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, taskNames));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        String taskName = (String) taskNames.get(position);
        Task task = DataStore.getForEditing(this).getTaskByName(taskName);
        if (task.hasTimer()) {
            // A timer task also sends its timer, packed into a bundle, to the timer update
            // handler.
            Message msg = timerHandler.obtainMessage(0);
            msg.getData().putBundle("timer", task.getTimer().toBundle(0).toBundle());
            timerHandler.sendMessage(msg);
        }
        if (shortcut) {
            Task toRun = task.copy();
            toRun.setPriority(getDefaultPriority(this));
            Intent result = new Intent();
            // The shortcut carries the same service intent that a widget click sends: a copy of
            // the task at the widget priority.
            result.putExtra(Intent.EXTRA_SHORTCUT_INTENT, ExecuteService.buildTaskIntent(this, toRun, 0, -1, -1, null, null, null, null));
            result.putExtra(Intent.EXTRA_SHORTCUT_NAME, taskName);
            setResult(RESULT_OK, result);
        } else {
            // Name and task both start as the task name; setWidgetTask may later change t while n
            // still finds the widget.
            getPrefs(this).edit().putString("n" + widgetId, taskName).putString("t" + widgetId, taskName).commit();
            drawWidget(this, widgetId);
            setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        }
        refreshHandler.sendEmptyMessage(1);
    }

    final void finishConfig() {
        TaskerLog.logInfo("W", "configured " + (shortcut ? "shortcut" : "widget " + widgetId));
        finish();
    }
}
