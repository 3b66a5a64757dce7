/*
 * Whichever dialog button is pressed, sends an empty message with code 1 to the owning
 * TimerDialog's handler.
 */
package net.ixletro.android.tasker;

import android.content.DialogInterface;

final class NotifyClickListener implements DialogInterface.OnClickListener {

	final TimerDialog owner;

	NotifyClickListener(TimerDialog owner) {
		super();
		this.owner = owner;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		owner.handler.sendEmptyMessage(1);
	}
}
