/*
 * On message 0, wipes the stored data, then reloads it and refreshes each view and menu that
 * depends on it.
 */
package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;

final class ClearDataHandler extends Handler
{
    final Main activity;

    ClearDataHandler(final Main activity)
    {
        this.activity = activity;
    }

    @Override
    public final void handleMessage(final Message msg)
    {
        if (msg.what == 0)
        {
            // Deletes autobackup.xml from the app's private files before the in-memory store is
            // reset.
            activity.deleteFile("autobackup.xml");
            activity.dataStore.reset();
            activity.reloadData();
            activity.rebuildList();
            activity.callback.reset(0);
            // Lists are refreshed only after reloadData, so they read the reset store.
            activity.profileList.refresh(0, activity.currentId(), false);

            activity.setAllowBack(64);
            activity.setAllowBack(8);
            activity.refreshTabs(false, true, EntityType.values());

            activity.clearStoredSelection(EntityType.Profile, "showConfirmClearData");
            activity.invalidateOptionsMenu();
        }
    }
}
