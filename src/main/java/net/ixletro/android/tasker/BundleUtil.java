package net.ixletro.android.tasker;

import android.content.Context;
import android.content.Intent;

/**
 * Shows a created scene in an activity of its own (SceneActivity), as a dialog or a full screen.
 * Overlay scenes go through SceneManager.showOverlay instead.
 */
public final class BundleUtil
{
	/**
	 * Starts the activity that hosts the scene, with the given intent flags. width and height are
	 * percentages of the scene's size for the dialog types; a full type fills the screen.
	 */
	public static boolean showActivity(Context context, int flags, String name, ActivityWindowType type, int width, int height, ShowSceneMode mode, boolean fromTask)
	{
		Scene scene = SceneManager.getScene(name);
		if (scene == null)
			return false;
		scene.setSceneType(type);

		Intent intent = new Intent(context, SceneActivity.class)
			.putExtra(SceneActivity.EXTRA_NAME, name)
			.putExtra(SceneActivity.EXTRA_WIDTH, width)
			.putExtra(SceneActivity.EXTRA_HEIGHT, height)
			.addFlags(flags);
		if (mode == ShowSceneMode.None)
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

		TaskerLog.logInfo("SM", "show " + name + " as " + type + (fromTask ? " (task)" : ""));
		return FileUtil.startActivity(context, intent);
	}

	/**
	 * Starts (start true) or stops the component pkg/name, an activity when activity is true and a
	 * service otherwise. An activity gets both flag sets; stopping one is not possible and fails.
	 */
	public static boolean startAction(Context context, int code, String pkg, String name, boolean start, boolean activity,
			int flags, int activityFlags, long timeoutMs)
	{
		Intent intent = new Intent().setClassName(pkg, name);
		TaskerLog.logInfo("SM", code + ": " + (start ? "start " : "stop ") + pkg + "/" + name + ", wait " + timeoutMs + "ms");
		try {
			if (activity)
				return start && FileUtil.startActivity(context, intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | flags | activityFlags));
			return start ? context.startService(intent) != null : context.stopService(intent);
		} catch (RuntimeException e) {
			TaskerLog.logWarn("SM", "startAction: " + e.getMessage());
			return false;
		}
	}
}
