package net.ixletro.android.tasker;

import android.content.Context;
import android.text.TextUtils;

/**
 * Creates and removes task scenes by name: a scene is made from a packed layout, or copied from
 * the stored scene of that name when the layout is empty.
 */
public final class DeviceActions {

	private static final String TAG = "DA";

	public static boolean createScene(Context context, String sceneName, String layout, boolean showProgress) {
		if (TextUtils.isEmpty(sceneName))
			return false;
		if (SceneManager.exists(sceneName))
			return true;
		Scene scene;
		if (!TextUtils.isEmpty(layout))
			scene = new Scene(new PackedData(layout));
		else {
			DataStore data = DataStore.loadActive(context);
			if (!data.hasScene(sceneName)) {
				TaskerLog.logWarn(TAG, "create: no scene " + sceneName);
				return false;
			}
			scene = data.getScene(sceneName).deepCopy();
		}
		scene.setName(sceneName);
		TaskerLog.logInfo(TAG, "create " + sceneName + (showProgress ? " (progress)" : ""));
		return SceneManager.create(context, scene);
	}

	public static boolean removeScene(Context context, String layoutName, String sceneName) {
		TaskerLog.logInfo(TAG, "remove " + sceneName + " (" + layoutName + ")");
		return SceneManager.destroy(context, sceneName, true);
	}
}
