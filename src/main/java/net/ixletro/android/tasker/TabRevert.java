package net.ixletro.android.tasker;

/**
 * Posted when a tab may not be left: selects the left tab again without running the tab
 * change checks.
 */
final class TabRevert implements Runnable
{
	final SceneEditElement edit;
	final int tab;

	TabRevert(SceneEditElement edit, int i)
	{
		this.edit = edit;
		tab = i;
	}

	@Override
	public final void run()
	{
		edit.tabsReady = false;
		edit.getActionBar().setSelectedNavigationItem(tab);
		edit.tabsReady = true;
	}
}
