/*
 * Deferred task that puts the cursor at the end of text just written to an edit field.
 */
package net.ixletro.android.tasker;

import android.widget.EditText;
import android.widget.TextView;

final class TextSelectRunnable implements Runnable
{
    final /* synthetic */ BaseTextElement element;
    final /* synthetic */ TextView view;
    final /* synthetic */ String contentStr;

     TextSelectRunnable(BaseTextElement text_, TextView tv, String content)
    {
        element = text_;
        view = tv;
        contentStr = content;
    }

    @Override
    public final void run()
    {
        // Any failure is swallowed, such as a view that is not an EditText or text shorter than
        // the stored length.
        try
        {
            ((EditText)view).setSelection(contentStr.length());
        }
        catch (Exception ignored) {}
    }
}
