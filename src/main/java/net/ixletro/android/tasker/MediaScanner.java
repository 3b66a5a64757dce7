package net.ixletro.android.tasker;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;

/**
 * Hands one file to the media scanner, which adds, updates or, for a missing path, removes its
 * media store entry. The scan runs in the background.
 */
public final class MediaScanner {

    public static void scanFile(Context context, File file) {
        TaskerLog.logInfo("MediaScanner", "scan " + file);
        MediaScannerConnection.scanFile(context, new String[] { file.toString() }, null, null);
    }
}
