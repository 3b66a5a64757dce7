package net.ixletro.android.tasker;

import android.view.View;

/**
 * Listener for button.onClick to toggle the second selector row and make its button active.
 */
final class TimeSelectToggleListener implements android.view.View.OnClickListener
{
   final TimeSelect timeSelect;

   TimeSelectToggleListener(final TimeSelect ts)
   {
      timeSelect = ts;
   }

   @Override
   public final void onClick(View v)
   {
      // Passes the second row's current visibility so toggleRow can flip it, then makes the second
      // button the active one.
      TimeSelect.toggleRow(timeSelect, 1, true, timeSelect.rows[1].getVisibility() == View.VISIBLE, true);
      TimeSelect.setActiveButton(timeSelect, timeSelect.buttons[1]);
   }
}
