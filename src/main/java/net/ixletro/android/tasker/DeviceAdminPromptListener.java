package net.ixletro.android.tasker;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

/**
 * Answer to the prompt that action 16 needs the app as device administrator: OK (0) opens the
 * system screen that enables it, OK and No (1) both keep the action; a cancel stays in the editor.
 */
final class DeviceAdminPromptListener extends Handler
{
    final ActionEdit edit;

    DeviceAdminPromptListener(ActionEdit edit)
    {
        this.edit = edit;
    }

    @Override
    public final void handleMessage(Message message)
    {
        if (message.what == 0)
        {
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new ComponentName(edit, MyDeviceAdminReceiver.class));
            ActionEdit.launchChecked(edit, intent, 59);
        }
        if (message.what == 0 || message.what == 1)
            edit.commitAction();
    }
}
