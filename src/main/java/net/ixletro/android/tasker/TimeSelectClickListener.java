/*
 * Click listener that calls TimeSelect.toggleRow for row 0, passing whether that row is visible
 * now. It then makes buttons[0] the active button.
 */
package net.ixletro.android.tasker;

import android.view.View;

final class TimeSelectClickListener
implements android.view.View.OnClickListener
{
    final TimeSelect timeSelect;

    TimeSelectClickListener(final TimeSelect timeSelect)
    {
        this.timeSelect = timeSelect;
    }

    @Override
    public final void onClick(final android.view.View view)
    {
        // Field 0 is updated before it is selected.
        TimeSelect.toggleRow(timeSelect, 0, true, timeSelect.rows[0].getVisibility() == View.VISIBLE, true);
        TimeSelect.setActiveButton(timeSelect, timeSelect.buttons[0]);
    }
}
