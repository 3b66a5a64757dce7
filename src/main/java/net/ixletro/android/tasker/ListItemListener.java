package net.ixletro.android.tasker;

/**
 * A click on a list element's item in the element editor: the icon picks the item's icon, the
 * label edits the item's action.
 */
final class ListItemListener implements ItemClickListener
{
	// SceneEditElement's request codes for an item's icon and action
	private static final int ACTION_ADD = 4;

	final SceneEditElement edit;

	ListItemListener(SceneEditElement sceneeditelement)
	{
		edit = sceneeditelement;
	}

	@Override
	public final void onItemClick(int index, ItemKind kind)
	{
		edit.selectedArg = index;
		if (kind == ItemKind.Icon)
			edit.startActivityForResult(ImageSelect.createIntent(edit, 255), ACTION_ADD);
		else
			SceneEditElement.editItemAction(edit, index, edit.element.asListElement().getItem(index).getAction());
	}
}
