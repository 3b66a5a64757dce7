/*
 * Lets the user pick days for a DayRepeat by toggling cells in three grids, one each for days of
 * the month, weekdays and months. The array index of each adapter is also its mode. On first start
 * the days come from the intent, and after recreation from the saved state. Both Back and state
 * saving rebuild a DayRepeat from the three adapters' selections.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

/**
 * Edits a DayRepeat: grids of weekdays, days of the month and months, each day toggled by a
 * click. The days go back packed under "scntxt".
 */
public class DaySelect extends Activity implements AdapterView.OnItemClickListener {

	LayoutInflater inflater;
	// by adapter mode: 0 days of month, 1 weekdays, 2 months
	private final DaySelectAdapter [] adapters = new DaySelectAdapter[3];

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		inflater = LayoutInflater.from(this);
		// A null icicle means first start, so the caller's extra is read. After recreation the
		// copy stored under "tst" by onSaveInstanceState is read instead, so the toggles survive.
		Bundle bundle = (icicle == null) ? getIntent().getBundleExtra("scntxt") : icicle.getBundle("tst");
		// With no bundle at all, the editor starts from a default DayRepeat.
		DayRepeat days = (bundle == null) ? new DayRepeat() : new DayRepeat(new PackedData(bundle));
		adapters[0] = new DaySelectAdapter(this, 0, days.getMonthDays());
		adapters[1] = new DaySelectAdapter(this, 1, days.getWeekdays());
		adapters[2] = new DaySelectAdapter(this, 2, days.getMonths());
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		// Indexed by mode, not by loop order: month days and weekdays get 7 columns, months get 6.
		int [] columns = { 7, 7, 6 };
		// Sets the top-to-bottom order: weekdays, then month days, then months.
		for (int mode : new int [] { 1, 0, 2 }) {
			GridView grid = new GridView(this);
			grid.setNumColumns(columns[mode]);
			grid.setAdapter(adapters[mode]);
			grid.setOnItemClickListener(this);
			// Height 0 with weights shares the height: the month-day grid gets 3 of 5 shares and
			// each other grid gets 1.
			layout.addView(grid, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, mode == 0 ? 3 : 1));
		}
		setContentView(layout);
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// One listener serves all three grids, and the clicked grid's own adapter tells which list
		// to toggle.
		DaySelectAdapter adapter = (DaySelectAdapter) parent.getAdapter();
		adapter.toggle(position);
		adapter.notifyDataSetChanged();
	}

	final DayRepeat buildDays() {
		DayRepeat days = new DayRepeat();
		// setDays takes months, weekdays, month days in that order, which is adapter modes 2, 1,
		// 0.
		days.setDays(adapters[2].getSelectedValues(), adapters[1].getSelectedValues(), adapters[0].getSelectedValues());
		return days;
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		// Back always returns RESULT_OK with the current selection, so leaving the screen keeps
		// the edits.
		intent.putExtra("scntxt", buildDays().serialize(0).toBundle());
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	protected void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
		out.putBundle("tst", buildDays().serialize(0).toBundle());
	}
}
