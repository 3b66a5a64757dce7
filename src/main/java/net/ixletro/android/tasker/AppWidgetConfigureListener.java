package net.ixletro.android.tasker;

/**
 * Both save and cancel end the widget configuration; "none" leaves it open.
 */
final class AppWidgetConfigureListener implements MacroEditCallbacksApi {
    final TaskerAppWidgetConfigure configure;

    AppWidgetConfigureListener(TaskerAppWidgetConfigure configure) {
        this.configure = configure;
    }

    @Override
    public final void onSave() {
        configure.finishConfig();
    }

    @Override
    public final void onCancel() {
        configure.finishConfig();
    }

    @Override
    public final void onNone() {
    }
}
