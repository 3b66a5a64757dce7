/*
 * Click listener that asks KidConfig to add a new edit row, using the current position of its own
 * row group in the config container.
 */
package net.ixletro.android.tasker;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

final class AddViewClickListener implements View.OnClickListener
{

    final KidConfig config;

    final LayoutInflater inflater;
    final ViewGroup group;

    AddViewClickListener(KidConfig kidConfig, ViewGroup group, LayoutInflater inflater)
    {
	config = kidConfig;
	this.group = group;
	this.inflater = inflater;
    }

    @Override
    public final void onClick(View view)
    {
	// The index is read at click time, so it tracks rows added or removed earlier; indexOfChild
	// gives -1 if the group is no longer in the container.
	int i = config.container.indexOfChild(group);
	config.addEditRow(inflater, "p", "", i);
    }
}
