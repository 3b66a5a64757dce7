package net.ixletro.android.tasker;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * The text of the system clipboard's primary clip.
 */
public final class Clipboard {
    /**
     * Each item of the clip is coerced to text and the items are joined with newlines. Null when
     * the clipboard is unavailable or empty.
     */
    public static String getText(Context ctx) {
        ClipboardManager cm = (ClipboardManager) ServiceLocator.getService(ctx, Context.CLIPBOARD_SERVICE, "Clipboard", "getText");
        if (cm == null)
            return null;

        ClipData clip = cm.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0)
            return null;

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < clip.getItemCount(); i++) {
            if (i > 0)
                sb.append('\n');
            sb.append(clip.getItemAt(i).coerceToText(ctx));
        }
        return sb.toString();
    }

    /**
     * Puts the text as the primary clip, after the current text in Append mode. False when the
     * clipboard is unavailable.
     */
    public static boolean setText(Context ctx, String text, ClipMode mode) {
        ClipboardManager cm = (ClipboardManager) ServiceLocator.getService(ctx, Context.CLIPBOARD_SERVICE, "Clipboard", "setText");
        if (cm == null)
            return false;

        if (mode == ClipMode.Append) {
            String old = getText(ctx);
            if (old != null)
                text = old + text;
        }
        cm.setPrimaryClip(ClipData.newPlainText(null, text));
        return true;
    }
}
