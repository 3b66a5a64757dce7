package net.ixletro.android.tasker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * Picks the monitor notification icon: the app's own icon or the transparent one. The pick goes
 * to the handler as what 0 with the drawable name under "text".
 */
public final class HookDialog extends BaseDialog implements DialogInterface.OnClickListener
{
	private String[] names;

	public HookDialog() {
	}

	public HookDialog(Handler handler) {
		super(handler);
	}

	public static HookDialog create(Handler handler)
	{
		return new HookDialog(handler);
	}

	public final void show(android.app.Activity activity)
	{
		showFragment(activity, "hook");
	}

	@Override
	public Dialog onCreateDialog(Bundle icicle)
	{
		prepareDialog();
		names = new String[] { MonitorService.getDefaultIcon(getActivity()), "icon_transparent" };
		return new AlertDialog.Builder(getActivity()).setItems(names, this).create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		if (handler != null) {
			Message msg = handler.obtainMessage(0);
			Bundle data = new Bundle();
			data.putString("text", names[which]);
			msg.setData(data);
			handler.sendMessage(msg);
		}
	}
}
