/*
 * Backs a checkable list of weekdays, days of the month or months, keeping the checked state in an
 * array indexed by row position. Selections come in and go out as sets of Integers: 1-based for
 * days and 0-based for months. getView labels each row for the mode and shades it by its checked
 * state.
 */
package net.ixletro.android.tasker;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public final class DaySelectAdapter extends BaseAdapter {

	final DaySelect owner;

	boolean[] checked; // all initially false
	int mode;
	int itemCount;

	public DaySelectAdapter(DaySelect owner, int mode, Set initialItems) {
		super();

		this.owner = owner;
		this.mode = mode;

		// Mode 1 gives 7 rows, mode 0 gives 32, the last with its own label, and any other mode
		// gives 12.
		if (mode == 1)
			itemCount = 7;
		else if (mode == 0)
			itemCount = 32;
		else
			itemCount = 12;

		checked = new boolean[itemCount];

		if (initialItems != null) {
			for (Iterator it=initialItems.iterator(); it.hasNext();) {
				int i = (Integer)it.next();

				// In mode 1 an input of 3 sets checked[2]; in month mode 3 sets checked[3].
				if (mode != 2) // month is base 0
					i--;

				checked[i] = true;
			}
		}
	}

	public final Set getSelectedValues() {
		Set result = new HashSet();

		// Undoes the constructor's offset, so the output uses the same numbering as initialItems.
		for (int i=0; i<itemCount; i++)
			if (checked[i]) {
				if (mode == 2) // month
					result.add(i);
				else
					result.add(i+1);
			}

		// null means all selected

		if (result.size() == itemCount) 
			result = null;

		return result;
	}

	public final void toggle(int pos) {
		checked[pos] = !checked[pos];
	}

	public final void setChecked(int pos, boolean flag) {
		checked[pos] = flag;
	}

	@Override
	public final int getCount() {
		return itemCount;
	}

	@Override
	public final Object getItem(int position) {
		// Reports position + 1 in every mode, month mode included.
		return new Integer(position + 1);
	}

	@Override
	public final long getItemId(int position) {
		return position + 1;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		DayViewHolder h;

		// A row is inflated only when no recycled view is passed in; its holder is kept as the
		// view's tag and reused with that view.
		if (convertView == null) {
			v = owner.inflater.inflate(R.layout.dayselectitem, null);

			h = new DayViewHolder(this);

			h.label = (TextView)v.findViewById(R.id.text);
			h.root = v.findViewById(R.id.root);

			v.setTag(h);
		}
		else
			h = (DayViewHolder)v.getTag();

		if (mode == 1) // day of week, need names
			h.label.setText(DayRepeat.weekdayNameIds[position]);
		else if (mode == 0) // day of month
			h.label.setText((position == 31) ?
					ResourceUtil.getString(owner, 473) :
						Integer.toString(position+1));
		else // month
			h.label.setText(DayRepeat.monthNameIds[position]);

		h.label.setBackgroundResource(ThemeUtil.selectionBackground(owner, checked[position]));

		return v;
	}
}
