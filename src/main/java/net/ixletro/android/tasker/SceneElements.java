/*
 * Carries out the tasks' actions on elements of created scenes. Each public method resolves the
 * element through find, which looks up the scene by name through SceneManager and then the element
 * by name, logging whichever is missing. It then checks the element's class, changes the element's
 * stored values and calls refresh, which asks the element to post an update with the scene's
 * bundle when there is one. Direct view changes, such as typeface, image and fade, are posted onto
 * the element's view with View.post. The list, map and web methods hand the whole job to the
 * element and return its result.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The element actions of tasks: each finds the named element of a created scene, changes it and
 * refreshes its view. An unknown scene or element, or one of the wrong type, gives false.
 */
public final class SceneElements {

	private static final String TAG = "SEL";

	/**
	 * Gives null when either the scene or the element is missing; null fails every instanceof
	 * test, so the type checks in callers also cover a failed lookup.
	 */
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
		// The scene is looked up again here; the element gets a null bundle when the scene is gone
		// or has no bundle.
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

	// the value of a slider or number picker
	public static boolean setElementInt(Context context, String sceneName, String elementName, int value) {
		SceneElementBase element = find(sceneName, elementName);
		// The value is handed to each type's hasValidTask; any other element type, or none found,
		// gives false without a refresh.
		if (element instanceof SliderElement)
			((SliderElement) element).hasValidTask(value);
		else if (element instanceof PickerElement)
			((PickerElement) element).hasValidTask(value);
		else
			return false;
		refresh(context, sceneName, element);
		return true;
	}

	// sets the text and shows it in the given typeface style
	public static boolean setElementTextStyled(Context context, String sceneName, String elementName, String text,
			final ElementTextStyle style) {
		SceneElementBase element = find(sceneName, elementName);
		if (!(element instanceof BaseTextElement))
			return false;
		((BaseTextElement) element).setContent(text);
		refresh(context, sceneName, element);
		final View view = element.getContentView();
		if (view instanceof TextView) {
			// The style's ordinal is passed as a Typeface style constant, so ElementTextStyle must
			// keep the order NORMAL 0, BOLD 1, ITALIC 2, BOLD_ITALIC 3.
			view.post(new Runnable() {
				public void run() {
					((TextView) view).setTypeface(Typeface.defaultFromStyle(style.ordinal()));
				}
			});
		}
		return true;
	}

	public static boolean setElementMode(Context context, String sceneName, String elementName, ElementMode mode,
			String text) {
		SceneElementBase element = find(sceneName, elementName);
		if (!(element instanceof BaseTextElement))
			return false;
		((BaseTextElement) element).applyTextMode(text, TextUpdateMode.valueOf(mode.name()));
		refresh(context, sceneName, element);
		return true;
	}

	// the background's gradient start and end colours
	public static boolean setElementColours(Context context, String sceneName, String elementName, String startColour,
			String endColour) {
		SceneElementBase element = find(sceneName, elementName);
		if (element == null)
			return false;
		// The element's background spec is changed in place; the refresh then shows the new
		// colours.
		BackgroundSpec spec = element.getBackgroundSpec();
		spec.setFillColor(startColour);
		spec.setSecondColor(endColour);
		refresh(context, sceneName, element);
		return true;
	}

	// the background's border width and colour
	public static boolean setElementBorder(Context context, String sceneName, String elementName, int width,
			String colour) {
		SceneElementBase element = find(sceneName, elementName);
		if (element == null)
			return false;
		BackgroundSpec spec = element.getBackgroundSpec();
		// The border width is stored as the spec's value, and its colour as the third colour.
		spec.setValue(width);
		spec.setThirdColor(colour);
		refresh(context, sceneName, element);
		return true;
	}

	// empty texts and a null image leave that part as it is
	public static boolean styleElement(Context context, String sceneName, String elementName, String text,
			String textColour, int textSize, String backColour, int borderWidth, String borderColour,
			final Bitmap image, boolean update) {
		SceneElementBase element = find(sceneName, elementName);
		if (element == null)
			return false;
		if (element instanceof BaseTextElement) {
			BaseTextElement te = (BaseTextElement) element;
			// The texts and colours here must not be null; an empty one, or a text size of 0 or
			// less, leaves that part as it is.
			if (text.length() > 0)
				te.setContent(text);
			if (textColour.length() > 0)
				te.setTextColorValue(textColour);
			if (textSize > 0)
				te.setParamInt(2, textSize);
		}
		BackgroundSpec spec = element.getBackgroundSpec();
		if (backColour.length() > 0)
			spec.setFillColor(backColour);
		// The border width is set every time, 0 included, unlike the other parts.
		spec.setValue(borderWidth);
		if (borderColour.length() > 0)
			spec.setThirdColor(borderColour);
		// With update false the values change but no refresh is posted; a given image is still set
		// on the view.
		if (update)
			refresh(context, sceneName, element);
		final View view = element.getContentView();
		if (image != null && view instanceof ImageView) {
			view.post(new Runnable() {
				public void run() {
					((ImageView) view).setImageBitmap(image);
				}
			});
		}
		return true;
	}

	// the position, x and y as numbers in text
	public static boolean setElementPosition(String sceneName, String elementName, String x, String y) {
		SceneElementBase element = find(sceneName, elementName);
		if (element == null)
			return false;
		try {
			// x is stored before y is parsed, so a bad y returns false with the new x already in
			// place.
			element.setX(Integer.parseInt(x.trim()));
			element.setY(Integer.parseInt(y.trim()));
		} catch (NumberFormatException e) {
			TaskerLog.logWarn(TAG, elementName + ": bad position " + x + "," + y);
			return false;
		}
		// A position change asks only for a layout update instead of the full refresh used
		// elsewhere.
		element.postLayoutUpdate();
		return true;
	}

	// shows or hides the element, fading it over the given milliseconds
	public static boolean animateElement(Context context, String sceneName, String elementName, int visible,
			int durationMS) {
		SceneElementBase element = find(sceneName, elementName);
		if (element == null)
			return false;
		final boolean show = visible != 0;
		element.setVisible(show);
		refresh(context, sceneName, element);
		final View view = element.getTopView();
		if (view != null && durationMS > 0) {
			final long duration = durationMS;
			view.post(new Runnable() {
				public void run() {
					// The fade starts from the opposite alpha: showing goes from 0 to 1, hiding
					// from 1 to 0; a duration of 0 or less skips the animation and only the
					// refresh applies.
					view.setAlpha(show ? 0f : 1f);
					view.animate().alpha(show ? 1f : 0f).setDuration(duration);
				}
			});
		}
		return true;
	}

	// the text size of a text element
	public static boolean resizeElement(Context context, String sceneName, String elementName, int size) {
		SceneElementBase element = find(sceneName, elementName);
		if (!(element instanceof BaseTextElement))
			return false;
		// Parameter 2 is the text size, the same one styleElement sets.
		element.setParamInt(2, size);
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
		// Gives false for a missing or non-list element, otherwise whatever selectItem returns.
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
		// The operation is logged before the web element runs it; its result is returned as is.
		TaskerLog.logInfo(TAG, elementName + ": " + op);
		return ((WebElement) element).runAction(op, arg);
	}
}
