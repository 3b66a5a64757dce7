package net.ixletro.android.tasker;

/**
 * Told by the element editor's task view about the task of one event tab: a change retitles the
 * tab, close saves and leaves the editor.
 */
final class TaskEditListener implements MacroEditCallbacksApi
{
	final SceneEditElement edit;
	final int tab;

	TaskEditListener(SceneEditElement edit, int i)
	{
		this.edit = edit;
		tab = i;
	}

	@Override
	public final void onRefresh()
	{
		edit.updateTabTitle(tab);
	}

	@Override
	public final void onClose()
	{
		edit.onBackPressed();
	}

	@Override
	public final void onToggle()
	{
		edit.updateTabTitle(tab);
	}
}
