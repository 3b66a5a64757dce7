/*
 * Relays EditText edits to its element: the text before each change is captured, and afterwards
 * the new text is stored and, if a ValueSelected filter is registered, that event fires with the
 * old and new values.
 */
package net.ixletro.android.tasker;

import android.text.Editable;
import android.text.TextWatcher;

final class TextChangeWatcher implements TextWatcher
{
	final EditTextElement element;
	final FilterRegistry filterState;
	final ElementCallback source;
	String oldText;

	TextChangeWatcher(EditTextElement element, FilterRegistry filterState,
                             ElementCallback source)
	{
		this.element = element;
		this.filterState = filterState;
		this.source = source;
		oldText = "";
	}

	@Override
	public final void afterTextChanged(Editable s)
	{
		// Content is stored on every change, even when no event is registered.
		element.setContent(s.toString());

		if (filterState.hasFilter(EventType.ValueSelected))
			element.fireSimpleEvent(source, EventType.ValueSelected,
					new NameValuePair("%old_val", oldText),
					new NameValuePair("%new_val", s.toString()));
	} 

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
		oldText = s.toString();
	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count)
	{

	}
}
