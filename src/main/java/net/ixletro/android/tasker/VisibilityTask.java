/*
 * Deferred task that applies a stored visibility to a view when run; since View.VISIBLE is 0, it
 * can only hide the view, as INVISIBLE or GONE.
 */
package net.ixletro.android.tasker;

import android.view.View;

final class VisibilityTask extends DelayedTask
{
   final TimeSelect timeSelect;
   final int visibility;
   final View view;

   VisibilityTask(final TimeSelect ts, final int v, final View vw)
   {
      timeSelect = ts;
      visibility = v;
      view = vw;
   }

   @Override
   public final void execute()
   {
      // 0 means: don't apply
      if (visibility != 0)
         view.setVisibility(visibility);
   }
}
