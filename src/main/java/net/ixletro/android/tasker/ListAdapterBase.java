/*
 * Base for adapters of an ItemListDialog. The constructor builds a LayoutInflater and a
 * PackageManager from the dialog's activity for subclasses. items and selection are plain fields
 * set by callers, and subclasses supply size().
 */
package net.ixletro.android.tasker;

import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class ListAdapterBase extends BaseAdapter {
	final ItemListDialog owner;

	public int selection;
	public List items = null;

	public LayoutInflater inflater;
	public PackageManager packageManager;

	public ListAdapterBase(ItemListDialog owner) {
		super();
		this.owner = owner;
		inflater = LayoutInflater.from(owner.activity);
		packageManager = owner.activity.getPackageManager();
	}

	public abstract int size();

	public final void setSelection(int selection) {
		this.selection = selection;
	}

	public final void setItems(List items) {
		this.items = items;
	}

	public final int getSelection() {
		return(selection);
	}
}
