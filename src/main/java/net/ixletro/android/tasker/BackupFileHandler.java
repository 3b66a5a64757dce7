/*
 * Restores the backup file the user picked from a list, mapping the chosen index back to a file
 * through a sorted order of the backup keys.
 */
package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.util.Map;

final class BackupFileHandler extends Handler
{
    final Main activity;

    BackupFileHandler(final Main activity)
    {
        this.activity = activity;
    }

    @Override
    public final void handleMessage(final Message msg)
    {
        if (msg.what == 1)
        {
            final int choice = msg.getData().getInt("index");
            final Map<Long, File> backups = DataStore.listBackups(DataStore.getBackupDir());
            // The index finds the right file only while listBackups returns the same set, in the
            // same sorted order, as when the list was shown.
            final File backup = backups.get(FileUtil.sortedKeys(backups.keySet(), true)[choice]);
            activity.restoreData(activity, backup, "userbackup.xml", true);
        }
    }
}
