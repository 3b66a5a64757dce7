package net.ixletro.android.tasker;

/**
 * Told by a MacroEditView when its task changed (refresh), an action was turned on or off
 * (toggle), or the edit is over (close).
 */
interface MacroEditCallbacksApi {
    void onRefresh();

    void onClose();

    void onToggle();
}
