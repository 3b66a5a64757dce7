package net.ixletro.android.tasker;

import android.content.Context;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

/**
 * Spinner that tells a user's pick from a selection the code made: the selection that setting an
 * adapter brings, and the one after ignoreNextSelection, are not the user's.
 */
public final class MySpinner extends Spinner {
	private boolean ignoreNext = false;

	public MySpinner(Context context, int mode) {
		super(context, mode);
	}

	@Override
	public final void setAdapter(SpinnerAdapter adapter) {
		ignoreNext = true;
		super.setAdapter(adapter);
	}

	public final void ignoreNextSelection() { ignoreNext = true; }

	// true once per selection; a selection that was to be ignored clears the mark
	public final boolean isUserSelection() {
		boolean user = !ignoreNext;
		ignoreNext = false;
		return user;
	}
}
