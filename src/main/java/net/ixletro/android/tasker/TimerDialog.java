/*
 * Builds a timer dialog with four number pickers (days up to 99, hours up to 23, minutes and
 * seconds up to 59) and a repeat switch, all seeded from the initial timer. The OK and cancel
 * listeners are handed this dialog. deliverResult is their package-visible path back to the
 * handler: it packs a timer into a message whose code the caller chooses.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Switch;

/**
 * Sets a task timer: days, hours, minutes and seconds, and whether it repeats. OK sends message 0
 * with the timer under "timer" to the handler; cancel sends message 1.
 */
public final class TimerDialog {

	final Handler handler;
	private final AlertDialog dialog;

	public TimerDialog(Activity activity, Handler handler, TaskTimer initial) {
		this.handler = handler;
		int [] values = { initial.getInitialDays(), initial.getInitialHours(), initial.getInitialMinutes(), initial.getInitialSeconds() };
		// Upper bounds in the same order as values and labels: index 0 days, 1 hours, 2 minutes, 3
		// seconds.
		int [] maxValues = { 99, 23, 59, 59 };
		String [] labels = TaskTimer.getLabels(activity.getResources());
		LinearLayout layout = new LinearLayout(activity);
		NumberPicker [] pickers = new NumberPicker[4];
		for (int i = 0; i < 4; i++) {
			pickers[i] = new NumberPicker(activity);
			// Min and max are set before the value, so the value is checked against this picker's
			// range rather than the default one.
			pickers[i].setMinValue(0);
			pickers[i].setMaxValue(maxValues[i]);
			pickers[i].setValue(values[i]);
			// The pickers have no visible captions, so each gets its unit label as a description;
			// labels needs at least four entries.
			pickers[i].setContentDescription(labels[i]);
			layout.addView(pickers[i]);
		}
		Switch repeatSwitch = new Switch(activity);
		repeatSwitch.setChecked(initial.isRepeat());
		layout.addView(repeatSwitch);
		dialog = new AlertDialog.Builder(activity).setView(layout)
			.setPositiveButton(android.R.string.ok, new PickerDialogListener(this, pickers, repeatSwitch))
			.setNegativeButton(android.R.string.cancel, new NotifyClickListener(this))
			.create();
	}

	public final void show() {
		dialog.show();
	}

	final void deliverResult(int what, TaskTimer timer) {
		Message msg = handler.obtainMessage(what);
		// The timer's bundle form goes under "timer" in the message's data bundle.
		msg.getData().putBundle("timer", timer.toBundle(0).toBundle());
		handler.sendMessage(msg);
	}
}
