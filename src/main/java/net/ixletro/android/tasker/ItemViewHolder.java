/*
 * Caches a row's icon and label, plus the ListAdapterBase it belongs to.
 */
package net.ixletro.android.tasker;

import android.widget.ImageView;
import android.widget.TextView;

final class ItemViewHolder {

	ImageView icon;
	TextView label;
	final ListAdapterBase adapter;

	ItemViewHolder(ListAdapterBase adapter) {
		this.adapter = adapter;
	}
}
