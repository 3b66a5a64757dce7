package net.ixletro.android.tasker;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

/**
 * The task widget that a launcher places; TaskerAppWidgetConfigure configures and draws it, a task
 * with a timer making it a timer widget.
 */
public class TaskerAppWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        TaskerAppWidgetConfigure.tickTimers(context);
    }
}
