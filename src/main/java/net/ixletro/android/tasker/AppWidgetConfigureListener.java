/*
 * Passes the save and cancel callbacks to the widget configuration screen, and each one closes it
 * through finishConfig; onNone does nothing.
 */
package net.ixletro.android.tasker;

final class AppWidgetConfigureListener {
    final TaskerAppWidgetConfigure configure;

    AppWidgetConfigureListener(TaskerAppWidgetConfigure configure) {
        this.configure = configure;
    }

    public final void onSave() {
        configure.finishConfig();
    }

    public final void onCancel() {
        configure.finishConfig();
    }

    public final void onNone() {
    }
}
