package net.ixletro.android.tasker;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Watches the scene's text arg 7: the ItemSelected event tab is shown only while it is not empty,
 * so the tabs are rebuilt when it becomes empty or stops being so.
 */
final class ItemsTextWatcher implements TextWatcher
{
	final SceneEditElement edit;

	ItemsTextWatcher(SceneEditElement sceneeditelement)
	{
		edit = sceneeditelement;
	}

	@Override
	public final void afterTextChanged(Editable editable)
	{
		boolean had = edit.element.getParamValue(7).length() > 0;
		if (had != (editable.length() > 0))
		{
			edit.element.setParamText(7, editable.toString());
			edit.rebuildTabs();
		}
	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after) { }

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) { }
}
