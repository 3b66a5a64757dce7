/*
 * Receives a selected variable name: a message with what == 1 carries it under "text" in its data
 * Bundle, and it is written into the EditText given at construction, with other messages ignored.
 */
package net.ixletro.android.tasker;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.EditText;

final class VariableSelectHandler extends Handler
{
   final EditText editText;
   final TimeSelect timeSelect;

   VariableSelectHandler(final TimeSelect ts, final EditText et)
   {
      timeSelect = ts;
      editText = et;
   }

   @Override
   public final void handleMessage(Message msg)
   {
      if (msg.what == 1)
      {
         final Bundle b = msg.getData();

         final String varName = b.getString("text");

         if (editText == null)
         {
            TaskerLog.logError("TS", "no text focus on return from variable select");
         }
         else
         {
            FileUtil.setTextSafe(editText, varName);
         }
      }
   }
}
