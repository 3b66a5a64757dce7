package net.ixletro.android.tasker;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Marks a monitor change when one of the check time fields of Settings is edited.
 */
final class TimeFieldWatcher implements TextWatcher
{
	final Settings settings;

	TimeFieldWatcher(Settings settings)
	{
		this.settings = settings;
	}

	@Override
	public final void afterTextChanged(Editable editable)
	{
		Settings.addMonitorChangeFlag(0);
	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) {}
}
