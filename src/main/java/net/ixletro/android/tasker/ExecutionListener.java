package net.ixletro.android.tasker;

/**
 * Told by ExecuteService of each task it queues and ends and each action it starts and ends.
 */
interface ExecutionListener
{
	void onNewTask(int taskId, int exeId, int flags);

	void onTaskFinished(int exeId, int flags);

	void onActionStarted(int exeId, int actionNo, int actionCode, int flags);

	void onActionFinished(int exeId, int actionNo, int actionCode, ActionStatus status, int nextActionNo);
}
