/*
 * Starts a restore on message 0. When the backup directory holds any backups, it shows a two-entry
 * list whose choice goes to BackupChoiceHandler. Otherwise it restores userbackup.xml from the
 * external directory, or shows a warning when that file is absent.
 */
package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.util.Map;

final class BackupHandler extends Handler
{
    final Main activity;

    BackupHandler(final Main activity)
    {
        this.activity = activity;
    }

    @Override
    public final void handleMessage(final Message msg)
    {
        if (msg.what == 0)
        {
            final Map<Long, File> backups = DataStore.listBackups(DataStore.getBackupDir());

            // Any backup count above zero shows the list; the order of the names given to setNames
            // fixes the indices that BackupChoiceHandler tests.
            if (backups.size() > 0)
                ListPickerDialog
                        .newInstanceWithTitleRes(activity, new BackupChoiceHandler(this),
                                1529)
                        .setNames(
                                new String[] {
                                        ResourceUtil.getString(activity, 1062, new Object[0]),
                                        ResourceUtil.getString(activity, 275, new Object[0]) })
                        .show(activity);
            else
            {
                // if no backups exist, still allow export of old one if exists
                final File file = new File(FileUtil.getExternalDir(), "userbackup.xml");
                if (file.exists())
                    activity.restoreData(activity, FileUtil.getExternalDir(),
                            "userbackup.xml", true);
                else
                    FileUtil.showWarning(activity, 329,
                            new Object[] { file });
            }
        }
    }
}
