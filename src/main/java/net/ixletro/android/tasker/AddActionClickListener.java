/*
 * Opens the action dialog on click. When the edited action is a notification action and its list
 * already shows three or more entries, it shows a message instead.
 */
package net.ixletro.android.tasker;

import android.view.View;

//
// Action Edit UI
//

final class AddActionClickListener implements View.OnClickListener
{
   private final ActionEdit actionEdit;

   AddActionClickListener(ActionEdit actionEdit) { this.actionEdit = actionEdit; }

   @Override
   public void onClick(View view)
   {
      if (ActionSpecs.isNotificationAction(actionEdit.action.getCode()) &&
            actionEdit.listBuilderView.getAdapter().getCount() >= 3)
         FileUtil.showMessage(actionEdit, 1650, 3);
      else
         actionEdit.showActionDialog();
   }
}
