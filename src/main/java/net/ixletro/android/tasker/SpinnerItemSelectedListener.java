/*
 * Forwards spinner selections to the element. Only selections the spinner reports as user-made
 * update the element and fire its ItemSelected event with the zero-based position.
 */
package net.ixletro.android.tasker;

import android.view.View;
import android.widget.AdapterView;

final class SpinnerItemSelectedListener implements AdapterView.OnItemSelectedListener {
    final /* synthetic */ SpinnerElement element;
    final /* synthetic */ ElementCallback listener;

    SpinnerItemSelectedListener(SpinnerElement element_, final ElementCallback listener_) {
        this.element = element_;
        listener = listener_;
    }

    @Override
    public final void onItemSelected(AdapterView adapterview, View view, int position, long l) {
        // When isUserSelection() is false the callback does nothing at all.
        if (((MySpinner) adapterview).isUserSelection()) {
            element.selectItem(position);
            element.fireItemEvent(listener, EventType.ItemSelected, position);
        }
    }

    @Override
    public final void onNothingSelected(AdapterView adapterview) {
    }
}
