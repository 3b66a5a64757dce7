package net.ixletro.android.tasker;

/**
 * How the proxy activity that a task waits on ended: None when it ended normally (its extras are
 * handed to the task), Cancelled, Error, or NeedRestart to run the action again.
 */
enum ProxyState
{
	None, Cancelled, Error, NeedRestart
}
