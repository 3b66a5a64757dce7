/*
 * Receives the choice from the two-entry backup-source list that BackupHandler shows, and acts
 * through that handler's Main activity.
 */
package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;

final class BackupChoiceHandler extends Handler
{
    final BackupHandler activity;

    BackupChoiceHandler(final BackupHandler activity)
    {
        this.activity = activity;
    }

    @Override
    public final void handleMessage(final Message msg)
    {
        if (msg.what == 1)
        {
            final int index = msg.getData().getInt("index");

            // Index 0 restores userbackup.xml from the external directory; any other index lets
            // the user pick a backup file instead.
            if (index == 0)
                activity.activity.restoreData(activity.activity, FileUtil.getExternalDir(),
                        "userbackup.xml", true);
            else
                activity.activity.selectBackupFile();
        }
    }
}
