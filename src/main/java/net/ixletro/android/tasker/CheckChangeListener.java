/*
 * Listener that turns a compound button's check change into a CheckChange event on its element,
 * carrying the old and new state as on/off text.
 */
package net.ixletro.android.tasker;

import android.widget.CompoundButton;

final class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {
	final CheckableElement element;
	final ElementCallback events;

	CheckChangeListener (CheckableElement element_, ElementCallback events_) {
		element = element_;
		events = events_;
	}

	@Override
	public final void onCheckedChanged (CompoundButton buttonView, boolean isChecked) {
		// only fire when the stored state actually changes
		if (element.checked != isChecked) {
			// The stored flag is updated before the event fires, so handlers that read the element
			// see the new state. When bind calls setChecked with the stored value, the values are
			// equal and nothing fires.
			element.checked = isChecked;

			// old_val comes from the negated new state: ticking a box sends %old_val "off" and
			// %new_val "on".
			element.fireSimpleEvent (events, EventType.CheckChange, 
						new NameValuePair ("%old_val", CheckableElement.onOffText (!isChecked)),
						new NameValuePair ("%new_val", CheckableElement.onOffText (isChecked)));
		} 
	}
}
