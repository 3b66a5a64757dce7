package net.ixletro.android.tasker;

/**
 * Told when the entry screen has started.
 */
public interface StartCallback {
    void onStart();
}
