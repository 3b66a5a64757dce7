/*
 * Caches a day row's label and root views, stored as that row's tag.
 */
package net.ixletro.android.tasker;

import android.view.View;
import android.widget.TextView;

final class DayViewHolder {

	TextView label;
	View root;

	final DaySelectAdapter adapter;

	DayViewHolder(DaySelectAdapter adapter) {
		this.adapter = adapter;
	}
}
