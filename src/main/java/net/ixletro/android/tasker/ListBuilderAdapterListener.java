package net.ixletro.android.tasker;

/**
 * A click on a row of the action editor's list builder: the icon picks the row's icon (result
 * 4), the label edits the row's action (result 5). Either result goes to the row editingArgNo.
 */
final class ListBuilderAdapterListener implements ItemClickListener
{
	final ActionEdit edit;

	ListBuilderAdapterListener(ActionEdit edit)
	{
		this.edit = edit;
	}

	@Override
	public final void onItemClick(int index, ItemKind kind)
	{
		edit.editingArgNo = index;
		if (kind == ItemKind.Icon)
			ActionEdit.launchChecked(edit, ImageSelect.createIntent(edit, 255), 4);
		else
			ActionEdit.editListItem(edit, index, edit.action.getListHelper().getItem(index).getAction());
	}
}
