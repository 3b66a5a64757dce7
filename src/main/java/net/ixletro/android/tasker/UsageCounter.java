/*
 * Counts how often each prompt message is requested, keyed by message text, in the app's shared
 * preferences, and shows the prompt as a dialog or a toast when the count reaches a threshold.
 * Every public entry point funnels into countUseAndNotify. The "tpEn" preference can switch the
 * toast path off, and then nothing is counted.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public final class UsageCounter
{
   /**
    * Dialog titles indexed by dialogId, so dialogId must be 0 or 1 when a prompt is shown.
    */
   private static final int[] messageIds =
   {
      465,
      354
   };

   public static boolean countUse(final Context ac, final int promptMessageId)
   {
      // Dialog with title index 0, shown on the first use only.
      return countUseDialog(ac, 0, promptMessageId, 1);
   }

   private static boolean countUseAndNotify(final Context ac, final boolean toast, final int dialogId, final int promptMessageId, int showWhen)
   {
      boolean result = false;

      if (!toast || FileUtil.getPrefs(ac).getBoolean("tpEn", true))
      {
         final String key = getCountKey(ac, promptMessageId);

         // read current usage count
         //
         final SharedPreferences sp = ac.getSharedPreferences(AppConfig.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
         
         // Every call increments and commits the count, even after the prompt has been shown.
         int count = sp.getInt(key, 0) + 1;

         // write new usage count
         sp.edit().putInt(key, count).commit();

         // Exact equality means one showing: showWhen 3 shows on the third call and never later,
         // and a showWhen of 0 or less is never reached from a fresh count.
         if (count == showWhen)
         {
            // show prompt when the use count reaches showWhen
            
            final int titleId = messageIds[dialogId];

            final String sMessage = ResourceUtil.getText(ac.getResources(), promptMessageId);
            final String sTitle = ResourceUtil.getText(ac, titleId);
            
            // The dialog path casts the context to Activity, so it needs an Activity; the toast
            // path takes any Context.
            if (toast)
               FileUtil.showLongToast(ac, sTitle + "\n\n" + sMessage);
            else
               ServiceLocator.showDialog((Activity) ac, titleId, sMessage, null);
            
            result = true;
         }
      }
      return result;
   }

   public static boolean showTipLimited(final Context ac, final int dialogId, final int promptMessageId, int showWhen)
   {
      // Toasts with title index 0 on the first counted use.
      return countUseAndNotify(ac, true, 0, promptMessageId, 1);
   }

   public static boolean countUseDialog(final Context ac, final int dialogId, final int promptMessageId, int showWhen)
   {
      return countUseAndNotify(ac, false, dialogId, promptMessageId, showWhen);
   }

   // hints are dialogs, tips are toasts
   public static boolean showHint(final Context ac, final int promptMessageId)
   {
      return countUse(ac, promptMessageId);
   }

   public static boolean showHintOnce(final Context ac, final int dialogId, final int promptMessageId, int showWhen)
   {
      return countUseDialog(ac, dialogId, promptMessageId, showWhen);
   }

   public static boolean showHintDialog(final Context ac, final int dialogId, final int promptMessageId, int showWhen)
   {
      return countUseDialog(ac, dialogId, promptMessageId, showWhen);
   }

   public static boolean record(final Context ac, final int dialogId, final int promptMessageId, int showWhen)
   {
      return countUseDialog(ac, dialogId, promptMessageId, showWhen);
   }

   public static boolean showTip(final Context ac, final int promptMessageId)
   {
      return showTipLimited(ac, 0, promptMessageId, 1);
   }
   
   public static void resetCount(final Context ac, final int promptMessageId)
   {
      final SharedPreferences sp = ac.getSharedPreferences(AppConfig.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
      
      // Integer.MAX_VALUE wraps to Integer.MIN_VALUE on the next increment, so the count stays far
      // below any positive showWhen and the prompt is not shown again.
      sp.edit().putInt(getCountKey(ac, promptMessageId), Integer.MAX_VALUE).commit();
   }
   
   public static boolean hasCount(final Context ac, final int promptMessageId)
   {
      final SharedPreferences sp = ac.getSharedPreferences(AppConfig.SHARED_PREFS_NAME, Context.MODE_PRIVATE);

      return sp.contains(getCountKey(ac, promptMessageId));
   }

   /// @param ac context: may be Context, not Activity
   private static String getCountKey(final Context ac, final int promptMessageId)
   {
      // The key joins a fixed resource text with a stable hash of the prompt text, so it follows
      // the message wording rather than its id.
      return ResourceUtil.getText(ac, 465)
             +
             String.valueOf(FileUtil.stableHash(ResourceUtil.getText(ac, promptMessageId)));
   }
}
