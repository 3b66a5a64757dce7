/*
 * On any button press, builds a TaskTimer from the four number pickers, in array order, and the
 * enable switch, then hands it to the TimerDialog with result code 0.
 */
package net.ixletro.android.tasker;

import android.content.DialogInterface;
import android.widget.NumberPicker;
import android.widget.Switch;

final class PickerDialogListener implements DialogInterface.OnClickListener {

	final TimerDialog owner;
	final NumberPicker[] pickers;
	final Switch enableSwitch;

	PickerDialogListener(TimerDialog owner,
			NumberPicker[] pickers, Switch enableSwitch) {
		super();
		this.owner = owner;
		this.pickers = pickers;
		this.enableSwitch = enableSwitch; 
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {

		// Clearing focus commits any value still being typed into a picker before getValue reads
		// it.
		for (int i=0; i<pickers.length; i++)
			pickers[i].clearFocus();

		TaskTimer timer = new TaskTimer
		(pickers[0].getValue(),
				pickers[1].getValue(),
				pickers[2].getValue(),
				pickers[3].getValue(),
				enableSwitch.isChecked());

		owner.deliverResult(0, timer);
	}
}
