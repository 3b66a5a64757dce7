/*
 * Handles NumberPicker value changes for a PickerElement: newVal always becomes pendingValue and
 * the element's value, but ValueSelected fires straight away only when the wheel is idle with no
 * settle report pending; changes made by scrolling are reported later by ScrollSettleTask.
 */
package net.ixletro.android.tasker;

import android.widget.NumberPicker;

final class ValueChangeListener implements NumberPicker.OnValueChangeListener {

    final ElementCallback listener;
    final PickerElement owner;

    ValueChangeListener(PickerElement pickerElement, ElementCallback callback) {
        this.owner = pickerElement;
        this.listener = callback;
    }

    @Override
    public final void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        this.owner.pendingValue = newVal;
        if (owner.scrollState == 0 && owner.valueBeforeScroll == Integer.MIN_VALUE)
            owner.fireSimpleEvent(listener, EventType.ValueSelected, new NameValuePair("%old_val", oldVal), new NameValuePair("%new_val", newVal));
        owner.value = newVal;
    }
}
