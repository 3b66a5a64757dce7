package net.ixletro.android.tasker;

/**
 * How an action editor was opened: None edits an action for a task, Exe runs the edited action
 * when the editor is left, UI edits one for a scene element. Passed by name under "raf".
 */
public enum RunMode
{
	None, Exe, UI
}
