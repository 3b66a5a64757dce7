/*
 * Fetches system services by name through a context, logging under the caller's tag and place when
 * none comes back. Also shows one-button dialogs whose title and text come from string ids.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Process;

/**
 * System services by name, logging a missing one, and the plain help and notice dialogs.
 */
public final class ServiceLocator {

	// uids of one Android user span this range
	private static final int PER_USER_RANGE = 100000;

	public static Object getService(Context context, String name, String logTag, String where) {
		Object service = context.getSystemService(name);
		// A null service is logged and still returned, so callers must check for it.
		if (service == null)
			TaskerLog.logError(logTag, where + ": no service: " + name);
		return service;
	}

	public static Object getSystemService(Context context, String name, String logTag, String where) {
		return getService(context, name, logTag, where);
	}

	public static int getUserId(Context context) {
		// Integer division by the per-user span gives the user number: uid 1010123 gives 10, and
		// any uid below 100000 gives 0.
		return Process.myUid() / PER_USER_RANGE;
	}

	/**
	 * With a null listener the OK button just closes the dialog.
	 */
	public static void showDialog(Activity activity, int titleId, String message, DialogInterface.OnClickListener okListener) {
		new AlertDialog.Builder(activity)
			.setTitle(ResourceUtil.getString(activity, titleId))
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, okListener)
			.show();
	}

	public static void showNotice(Activity activity, int titleId, int messageId) {
		showDialog(activity, titleId, ResourceUtil.getString(activity, messageId), null);
	}

	public static void showHelp(Activity activity, int titleId, int textId) {
		showNotice(activity, titleId, textId);
	}

	public static void open(KidConfig config, int labelId, int helpId) {
		showHelp(config, labelId, helpId);
	}
}
