/*
 * Runs on the UI thread after an action finishes. If the editor still has a task, it clears that
 * task's running flag and calls removeAction with the finished action's list index.
 */
package net.ixletro.android.tasker;

final class ActionFinishedRunnable implements Runnable {
    private final MacroEditTaskListener mMacroEditTaskListener;
    private final int mIndex;

    ActionFinishedRunnable(MacroEditTaskListener macroEditTaskListener, int index) {
        mMacroEditTaskListener = macroEditTaskListener;
        mIndex = index;
    }

    @Override
    final public void run() {
        if (mMacroEditTaskListener.mMacroEdit.task != null) {
            mMacroEditTaskListener.mMacroEdit.task.setRunning(false);
            mMacroEditTaskListener.mMacroEdit.task.removeAction(mIndex);
        }
    }
}
