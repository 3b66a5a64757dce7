package net.ixletro.android.tasker;

/**
 * Told by the element editor's task view about the task of one event tab: a change retitles the
 * tab, close saves and leaves the editor.
 */
final class TaskEditListener implements MacroEditCallbacksApi
{
	final SceneEditElement edit;
	final int tab;

	TaskEditListener(SceneEditElement sceneeditelement, int i)
	{
		edit = sceneeditelement;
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
