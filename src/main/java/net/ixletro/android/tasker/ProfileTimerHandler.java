/*
 * On message 0, rebuilds a TaskTimer from the "timer" bundle and shows its text in the project's
 * timer label; other codes are ignored.
 */
package net.ixletro.android.tasker;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

final class ProfileTimerHandler extends Handler {

    final ProfileProperties project;

    ProfileTimerHandler(ProfileProperties project) {
        // The no-argument Handler constructor binds to the constructing thread's Looper, so
        // messages and the label update run on that thread.
        super();
        this.project = project;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {

            case 0:
                Bundle data = msg.getData();
                TaskTimer tt = new TaskTimer(new PackedData(data.getBundle("timer")));
                project.timerText.setText(tt.toString());
                break;
        }
    }
}
