/*
 * Tracks a PickerElement's scroll state: leaving idle, state 0, records the starting value, and
 * returning to idle schedules ScrollSettleTask 200 ms later to report the net change.
 */
package net.ixletro.android.tasker;

import android.widget.NumberPicker;

final class ScrollStateListener implements NumberPicker.OnScrollListener {

    final ElementCallback listener;
    final PickerElement owner;

    ScrollStateListener(PickerElement pickerElement, ElementCallback callback) {
        this.owner = pickerElement;
        this.listener = callback;
    }

    @Override
    public final void onScrollStateChange(NumberPicker view, int scrollState) {
        if (scrollState == 0) {
            // report the selection once the wheel has settled
            view.postDelayed(new ScrollSettleTask(this), 200L);
        } else {
            // Only the first move out of idle records the start, so a touch scroll turning into a
            // fling keeps the original value.
            if (owner.scrollState == 0)
                owner.valueBeforeScroll = view.getValue();
        }
        owner.scrollState = scrollState;

    }
}
