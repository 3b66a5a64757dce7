/*
 * Each click flips the item's privacy between Public and Private and sets the icon to match the
 * new level. Any level other than Public becomes Public.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

final class VisibilityToggleListener implements View.OnClickListener
{
   final ContextBase item;
   final ImageView iconView;
   final Context context;

   VisibilityToggleListener(ContextBase ci, ImageView iconView, Context context)
   {
      item = ci;
      this.iconView = iconView;
      this.context = context;
   }

   @Override
   public final void onClick(View view)
   {
      final AccessLevel level = item.getPrivacy() == AccessLevel.Public ?
                  AccessLevel.Private : AccessLevel.Public;
      item.setPrivacy(level);
      iconView.setImageResource(VisibilityIcons.getIcon(context, level));
   }
}
