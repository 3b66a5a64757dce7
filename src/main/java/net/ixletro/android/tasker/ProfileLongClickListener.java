/*
 * Bound to one row position and sub-position. It turns a long press into the adapter listener's
 * onItemPress call with select set to true.
 */
package net.ixletro.android.tasker;

import android.view.View;

final class ProfileLongClickListener implements View.OnLongClickListener {
    final ProfileListAdapter host;
    final int position;
    final int subPosition;

    ProfileLongClickListener(ProfileListAdapter host, int position, int subPosition) {
        this.host = host;
        this.position = position;
        this.subPosition = subPosition;
    }

    @Override
    public final boolean onLongClick(View view) {
        // Exceptions from the listener are logged rather than passed up. True is returned even
        // when there is no listener, so the long press is always consumed.
        if (host.pressListener != null) {
            try {
                host.pressListener.onItemPress(view, position, subPosition, true);
            }
            catch (Exception exception) {
                TaskerLog.logErrorThrowable("ProfileListAdapter", "onTaskClick, long", exception);
            }
        }

        return true;
    }
}
