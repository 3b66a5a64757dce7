/*
 * Builds its screen in code: for each of From, To and Repeat there is a button above a row. Each
 * time row holds a 24-hour TimePicker, a variable field and a button that opens a variable picker;
 * the repeat row holds a count from 1 to 999 and an hours-or-minutes spinner. Only the repeat
 * button is handled here; the From and To buttons get listener objects built on this activity. A
 * row's visibility decides whether its part goes into the condition, which buildCondition reads
 * from the views on back and when state is saved.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TimePicker;

import java.util.ArrayList;

/**
 * Edits a TimeCondition: a From time, a To time and a repeat, each shown or hidden by its button;
 * a time may be given by a variable instead. The condition goes back packed under "scntxt".
 */
public class TimeSelect extends Activity implements View.OnClickListener {

	/**
	 * Button labels in row order; indices 0 and 1 are also the indices of the time pickers and
	 * variable fields.
	 */
	private static final int [] labelIds = { R.string.timeselect_from, R.string.timeselect_to, R.string.timeselect_repeat };

	/**
	 * Package-visible and read by the static helpers below; buttons and rows match by index.
	 */
	View [] rows = new View[3];
	View [] buttons = new View[3];
	private final TimePicker [] pickers = new TimePicker[2];
	private final EditText [] varEdits = new EditText[2];
	private NumberPicker repeatValue;
	private Spinner repeatType;
	private final Handler handler = new Handler();

	// a shown row is hidden, later when deferHide, and a hidden row is shown and focused
	static void toggleRow(TimeSelect ts, int row, boolean focus, boolean shown, boolean deferHide) {
		// A deferred hide runs 100 ms later through VisibilityTask on this screen's handler, while
		// showing happens at once.
		if (shown) {
			if (deferHide)
				ts.handler.postDelayed(new VisibilityTask(ts, View.GONE, ts.rows[row]), 100);
			else
				ts.rows[row].setVisibility(View.GONE);
		} else {
			ts.rows[row].setVisibility(View.VISIBLE);
			if (focus)
				ts.rows[row].requestFocus();
		}
	}

	static void setActiveButton(TimeSelect ts, View button) {
		// Only the button passed in ends up selected; passing null clears them all.
		for (int i = 0; i < ts.buttons.length; i++)
			ts.buttons[i].setSelected(ts.buttons[i] == button);
	}

	// a variable picked for the From (0) or To (1) time goes into its field
	static void onIndexSelected(TimeSelect ts, int index) {
		// The picker lists the sorted variable names, and VariableSelectHandler is given the field
		// of the chosen row to fill.
		ListPickerDialog.newInstanceWithTitleRes(ts, new VariableSelectHandler(ts, ts.varEdits[index]), 234)
			.setItemNames(VariableStore.getSortedVarNames(ts, new ArrayList())).show(ts);
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		for (int i = 0; i < 3; i++) {
			Button button = new Button(this);
			button.setText(labelIds[i]);
			buttons[i] = button;
			LinearLayout row = new LinearLayout(this);
			rows[i] = row;
			// Only rows 0 and 1 are times, so pickers and varEdits have two slots and row 2 builds
			// the repeat views instead.
			if (i < 2) {
				pickers[i] = new TimePicker(this);
				pickers[i].setIs24HourView(true);
				varEdits[i] = new EditText(this);
				ImageButton varButton = new ImageButton(this);
				varButton.setImageResource(android.R.drawable.ic_menu_add);
				varButton.setOnClickListener(new TimeSelectIndexListener(this, i));
				row.setOrientation(LinearLayout.VERTICAL);
				row.addView(pickers[i]);
				row.addView(varEdits[i]);
				row.addView(varButton);
			} else {
				repeatValue = new NumberPicker(this);
				repeatValue.setMinValue(1);
				repeatValue.setMaxValue(999);
				repeatType = new Spinner(this);
				repeatType.setAdapter(new ArrayAdapter(this, android.R.layout.simple_spinner_item,
						new String [] { getString(R.string.abbr_hour), getString(R.string.abbr_minute) }));
				row.addView(repeatValue);
				row.addView(repeatType);
			}
			layout.addView(button);
			layout.addView(row);
		}
		buttons[0].setOnClickListener(new TimeSelectClickListener(this));
		buttons[1].setOnClickListener(new TimeSelectToggleListener(this));
		buttons[2].setOnClickListener(this);
		ScrollView scroller = new ScrollView(this);
		scroller.addView(layout);
		setContentView(scroller);

		// On recreation, saved state takes precedence over the intent, so edits survive; with
		// neither, an empty condition is edited.
		Bundle bundle = (icicle == null) ? getIntent().getBundleExtra("scntxt") : icicle.getBundle("tst");
		TimeCondition tc = (bundle == null) ? new TimeCondition() : new TimeCondition(new PackedData(bundle));
		showTime(0, tc.hasFrom(), tc.getFromVar(), tc.getFromHour(), tc.getFromMinute());
		showTime(1, tc.hasToTime(), tc.getToVar(), tc.getToHour(), tc.getToMinute());
		rows[2].setVisibility(tc.hasRepeat() ? View.VISIBLE : View.GONE);
		if (tc.hasRepeat()) {
			repeatValue.setValue(tc.getRepeatValue());
			// Stored types start at 1 and spinner positions at 0, so type 2 selects position 1;
			// buildCondition adds the 1 back.
			repeatType.setSelection(tc.getRepeatType() - 1);
		}
	}

	private void showTime(int index, boolean has, String var, int hour, int minute) {
		rows[index].setVisibility(has ? View.VISIBLE : View.GONE);
		// A variable takes precedence over a clock time; an hour of -1 leaves the picker at its
		// current time.
		if (var != null)
			varEdits[index].setText(var);
		else if (hour != -1) {
			pickers[index].setHour(hour);
			pickers[index].setMinute(minute);
		}
	}

	private boolean isShown(int index) {
		return rows[index].getVisibility() == View.VISIBLE;
	}

	private String getVar(int index) {
		// Blank or whitespace-only text counts as no variable, so the picker's time is used
		// instead.
		String var = FileUtil.getText(varEdits[index]).trim();
		return var.length() == 0 ? null : var;
	}

	final TimeCondition buildCondition() {
		TimeCondition tc = new TimeCondition();
		// A hidden row clears its time even if its picker was set; a non-empty variable field
		// takes precedence over the picker.
		if (!isShown(0))
			tc.clearFromTime();
		else if (getVar(0) != null)
			tc.setFromVar(getVar(0));
		else
			tc.setFromTime(pickers[0].getHour(), pickers[0].getMinute());
		if (!isShown(1))
			tc.clearToTime();
		else if (getVar(1) != null)
			tc.setToVar(getVar(1));
		else
			tc.setToTime(pickers[1].getHour(), pickers[1].getMinute());
		// repeat type 1 is hours, 2 minutes
		tc.setRepeat(isShown(2) ? repeatType.getSelectedItemPosition() + 1 : 0, isShown(2) ? repeatValue.getValue() : 0);
		return tc;
	}

	@Override
	public void onClick(View view) {
		// The repeat button hides its row after a delay but shows it at once with focus.
		toggleRow(this, 2, true, isShown(2), true);
		setActiveButton(this, buttons[2]);
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		// Back returns the edited condition with RESULT_OK rather than cancelling.
		intent.putExtra("scntxt", buildCondition().toPackedData(0).toBundle());
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	protected void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
		// Saved under "tst", the key that onCreate reads back from icicle.
		out.putBundle("tst", buildCondition().toPackedData(0).toBundle());
	}
}
