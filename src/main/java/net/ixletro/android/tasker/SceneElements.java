package net.ixletro.android.tasker;

import android.content.Context;
import android.os.Bundle;

/**
 * The element actions of tasks: each finds the named element of a created scene, changes it and
 * refreshes its view. An unknown scene or element, or one of the wrong type, gives false.
 */
public final class SceneElements {

	private static final String TAG = "SEL";

	private static SceneElementBase find(String sceneName, String elementName) {
		Scene scene = SceneManager.getScene(sceneName);
		if (scene == null) {
			TaskerLog.logWarn(TAG, "no scene " + sceneName);
			return null;
		}
		SceneElementBase element = scene.getElementByName(elementName);
		if (element == null)
			TaskerLog.logWarn(TAG, sceneName + ": no element " + elementName);
		return element;
	}

	private static void refresh(Context context, String sceneName, SceneElementBase element) {
		Scene scene = SceneManager.getScene(sceneName);
		element.postUpdate(context, (scene != null && scene.hasBundle()) ? scene.getBundle() : null);
	}

	public static boolean setElementText(Context context, String sceneName, String elementName, String text) {
		SceneElementBase element = find(sceneName, elementName);
		if (!(element instanceof BaseTextElement))
			return false;
		((BaseTextElement) element).setContent(text);
		refresh(context, sceneName, element);
		return true;
	}

	public static boolean setElementImage(Context context, String sceneName, String elementName, IconSource image) {
		SceneElementBase element = find(sceneName, elementName);
		if (element instanceof ImageElement)
			((ImageElement) element).setImage(image);
		else if (element instanceof ButtonElement)
			((ButtonElement) element).setIconSource(image);
		else
			return false;
		refresh(context, sceneName, element);
		return true;
	}

	// selects the item at the zero-based index of a list element
	public static boolean setElementIndex(String sceneName, String elementName, int index) {
		SceneElementBase element = find(sceneName, elementName);
		return (element instanceof ListElement) && ((ListElement) element).selectItem(index);
	}

	public static boolean setElementMapped(String sceneName, String elementName, MapOp op, String arg) {
		SceneElementBase element = find(sceneName, elementName);
		return (element instanceof MapElement) && ((MapElement) element).applyAction(op, arg);
	}

	public static boolean controlWebElement(Context context, String sceneName, String elementName, WebViewActionType op,
			String arg, Bundle vars) {
		SceneElementBase element = find(sceneName, elementName);
		if (!(element instanceof WebElement))
			return false;
		TaskerLog.logInfo(TAG, elementName + ": " + op);
		return ((WebElement) element).runAction(op, arg);
	}
}
