/*
 * Receives execution events for MacroEdit and mirrors them in its editor. onNewTask claims an
 * execution ID while MacroEdit awaits a task, and the other events act only when isCurrentExe
 * matches that ID. Action start and finish events move the current and next action markers and
 * record statuses. onTaskFinished clears the ID and the markers. Removal of a finished action is
 * handed to the UI thread through ActionFinishedRunnable.
 */
package net.ixletro.android.tasker;

final class MacroEditTaskListener implements ExecutionListener {
    /**
     * Package-visible because ActionFinishedRunnable reads the editor's task through this field.
     */
    final MacroEdit mMacroEdit;

    MacroEditTaskListener(MacroEdit macroEdit) {
        mMacroEdit = macroEdit;
    }

    @Override
    final public void onTaskFinished(int exeId, int code) {
        TaskerLog.logInfo("MacroEdit", "task finished, exeID " + exeId + " flags: " + code);
        if (mMacroEdit.task != null) {
            // Events from other executions are ignored. A value of -1 clears both markers.
            if (mMacroEdit.isCurrentExe(exeId)) {
                mMacroEdit.resetRun();
                mMacroEdit.exeId = null;
                mMacroEdit.updateFlash(null);
                mMacroEdit.task.setCurrentAction(-1);
                mMacroEdit.task.setNextAction(-1);
                mMacroEdit.updateRunButton(true);
                mMacroEdit.updateButtons(true, true, true, "onTaskFinished");
            }
        }
    }

    @Override
    final public void onNewTask(int taskId, int exeId, int code) {
        TaskerLog.logInfo("MacroEdit", "new task ID " + taskId + " exeID: " + exeId + " flags: " + code);
        // Only a matching event while awaiting a task sets exeId, which then gates every other
        // callback.
        if (mMacroEdit.isAwaitingTask())
            if (mMacroEdit.willRun(code)) {
                mMacroEdit.exeId = exeId;
                mMacroEdit.updateRunButton(true);
                mMacroEdit.updateButtons(true, null, true, "onNewTask");
            }
    }

    @Override
    final public void onActionStarted(int exeId, int actionNo, int actionCode, int code) {
        TaskerLog.logInfo("MacroEdit", "action started exe ID " + exeId + " action no " + actionNo + " code " + actionCode);
        if (mMacroEdit.task != null) {
            if (mMacroEdit.isCurrentExe(exeId)) {
                // listIndexOf maps the engine's action number and code to a row index in the
                // editor list.
                int index = mMacroEdit.listIndexOf(actionNo, actionCode);
                mMacroEdit.task.setCurrentAction(index);
                mMacroEdit.task.setNextAction(-1);
                mMacroEdit.task.setRunning(true);
                // Bit 0x40 of code decides the second updateButtons argument: when the bit is set
                // it is false, when clear it is true.
                boolean showAppTask = ((code & 0x40) > 0);
                mMacroEdit.updateButtons(null, !showAppTask, true, "onActionStarted");
            }
        }
    }

    @Override
    final public void onActionFinished(int exeId, int actionNo, int actionCode, ActionStatus status, int nextActionNo) {
        TaskerLog.logInfo("MacroEdit", "action finished exeID " + exeId + " action no " + actionNo + " code " + actionCode + " status: " + status + " next " + nextActionNo);
        if (mMacroEdit.task != null) {
            if (mMacroEdit.isCurrentExe(exeId)) {
                mMacroEdit.updateButtons(true, true, true, "actionFinished");
                int index = mMacroEdit.listIndexOf(actionNo, actionCode);
                if (index >= 0) {
                    Task task = mMacroEdit.task.getTask();
                    // An index past the task's last action is reported as an inconsistency, unless
                    // the action code is 38 or 40, which is only logged.
                    if (index >= task.getActionCount()) {
                        if (actionCode == 38 || actionCode == 40) {
                            TaskerLog.logInfo("MacroEdit", "skip appended block end action");
                        } else {
                            mMacroEdit.onInconsistency("finished action > task action max");
                        }
                    } else {
                        int expectedAction = task.getAction(index).getCode();
                        // A code mismatch at the mapped index means the list and the running task
                        // disagree, so no status is written.
                        if (actionCode != expectedAction) {
                            mMacroEdit.onInconsistency("index " + actionNo + ", actionCode " + actionCode + " != expected " + expectedAction);
                        } else {
                            task.setActionStatus(index, status);
                            mMacroEdit.task.setCurrentAction(-1);
                            int nextIndex;
                            // There is no next marker when the engine reports -1 or a number
                            // beyond the action list. Otherwise, statuses after the next action
                            // are cleared so stale results don't show ahead of it.
                            if (nextActionNo == -1 || (mMacroEdit.actionList != null && nextActionNo >= mMacroEdit.actionList.size()))
                                nextIndex = -1;
                            else
                                nextIndex = mMacroEdit.listIndexOf(nextActionNo, actionCode);
                            if (nextIndex != -1) {
                                mMacroEdit.task.setNextAction(nextIndex);
                                task.clearActionStatuses(nextIndex + 1, Integer.MAX_VALUE, null);
                            }
                            // runOnUiThread makes the removal run on the UI thread.
                            mMacroEdit.runOnUiThread(new ActionFinishedRunnable(this, index));
                        }
                    }
                }
            }
        }
    }
}
