/*
 * Works on scenes held by SceneManager. createScene adds one element, unpacked from text, to an
 * existing scene, and gives false if the scene is missing, the text is empty or unpacking yields
 * null. removeScene returns SceneManager.destroy's result.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.text.TextUtils;

/**
 * Adds an element to a created scene, from the element's packed text, and removes task scenes
 * by name.
 */
public final class DeviceActions {

	private static final String TAG = "DA";

	public static boolean createScene(Context context, String sceneName, String layout, boolean showProgress) {
		Scene scene = SceneManager.getScene(sceneName);
		if (scene == null || TextUtils.isEmpty(layout)) {
			TaskerLog.logWarn(TAG, "create: no scene " + sceneName + " or no element");
			return false;
		}
		SceneElementBase element = SceneElementBase.fromPacked(new PackedData(layout));
		if (element == null)
			return false;
		// The element is only added after both checks pass, so a failed call leaves the scene
		// unchanged.
		scene.addElement(element);
		TaskerLog.logInfo(TAG, "create " + element.getName() + " in " + sceneName + (showProgress ? " (progress)" : ""));
		return true;
	}

	public static boolean removeScene(Context context, String layoutName, String sceneName) {
		TaskerLog.logInfo(TAG, "remove " + sceneName + " (" + layoutName + ")");
		return SceneManager.destroy(context, sceneName, true);
	}
}
