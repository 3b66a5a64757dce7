/*
 * Click listener that passes its owning TimeSelect and a fixed index, set at construction, to
 * TimeSelect.onIndexSelected.
 */
package net.ixletro.android.tasker;

import android.view.View;

final class TimeSelectIndexListener implements View.OnClickListener
{
   final TimeSelect timeSelect;
   final int index;

   TimeSelectIndexListener(final TimeSelect ts, final int i)
   {
      timeSelect = ts;
      index = i;
   }

   @Override
   public final void onClick(View v)
   {
      TimeSelect.onIndexSelected(timeSelect, index);
   }
}
