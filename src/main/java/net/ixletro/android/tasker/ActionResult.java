package net.ixletro.android.tasker;

/**
 * What running one action gives the task loop: code -1 ok (or wait on the action's key), -2 run
 * it again, -3 error, -4 stop the task, -5 carry on, -6 leave the loop block, or else the index of
 * the action to go to; and, optionally, an action to put in its place, a child task to start and
 * text for the run log.
 */
final class ActionResult
{
	int code;
	TaskAction substituteAction;
	Task childTask;
	String logText = null;

	ActionResult(int code)
	{
		this(code, null, null);
	}

	ActionResult(int code, TaskAction substituteAction, Task childTask)
	{
		this.code = code;
		this.substituteAction = substituteAction;
		this.childTask = childTask;
	}
}
