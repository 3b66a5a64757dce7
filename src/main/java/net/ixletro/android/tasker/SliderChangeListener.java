/*
 * Links a SliderElement's seek bar to its value and ValueSelected event. User drags store min plus
 * progress in the element, the progress at touch start is kept in i, and release fires
 * ValueSelected with old and new values when a filter for it is registered.
 */
package net.ixletro.android.tasker;

import android.widget.SeekBar;

final class SliderChangeListener implements SeekBar.OnSeekBarChangeListener {

    final ElementCallback listener;
    final SliderElement owner;
    final FilterRegistry handler;

    int i;

    SliderChangeListener(SliderElement sliderElement, FilterRegistry criteriaSpec, ElementCallback callback) {
        this.owner = sliderElement;
        this.handler = criteriaSpec;
        this.listener = callback;
        this.i = -1;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean userInitiated) {
        if (userInitiated)
            this.owner.hasValidTask(this.owner.getMin() + progress);
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        // In WhileChanging mode the value labels show only during a drag.
        if (this.owner.getShowValuesMode() == ShowValuesMode.WhileChanging)
            this.owner.getSeekBar().setShowValues(true);
        this.i = this.owner.getSeekBar().getProgress();
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        if (this.owner.getShowValuesMode() == ShowValuesMode.WhileChanging) {
            this.owner.getSeekBar().setShowValues(false);
        }
        if (this.handler.hasFilter(EventType.ValueSelected))
            this.owner.fireSimpleEvent(this.listener, EventType.ValueSelected, new NameValuePair("%old_val", this.i + this.owner.getMin()), new NameValuePair("%new_val", this.owner.getSeekBar().getProgress() + this.owner.getMin()));
    }

}
