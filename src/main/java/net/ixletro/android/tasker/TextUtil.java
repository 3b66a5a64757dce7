package net.ixletro.android.tasker;

import android.content.Context;

import java.io.File;

/**
 * Checks of text typed into the main screen's prompts.
 */
public final class TextUtil {
    /**
     * The text with its variables filled in, or null for empty text.
     */
    public static String validate(Context context, String text) {
        if (text == null || text.trim().length() == 0)
            return null;
        return VariableStore.resolveVariables(context, text, false, false, false, null);
    }

    /**
     * The file that the delete prompt removes: the user's backup.
     */
    public static File getDeleteTarget(Context context) {
        return new File(FileUtil.getExternalDir(), "userbackup.xml");
    }
}
