/*
 * Caches one row's label and icon views so recycled rows skip view lookups.
 */
package net.ixletro.android.tasker;

import android.widget.ImageView;
import android.widget.TextView;

final class CodeSelectViewHolder {
	final EventSelectAdapter owner;

	TextView label;
	ImageView icon;

	CodeSelectViewHolder(EventSelectAdapter owner) {
		this.owner = owner;
	}
}
