/*
 * Models a scene: an ordered stack of elements with an optional properties element, saved to and
 * loaded from PackedData. Sizes for portrait and landscape are stored unscaled and pass through a
 * display scale on every get and set. The scene fits and rescales itself into containers and
 * display changes, and passes orientation, scale, theme, handlers and variables on to its
 * elements. Element list order is depth order, with index 0 at the bottom. Static handlers for the
 * built-in scenes turn element clicks into TaskAction arrays. The properties element is created on
 * demand, and the parent layout must be set before element views are attached.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Scene extends Entity implements ActionSerializable
{
	/**
	 * Resource ids that getOverlayTypeNames resolves with ResourceUtil.getStrings; the names come
	 * back in the order of this array.
	 */
	private static final int[] OVERLAY_IDS = new int[] { 1318, 1163 };

    /**
     * Indexed by Orientation ordinal, both in log lines and to build PackedData keys: slot 0 gives
     * "widthPort" and "heightPort", slot 1 gives "widthLand" and "heightLand".
     */
    protected static final String[] PORT_LAND_NAMES = new String[] { "Port", "Land" };

	public static final ShowSceneMode DEFAULT_TYPE = ShowSceneMode.None;

	private static final int[] FULLSCREEN_IDS = new int[] {
        191, 362, 699, 101, 526, 1011, 457, 1210, 118, 36, 242 };

	/**
	 * Indexed by ShowSceneMode ordinal in getInAnimation, so its order and length must follow that
	 * enum; the first two slots hold -1 and 0 rather than animation resources.
	 */
	private static final int[] IN_ANIMATIONS = new int[] {
			-1,
			0,
			R.anim.fadein,
			R.anim.fadeinandup,
			R.anim.moverighttomiddle,
			R.anim.movelefttomiddle,
			R.anim.movedowntomiddle,
			R.anim.moveuptomiddle,
            R.anim.rollinglefttomiddle,
            R.anim.rollingrighttomiddle,
			R.anim.scaleup
	};

	/**
	 * Paired slot for slot with IN_ANIMATIONS through getOutAnimation, so a mode's entry and exit
	 * motions sit at the same index; for example, slot 4 enters with moverighttomiddle and leaves
	 * with moveleft.
	 */
	private static final int[] OUT_ANIMATIONS = new int[] {
			-1,
			0,
			R.anim.fadeout,
			R.anim.fadeoutanddown,
			R.anim.moveleft,
			R.anim.moveright,
			R.anim.moveup,
			R.anim.movedown,
            R.anim.rollingmiddletoleft,
            R.anim.rollingmiddletoright,
			R.anim.scaledown
	};
			

	/**
	 * Null until ensureProps creates it or a loaded scene carries "props". Most readers check
	 * hasProps first, but getProps, getPropsText, setElementDelay, getMapElement,
	 * getRecordedValues and getBackground dereference it directly, so they need it to exist
	 * already.
	 */
	private PropertiesElement props;

	private static final int[] FLAG_IDS = new int[] {
			429,
			1779,
			1686,
			1333,
			221 };

	public static String[] TYPE_NAMES = new String[] {
			"Overlay",
			"OverBlocking",
			"OverBlockFullDisplay",
			"Dialog",
			"DialogBlur",
			"DialogDim",
			"ActivityFullWindow",
			"ActivityFullWindowNoTitle",
			"ActivityFullDisplay",
			"ActivityFullDisplayNoTitle" };

	/**
	 * Not final: getDialogTypeNames writes two of its slots on every call before resolving the
	 * names.
	 */
	private static int[] dialogIds = new int[] { 
		1608,
		792,
		1786,
		379,
		474,
		1395,
		1302,
		930,
		1951, 
		82
	};

	private SceneListener listener = null;

	String sceneName;
	/**
	 * Defaults to 25 both here and when loading, and toStorable writes it only when it differs
	 * from 25, so the default never takes up space in saved data.
	 */
	private int gridSize;
	/**
	 * Starts at -1; setElementDelay stores the delay minus one here.
	 */
	private int depthIndex = -1;
	private int gridWidth, gridHeight;
	/**
	 * -1 means no priority has been set, which getTaskPriority turns into 6; any other value is
	 * one less than the priority it reports.
	 */
	private int priorityIndex = -1;
	
	/**
	 * Long.MAX_VALUE marks "not started" for hasStartTime; until markStartTime runs,
	 * getElapsedTime subtracts this value and so returns a large negative number.
	 */
	private long lastEventTime = Long.MAX_VALUE;

	private boolean fullscreen = false;
	private List elements;
	private Orientation orientation = Orientation.Port;
	/**
	 * One slot per Orientation, holding -1 when unset, in unscaled units. The getters multiply by
	 * scale and the setters divide: at scale 2, setWidth(400) stores 200 and getWidth returns 400.
	 */
	private int[] widthPerOrientation, heightPerOrientation; // internal scale (Entity has external scale)
	/**
	 * Built by attachEventSource and shared with every element and the properties element;
	 * clearEventParams sets it back to null, and onDestroy passes it to the menu list when
	 * replaying selections.
	 */
	private ElementCallback elementListener;

	private double scale = 1.0d;

	/**
	 * Flipped by setFinished; only a change from false to true tells the elements that they have
	 * been displayed.
	 */
	private boolean hasUnsavedChanges;

	/**
	 * Null until createParentLayout or setParentLayout runs; layoutParentCentered and
	 * attachElementToLayout use it without a null check.
	 */
	private ViewGroup parentLayout = null;

	/**
	 * Null until setSceneType, in which case isOverlay and isActivity are both false.
	 */
	private ActivityWindowType sceneType = null;

	/**
	 * Set once by dismissFocus and never reset here, so focus is dismissed only on the first call.
	 */
	private boolean backgroundFocused;

	private boolean finished = false;

	// shown from the passive data, where its element tasks are too
	private boolean passive = false;

	public static String getTypeName() { return "Scene"; }

	@Override
	public final EntityType getType() { return EntityType.Scene; }
	
	public static int getVersion() { return 1; }
		
	/**
	 * Only builds the path under FileUtil's storage directory; the directory is not created here.
	 */
	public static File getScenesDir()
	{
		return new File(FileUtil.getStorageDir(), "scenes");
	}

	public static boolean isOverlayType(ActivityWindowType t)
	{
		return t == ActivityWindowType.Overlay ||
			   t == ActivityWindowType.OverlayBlocking ||
               t == ActivityWindowType.OverlayBlockingFullDisplay;
	}

	/**
	 * OverlayBlockingFullDisplay appears here and also in isOverlayType, so a scene of that type
	 * counts as both an overlay and a full-screen activity.
	 */
	public static boolean isActivityFullType(ActivityWindowType t)
	{
		return t == ActivityWindowType.ActivityFullWindow ||
			   t == ActivityWindowType.ActivityFullWindowNoTitle ||
			   t == ActivityWindowType.ActivityFullDisplay ||
			   t == ActivityWindowType.ActivityFullDisplayNoTitle ||
               t == ActivityWindowType.OverlayBlockingFullDisplay;
	}

	public final boolean isOverlay()
	{
		return sceneType != null && isOverlayType(sceneType);
	}

	/**
	 * True for every non-overlay type that is set, dialog types included, not only the full-window
	 * ones.
	 */
	public final boolean isActivity()
	{
		return sceneType != null && !isOverlayType(sceneType);
	}

	// a map view needs an activity, so a scene with a map can't be shown as an overlay
	public final boolean supportsOverlay()
	{
		return !hasElementOfType(ElementType.MAP);
	}

	/**
	 * Needs a parent layout first; View.isShown then also requires that the layout and all its
	 * ancestors are visible.
	 */
	public final boolean isVisible()
	{
		return hasParentLayout() && parentLayout.isShown();
	}

	public final void setPassive()
	{
		passive = true;
	}

	public final boolean isPassive()
	{
		return passive;
	}

	// the priority of the tasks the scene runs, as getTaskPriority gives it
	public final void setPriority(int priority)
	{
		// Stored minus one so that getTaskPriority adds it back: setPriority(3) stores 2 and
		// reports 3, while setPriority(0) stores -1, the unset marker, so getTaskPriority then
		// reports 6.
		setPriorityIndex(priority - 1);
	}

	/**
	 * Both static checks compare by identity, so a scene whose type is null also counts as not an
	 * overlay here.
	 */
	public final boolean isNotOverlay()
	{
		return !isOverlayType(sceneType) && !isActivityFullType(sceneType);
	}

	public static String[] getOverlayTypeNames(Resources r)
	{
		return ResourceUtil.getStrings(r, OVERLAY_IDS);
	}

	/**
	 * Writes fixed ids into dialogIds at the ordinals of DialogBlurBehind and
	 * OverlayBlockingFullDisplay, then resolves the whole shared table to strings.
	 */
	public static String[] getDialogTypeNames(Resources r)
	{
		dialogIds[ActivityWindowType.DialogBlurBehind.ordinal()] = 305;
		dialogIds[ActivityWindowType.OverlayBlockingFullDisplay.ordinal()] = 123;

		return ResourceUtil.getStrings(r, dialogIds);
	}

	public static String[] getFullscreenTypeNames(Resources r)
	{
		return ResourceUtil.getStrings(r, FULLSCREEN_IDS);
	}
	
	/**
	 * Any value other than Land maps to Land.
	 */
	public static Orientation otherOrientation(Orientation o)
	{
		return o == Orientation.Land ? Orientation.Port : Orientation.Land;
	}

	/**
	 * Produces the comma-separated order that applySizeFromString parses: formatSize(300, 500,
	 * 500, 300) gives "300,500,500,300", portrait width and height first, then landscape.
	 */
	public static String formatSize(int portWidth, int portHeight, int landWidth, int landHeight)
	{
		return portWidth + "," + portHeight + "," + landWidth + "," + landHeight;
	}

	/**
	 * Leaves both sizes unset at -1 and the element list empty; name and data come from the Entity
	 * base.
	 */
	public Scene() { construct(); }

	/**
	 * Sizes are shown through the scaled getters, so an unset size prints as -1 at scale 1. The
	 * header is always written first, so the length checks below always pass and each section
	 * starts on its own line.
	 */
	public final String describe(Resources res)
	{
		StringBuilder desc = new StringBuilder();

        desc.append("Scene: ").append(getName()).append('\n');

        desc.append("\tP:").append(getWidthForOrientation(Orientation.Port)).append('x').append(getHeightForOrientation(Orientation.Port))
			.append("\tL:").append(getWidthForOrientation(Orientation.Land)).append('x').append(getHeightForOrientation(Orientation.Land)).append(' ');

		if (hasProps())
        {
            if (desc.length() != 0) desc.append("\n");
            desc.append(props.describe(res));
        }

		for (Object element: elements)
        {
			SceneElementBase e = (SceneElementBase) element;
            if (desc.length() != 0) desc.append("\n");
            desc.append("Element: " + e.describe(res));
        }

		return desc.toString();
	}

	/**
	 * Every constructor runs this before anything else, because loading writes into the size
	 * arrays made here. The -1 fill is what hasValidSize treats as "no size".
	 */
	private void construct()
	{
		elements = new ArrayList();
		widthPerOrientation = new int[Orientation.values().length];
		heightPerOrientation = new int[Orientation.values().length];
		Arrays.fill(widthPerOrientation, -1);
		Arrays.fill(heightPerOrientation, -1);
		gridSize = 25;
		props = null; // on-demand
	}
		
	/**
	 * Expects a PackedData tagged with getTypeName(), as toStorable writes it; the Entity part is
	 * read before the scene's own keys.
	 */
	public Scene(PackedData data)
	{
		construct();

		data.expectTag(getTypeName());

		super.load(data);

		// The loop index chooses both the key suffix from PORT_LAND_NAMES and the array slot,
		// which are the same slots the getters reach by Orientation ordinal. Values are copied
		// raw, with no scale applied.
		for (int o=0; o<2; o++)
		{
			widthPerOrientation[o]  = data.getInt("width" + PORT_LAND_NAMES[o], -1);
			heightPerOrientation[o] = data.getInt("height"+ PORT_LAND_NAMES[o], -1);
		}	
		gridSize = data.getInt("gridSize", 25);

		if (data.has("props"))
			props = new PropertiesElement(data.getPacked("props"));

        // A stored "backColour" is moved into the properties element, which is created if needed.
        // toStorable never writes this key back and saves props instead.
        if (data.has("backColour"))
        {
            ensureProps();
            props.setColor(data.getInt("backColour", 872415231));
        }

        if (props != null)
            props.setScene(this);

		// add elements
		for (int elementNum=0; true; elementNum++)
		{
			String elementName = PackedData.indexedKey("elements", elementNum);

			if (!data.has(elementName))
				break;

			SceneElementBase element = 
				SceneElementBase.fromPacked(data.getPacked(elementName));
			addElement(element);
		}
	}

	/**
	 * Sizes are written raw and unscaled, and the scale itself isn't saved, so a reload starts at
	 * scale 1.0 with the same stored dimensions.
	 */
	@Override
	public final PackedData toStorable(int flags)
	{
		PackedData p = new PackedData(getTypeName(), getVersion());

		super.save(p, flags);

		for (int o=0; o<2; o++)
		{
			p.putInt("width" +PORT_LAND_NAMES[o], widthPerOrientation[o]);
			p.putInt("height"+PORT_LAND_NAMES[o], heightPerOrientation[o]);
		}

		// Paired with the default of 25 in the loading constructor, so leaving this key out
		// restores the same grid.
		if (gridSize != 25)
			p.putInt("gridSize", gridSize);

		p.putList("elements", elements, flags);

		if (hasProps())
			p.putPacked("props", props.toStorable(flags));
		
		return p;
	}
	
	/**
	 * Turns the unset marker into 6 and otherwise undoes the minus one from setPriority.
	 */
	final int getTaskPriority()
	{
		return priorityIndex == -1 ? 6 : priorityIndex+1;
	}

	private boolean hasProps()
	{
		return props != null;
	}

	private static boolean isPositive(int x)
	{
		return x > 0;
	}

	/**
	 * Casting truncates toward zero, so a round trip can lose a pixel: at scale 1.5,
	 * scaleDown(100) stores 66 and scaleUp(66) gives 99. An unset -1 scales to -1 at 1.5 and to 0
	 * at 0.5, and neither counts as positive.
	 */
	private int scaleUp(int s)
	{
		return (int)(scale * (float)s);
	}

	/**
	 * Divides by scale, so a scale of 0 would turn every stored size into an overflow value; the
	 * code takes scale as non-zero.
	 */
	private int scaleDown(int s)
	{
		return (int)((float)s / scale);
	}
	
	/**
	 * Stops at the first match; an empty scene gives false.
	 */
	public final boolean hasElementOfType(ElementType t)
	{
		boolean hasType = false;
		
		for (Object element: elements)
			if (((SceneElementBase)element).getType() == t)
			{
				hasType = true;
				break;
			}
				
		return hasType;
	}

	/**
	 * Returns a new list in depth order, empty when nothing matches, so callers can change it
	 * without touching the scene.
	 */
	public final List getElementsOfType(ElementType t)
	{
		List matches = new ArrayList();
		
		for (Object element: elements)
			if (((SceneElementBase)element).getType() == t)
				matches.add(element);
				
		return matches;
	}
	
	// detect events
	
	public static String findElementName(ArrayList params)
	{
		for (Object ntvo: params)
			if (((NameValuePair)ntvo).key.equals("%element_name"))
				return ((NameValuePair)ntvo).value;
				
		TaskerLog.logError("Scene", "no element name in event params");

		return null;
	}

	// built-in code entry scene
	static TaskAction[] handleCodeEntryEvent(Scene scene, EventType eventType, ArrayList params)
	{
		if (eventType == EventType.Click)
		{
			String name = findElementName(params);

			if (name != null)
			{
				// A correct code gives a single action with code 49 and the scene's name, and
				// records "accept" as the hide reason; a wrong code clears the entry and returns
				// null, so nothing runs.
				if (name.equals("AcceptButton"))
				{
					TextElement codeText = (TextElement) scene.getElementByName("CodeText");
					String expected = scene.getVariable("%bpar");

					if (codeText.getText().equals(expected))
					{
						TaskAction[] actions = { new TaskAction(49) };
						actions[0].setStringArg(0, scene.getName());
						scene.putVariable("%hide_reason", "accept");
						return actions;
					}

					// Both the element's stored content and its live TextView are cleared, so the
					// next digits start from empty in each.
					codeText.setContent("");
					TextView view = codeText.getTextView();
					view.setText("");
					Drawable background = view.getBackground();
					// flash the display, then restore the original background
					view.setBackgroundColor(Color.BLACK);
					// The black background is undone after 100 ms by BackgroundRestorer, which
					// gets the background drawable captured before the flash.
					view.postDelayed(new BackgroundRestorer(scene, view, background), 100L);
					return null;
				}

				if (name.equals("CancelButton"))
				{
					scene.putVariable("%hide_reason", "cancel");
					TaskAction first = new TaskAction(25);
					first.setIntArg(0, 0);
					TaskAction second = new TaskAction(49);
					second.setStringArg(0, scene.getName());
					return new TaskAction[] { first, second };
				}

				// The digit is everything after the five-character "Digit" prefix: a click on
				// "Digit7" appends "7". It goes into both the element's text model and its
				// TextView so the two stay in step.
				if (name.startsWith("Digit"))
				{
					TextElement codeText = (TextElement) scene.getElementByName("CodeText");
					String digit = name.substring(5);
					codeText.applyTextMode(digit, TextUpdateMode.Append);
					codeText.getTextView().setInputType(524417);
					codeText.getTextView().append(digit);
				}
			}
		}

		return null;
	}

	// built-in menu scene
	static TaskAction[] handleMenuEvent(Scene scene, EventType eventType, ArrayList params, TaskAction[] actions)
	{
		TaskAction[] result = null;

		String name = findElementName(params);

		if (name != null && name.equals("Menu") && eventType == EventType.ItemClick)
		{
			// The result has room for one extra action with code 48 and the scene's name. With
			// actions [A, B] the loop below leaves insertAt at 2, giving [A, B, 48]; with a lone
			// 551 action the result is [48, 551].
			result = new TaskAction[actions.length + 1];

			int insertAt;

			// a lone 551 action goes after the added action
			if (actions.length == 1 && actions[0].getCode() == 551)
			{
				for (int a = 0; a < actions.length; a++)
					result[a + 1] = actions[a];
				insertAt = 0;
			}
			else
			{
				for (insertAt = 0; insertAt < actions.length; insertAt++)
					result[insertAt] = actions[insertAt];
			}

			result[insertAt] = new TaskAction(48);
			result[insertAt].setStringArg(0, scene.getName());

			// The menu selection is cleared after each handled item click, so the next click
			// starts from no selection.
			ListElement2 menu = (ListElement2) scene.getElementByName("Menu");

			if (menu == null)
				TaskerLog.logError("Scene", "handleEvent: no list element");
			else
				menu.deselectAll();
		}

		return result;
	}

	// built-in text entry scene
	static TaskAction[] handleTextEntryEvent(Scene scene, EventType eventType, ArrayList params)
	{
		TaskAction[] actions = null;

		if (eventType == EventType.Click)
		{
			String name = findElementName(params);

			if (name != null)
			{
				if (name.equals("Accept"))
				{
					scene.putVariable("%hide_reason", "accept");
					scene.putVariable("%value", ((EditTextElement) scene.getElementByName("TextEdit1")).getText());
					actions = scene.createEventParams(48);
				}
				else if (name.equals("Cancel"))
				{
					scene.putVariable("%hide_reason", "cancel");
					actions = scene.createEventParams(48);
				}
			}
		}

		return actions;
	}

	// built-in scene with three buttons
	static TaskAction[] handleButtonEvent(Scene scene, EventType eventType, ArrayList params)
	{
		if (eventType == EventType.Click)
		{
			String name = findElementName(params);

			if (name != null)
			{
				for (int b = 0; b < 3; b++)
				{
					ButtonElement button = (ButtonElement) scene.getElementByName("Button" + String.valueOf(b + 1));

					if (button.getName().equals(name))
					{
						TaskAction[] actions = new TaskAction[2];
						actions[0] = new TaskAction(48);
						actions[0].setStringArg(0, scene.getName());
						actions[1] = new TaskAction(130);
						actions[1].setStringArg(0, button.getText());
						actions[1].setBoolArg(5, true);
						actions[1].setIntArg(1, 10);
						return actions;
					}
				}
			}
		}

		return null;
	}

	// built-in scene with a single text element
	static TaskAction[] handleTextClickEvent(Scene scene, EventType eventType, ArrayList params)
	{
		TaskAction[] actions = null;

		if (eventType == EventType.Click)
		{
			String name = findElementName(params);

			if (name != null && name.equals("Text1"))
				actions = scene.createEventParams(48);
		}

		return actions;
	}

	// built-in password entry scene, optionally asking for confirmation
	static TaskAction[] handlePasswordEntryEvent(Scene scene, EventType eventType, ArrayList params)
	{
		TaskAction[] actions = null;

		if (eventType == EventType.Click)
		{
			String name = findElementName(params);

			if (name != null && name.equals("Accept"))
			{
				EditTextElement edit = (EditTextElement) scene.getElementByName("TextEdit1");
				String entered = edit.getText();
				boolean confirm = scene.hasVariable("%bpar");

				// First Accept in confirm mode: the entry is kept in %value and the field cleared,
				// and code 548 shows the reenter prompt.
				if (confirm && !scene.hasVariable("%value"))
				{
					edit.getEditText().setText("");
					scene.putVariable("%value", entered);
					actions = new TaskAction[] { new TaskAction(548) };
					actions[0].setStringArg(0, ResourceUtil.getString(1939, "Please reenter to confirm."));
					actions[0].setBoolArg(1, false);
				}
				else if (confirm && !entered.equals(scene.getVariable("%value")))
				{
					scene.removeVariable("%value");
					edit.getEditText().setText("");
					actions = new TaskAction[] { new TaskAction(548) };
					actions[0].setStringArg(0, ResourceUtil.getString(365, "Passwords don't match."));
					actions[0].setBoolArg(1, false);
				}
				else
				{
					// Reached without confirm mode, or when the second entry matches the first;
					// %value is overwritten with the same text in the second case.
					scene.putVariable("%value", entered);
					scene.putVariable("%hide_reason", "accept");
					actions = scene.createEventParams(48);
				}
			}
			else if (name != null && name.equals("Cancel"))
			{
				scene.putVariable("%hide_reason", "cancel");
				actions = scene.createEventParams(48);
			}
		}

		return actions;
	}
	
    /**
     * Always a one-element array: the action with the given code gets the scene's name as string
     * argument 0 and its flag cleared.
     */
    final TaskAction[] createEventParams(int code)
    {
        TaskAction[] p = new TaskAction[1];

        int ai = 0;

        p[ai] = new TaskAction(code);
        p[ai].setStringArg(0, getName());
        p[ai].setFlag(false);

        return p;
    }

    public final void requestOrientationChange()
    {
        applyElementSize(orientation);
    }

	/**
	 * Flips only the field; unlike setOrientation, the elements are not told of the change.
	 */
	public final void toggleOrientation()
	{
		orientation = otherOrientation(orientation);
	}
	
	public final ScreenOrientation getDisplayOrientation()
	{
		return hasProps() ? props.getDisplayOrientation() : PropertiesElement.getDefaultDisplayOrientation();
	}

	/**
	 * The four forced display orientations win over the device; any other setting follows the
	 * rotation passed in, through setOrientationFromRotation.
	 */
	public final void setOrientationDesired(int currentDisplayOrientation)
	{
        ScreenOrientation desiredOrientation = getDisplayOrientation();
		
		// always use orientation if forced
		switch (desiredOrientation)
		{			
		case Portrait:
		case ReversePortrait:
			setOrientation(Orientation.Port);
			break;

		case Landscape:
		case ReverseLandscape:
			setOrientation(Orientation.Land);
			break;

		default:
			setOrientationFromRotation(currentDisplayOrientation);
		}

        TaskerLog.logInfo("Scene", getName() + ": setOrientationDesired: want: " + desiredOrientation + " current display: " + currentDisplayOrientation + " setto: " + orientation);
	}

	public final Orientation getOrientation() { return orientation; }
	
	/**
	 * Uses the scaled sizes, so an unset -1, or a size that scaling brings down to 0, both count
	 * as invalid.
	 */
	final boolean hasValidSize(Orientation o)
	{
		return isPositive(getWidthForOrientation(o)) && isPositive(getHeightForOrientation(o));
	}

	public final int getWidth() { return getWidthForOrientation(orientation); }
	public final int getHeight() { return getHeightForOrientation(orientation); }

	public final int getWidthForOrientation(Orientation o)
	{
		return scaleUp(widthPerOrientation[o.ordinal()]);
	}

	public final int getHeightForOrientation(Orientation o)
	{
		return scaleUp(heightPerOrientation[o.ordinal()]);
	}

	/**
	 * Returns the raw stored value, not the scaled one: at scale 2 with 200 stored this gives 200,
	 * while getWidth gives 400.
	 */
	public final int getWidthForCurrentOrientation()
	{
		return widthPerOrientation[orientation.ordinal()];
	}

	public final int getHeightForCurrentOrientation()
	{
		return heightPerOrientation[orientation.ordinal()];
	}

	public final void setWidth(int w)  { setWidthForOrientation(orientation, w); }
	public final void setHeight(int h) { setHeightForOrientation(orientation, h); }
		
	final public void setWidthForOrientation(Orientation o, int w)
	{
		widthPerOrientation[o.ordinal()] = scaleDown(w);
	}

	final public void setHeightForOrientation(Orientation o, int h)
	{
		heightPerOrientation[o.ordinal()] = scaleDown(h);
	}

	/**
	 * Each element is clamped to the scaled size of the current orientation.
	 */
	public final void updateElementsSize()
	{
		for (Object element: elements)
			((SceneElementBase)element).fitInsideScene(getWidth(), getHeight());
	}
	
	public final double getScale() { return scale; }
	public final double setScale(double s) { return setScaleAndApply(s, true); }

	/**
	 * The scale is stored before the elements are updated and the previous value is returned, so
	 * callers can restore it as applySizeFromString does. physical chooses applyScale over
	 * setScale on each element.
	 */
	final public double setScaleAndApply(double s, boolean physical)
	{
		double oldScale = getScale();
		
    	TaskerLog.logInfo("Scene", "set scale: " + s);
		
		this.scale = s;
		
		for (Object element: elements)
		{
			SceneElementBase e = (SceneElementBase)element;
			if (physical)
				e.applyScale(scale);
			else
				e.setScale(scale);
		}
		
		return oldScale;
	}
	
    /**
     * Sets every element interactive, then passes true to setInputBlocked for the parent layout
     * when one exists.
     */
    public final void clearElementFocus()
    {
        for (Object element: elements)
            ((SceneElementBase)element).setInteractive(true);

        if (parentLayout != null)
            SceneElementBase.setInputBlocked(parentLayout, true);
    }
    
	// layout
	
	public final boolean hasCurrentSize()
	{
		return hasValidSize(orientation);
	}

	/**
	 * All sizes here are scaled. Without a valid size for the current orientation only an error is
	 * logged; otherwise the scene may be resized and every element is then refitted.
	 */
	public final void fitToContainer(int containingWidth, int containingHeight, boolean reorient)
	{
		int originalWidth = getWidth();
		int originalHeight = getHeight();
		
		TaskerLog.logInfo("Scene", "fitToContainer: " + containingWidth + "x" + containingHeight + " expand: " + reorient + ", currently ori " + PORT_LAND_NAMES[orientation.ordinal()] + " dim " + getWidth() + "x" + getHeight());
		
		float aspectRatio;

		if (hasCurrentSize())
		{
			// The scene is resized only when it overflows the container in either direction, or
			// when reorient asks for it. Otherwise getWidth still equals originalWidth, and the
			// element pass below scales by a ratio of 1.
			if ((originalWidth > containingWidth || originalHeight > containingHeight) || reorient)
			{
	            // Wider than tall: the width fills the container and the height keeps the aspect.
	            // For 800x400 in 600x1000, the aspect is 0.5, giving 600x300.
	            if (originalWidth > originalHeight)
	            {
	                aspectRatio = (float)originalHeight / (float)originalWidth;
	                setWidth(containingWidth);
	                setHeight((int)((float)containingWidth * aspectRatio));
	            
	                TaskerLog.logInfo("Scene", "width > height, aspect: " + aspectRatio + " new width " + getWidth() + " new height " + getHeight());

	                // With reorient, a result still too tall is refit by height: 600x300 in a
	                // container 200 high becomes 200 high and 400 wide.
	                if (reorient && getHeight() > containingHeight)
	                {
	                    TaskerLog.logInfo("Scene", "height too big");
	                    setHeight(containingHeight);
	                    setWidth((int)((float)containingHeight / aspectRatio));
	                    TaskerLog.logInfo("Scene", "adjusted: geom" + getWidth() + "x" + getHeight());
	                }
	            }
	            else
	            {
	                // Scenes whose names ColorUtil.isBuiltInName accepts take the container height
	                // and keep their width. Any other tall scene keeps its aspect: 400x800 in
	                // 1000x600 becomes 300x600.
	                if (ColorUtil.isBuiltInName(getName()))
	                    setHeight(containingHeight);
	                else
	                {
	                    aspectRatio = (float)originalWidth / (float)originalHeight;
	                    setHeight(containingHeight);
	                    setWidth((int)((float)containingHeight * aspectRatio));
	                
	                    TaskerLog.logInfo("Scene", "height >= width, aspect: " + aspectRatio + " new dim " + getWidth() + "x" + getHeight());
	    
	                    if (reorient && getWidth() > containingWidth)
	                    {
	                        TaskerLog.logInfo("Scene", "width too big");
	                        setWidth(containingWidth);
	                        setHeight((int)((float)containingWidth / aspectRatio));
	                    }
	                }
	            }
			}

            // hasCurrentSize made originalWidth and originalHeight positive, so these divisions
            // are defined.
            for (Object element: elements)
            {
                SceneElementBase e = (SceneElementBase) element;

                if (e.isValidOrientation())
                {
                    e.scaleBounds(
                        (double) getWidth() / originalWidth,
                        (double) getHeight() / originalHeight);

                    // An element whose far edge stops one pixel short of the container edge (x 0,
                    // width 599 in a 600-wide container) is widened by one. The test uses the
                    // container's size, not the scene's.
                    if (e.getX() + e.getWidth() == containingWidth - 1)
                        e.setWidth(e.getWidth() + 1);
                    if (e.getY() + e.getHeight() == containingHeight - 1)
                        e.setHeight(e.getHeight() + 1);
                }
                else if (e.hasFullGeometry(otherOrientation(orientation)))
                    e.copyGeometry(otherOrientation(orientation), orientation);
                else
                {
                    // An element with no geometry for either orientation gets a quarter of the
                    // scene size, centred; one that has full geometry only for the other
                    // orientation copies it over.
                    e.setLayoutWidth(orientation, getWidth() / 4);
                    e.setLayoutHeight(orientation, getHeight() / 4);
                    e.centreIn(getWidth(), getHeight());
                }

                e.fitInsideScene(getWidth(), getHeight());

                if (e.getWidth() <= 0)
                    e.setWidth(1);

                if (e.getHeight() <= 0)
                    e.setHeight(1);
            }
		}
		else
			TaskerLog.logError("Scene", "fitToContainer: no dimensions");

		TaskerLog.logInfo("Scene", "fitToContaine r: new dim: " + getWidth() + "x" + getHeight());
	}


	// event params

	public final void clearEventParams()
	{
		elementListener = null;
		
		if (hasProps())
			props.attachListeners(null, null);
	}
	
	/**
	 * Each sorted name has "::dvd::" and its element type's text appended. getElementByName
	 * returns the first element with a name, so duplicate names all get the first one's type.
	 */
	public final ArrayList getElementNamesWithValues()
	{
		ArrayList<String> names = getElementNames(-1);
		
		for (int n=0; n<names.size(); n++)
		{
			String name = names.get(n);

			SceneElementBase element = getElementByName(name);
			
			names.set(n, name + "::dvd::" + element.getType().toString());
		}
		
		return names;
	}
	
	/**
	 * A taskCode of -1 lists every element; any other code lists only elements whose type's event
	 * indices include it. The result is sorted by FileUtil.sortStrings, not kept in depth order.
	 */
	public final ArrayList getElementNames(int taskCode) 
	{
		ArrayList<String> names = new ArrayList<String>();
			
		for (Object element: elements)
		{
			SceneElementBase e = (SceneElementBase) element;
			
			if (taskCode == -1)
				names.add(e.getName());
			else
			{					
				int taskCodes[] = SceneElementBase.getEventIndices(e.getType());
			
				for (int code: taskCodes)
					if (code == taskCode)
					{
						names.add(e.getName());
						break;
					}
			}
		}
		
		FileUtil.sortStrings(names);
		
		return names;
	}
	
	public final boolean hasElement(String name)
	{
		return getElementByName(name) != null;
	}

	public final SceneElementBase getElementByName(String name)
	{
		int elementIndex = indexOfElement(name);

		return elementIndex == -1 ? null : (SceneElementBase) elements.get(elementIndex);
	}
	
	/**
	 * Exact, case-sensitive match in depth order; the first match wins, and -1 means no element
	 * has the name.
	 */
	public final int indexOfElement(String name)
	{		
		int elementIndex;
		
		for (elementIndex=0; elementIndex<elements.size(); elementIndex++)
			if (((SceneElementBase)elements.get(elementIndex)).getName().equals(name))
				break;
		
		if (elementIndex == elements.size())
			elementIndex = -1;
		
		return elementIndex;
	}

	/**
	 * Starts from the device default theme, which is kept when the type is null, for the no-title
	 * full types, for the overlay types, and, after an error is logged, for any other type.
	 * Dialogs use ThemeUtil's dialog theme; full-window and full-display types with a title use
	 * the properties theme or its default.
	 */
	public final int getThemeId(Context con)
	{
		ActivityWindowType type = sceneType;

        int id = android.R.style.Theme_DeviceDefault;

		if (type != null)
		{
			switch (type)
			{
			case Dialog:
			case DialogBlurBehind:
			case DialogDimBehind:
	            id = ThemeUtil.getDialogTheme(con);
	            break;

			case ActivityFullWindow:
			case ActivityFullDisplay:
				id = PropertiesElement.getThemeRes(hasProps() ? props.getTheme() : PropertiesElement.getDefaultTheme());
				break;

			case ActivityFullWindowNoTitle:
			case ActivityFullDisplayNoTitle:
	        case Overlay:
			case OverlayBlocking:
	        case OverlayBlockingFullDisplay:
	            break;

	        default:
				TaskerLog.logError("Scene", getName() + ": getThemeID: unknown type: " + type);
				break;
			}
		}

		return id;
	}

    public final void updateDisplays(Context con, ProfileDataSource pds, int flags)
    {
        for (Object element: elements)
        {
            SceneElementBase e = (SceneElementBase) element;
            getBundle();
            e.updateDisplay(con, pds, flags);
        }
    }

    public final void createDisplays(Context con, int flags)
    {
        TaskerLog.logInfo("Scene", "create element displays, flags: " + flags);

        // Flag bit 2 picks the base theme whatever the scene type is; otherwise the theme follows
        // getThemeId.
        int themeId = (flags & 2) > 0 ?
                ThemeUtil.getBaseTheme(con) :
                getThemeId(con);

        for (Object element: elements)
        {
            SceneElementBase e = (SceneElementBase)element;
            e.applyTheme(con, themeId, flags);
        }
    }

    /**
     * Needs parentLayout set. The layout is centred in a FrameLayout parent at the current scaled
     * size, with matching minimums so it doesn't shrink below that size.
     */
    public final void layoutParentCentered()
    {
    	FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(getWidth(), getHeight());
		params.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
		parentLayout.setLayoutParams(params);
		parentLayout.setMinimumHeight(getHeight());
		parentLayout.setMinimumWidth(getWidth());
    }	
	
    /**
     * The field is assigned before layoutParentCentered runs because that method reads it; any
     * previous layout is simply replaced, with its views left in it.
     */
    public final MyRelativeLayout createParentLayout(Context con)
	{
		MyRelativeLayout parent = new MyRelativeLayout(con);
		
		parentLayout = parent;
		
		layoutParentCentered();

		return parent;
	}
	
	/**
	 * Matches with StringMatcher patterns rather than plain equality, and returns null, not an
	 * empty list, when nothing matches. The list is created on the first hit.
	 */
	public final List findElementsNamed(String name)
	{
		List matches = null;
		
		for (int en=0; en<elements.size(); en++)
		{
			SceneElementBase e = (SceneElementBase) elements.get(en);
			
			if (StringMatcher.matches(name, e.getName()))
			{
				if (matches == null) matches = new LinkedList();
				matches.add(e);
			}
		}
		
		return matches;
	}
	
    public final void remapTasks(Map idMap)
	{
		for (Object element: elements)
		{
			SceneElementBase e = (SceneElementBase) element;
			e.remapTaskIds(idMap);
		}
		
		if (hasProps())
			props.remapTaskIds(idMap);
	}
	
	public final void cloneTasksFrom(DataStore source)
	{
		for (Object element: elements)
			((SceneElementBase) element).cloneTasks(source);
		
		if (hasProps())
			props.cloneTasks(source);
	}

	public final void initMaps(MapActivityOp host, Bundle bundle)
	{
		for (Object element: getElementsOfType(ElementType.MAP))
			((MapElement) element).doMapOp(host, bundle);
	}
	
	// user access
	
    public final void fitScreenSize(int maximumWidth, int maximumHeight)
	{
		if (!hasCurrentSize())
		{		
    		if (hasValidSize(otherOrientation(orientation)))
    		{
				Orientation oppositeOrientation = otherOrientation(orientation);
				Orientation currentOrientation = orientation;
            	// The scaled get followed by the scaled set keeps the raw stored value, apart from
            	// truncation.
            	setWidthForOrientation( currentOrientation, getWidthForOrientation(oppositeOrientation));
            	setHeightForOrientation(currentOrientation, getHeightForOrientation(oppositeOrientation));
    			
    			if (getWidth() > maximumWidth)
    				setWidth(maximumWidth);
    			if (getHeight() > maximumHeight)
    				setHeight(maximumHeight);
    		}
    		else
    		{
    			setWidth( (int)((float)maximumWidth    * 0.65f));         			
    			setHeight((int)((float)maximumHeight   * 0.65f));        		
    		}
		}
	}
	
    public final void removeInvalidElements(boolean checkVisibility)
	{
		// Walks backwards so that removing index i doesn't shift the elements still to be checked.
		// Each temporary element is detached from the scene as it is removed.
		for (int i=elements.size()-1; i>=0; i--)
		{
			SceneElementBase e = (SceneElementBase)elements.get(i);
			
			if (e.isTemporary())
				((SceneElementBase)elements.remove(i)).detachScene();
		}
	}
	
	public final void setSceneListener(SceneListener sceneListener)
	{
		this.listener = sceneListener;
	}
	
	// elements

	public final void rebuildLayout(Context con)
	{
		// Does nothing until a parent layout exists. createParentLayout replaces the field, so the
		// old layout is held here to move its children across.
		MyRelativeLayout oldRL = (MyRelativeLayout)parentLayout;
		
		if (oldRL != null)
		{
			MyRelativeLayout layout = createParentLayout(con);
			// Moving from the last child down and inserting each at 0 keeps the order: [a, b, c]
			// becomes [c], then [b, c], then [a, b, c].
			for (int v = oldRL.getChildCount()-1; v>=0; v--)
			{
				View view = oldRL.getChildAt(v);
				oldRL.removeViewAt(v);
				layout.addView(view, 0);				
			}		
			// The old layout's params replace the centred ones that createParentLayout just set.
			layout.setLayoutParams(oldRL.getLayoutParams());
		}		
	}
	
	public final void setAlpha(int taskCode)
	{
		for (Object element: elements)
			((SceneElementBase)element).clearTaskId(taskCode);
		
		if (hasProps())
			props.clearTaskId(taskCode);
	}

    /**
     * Counting starts at 1 and goes up past every taken name: with Text1 and Text2 present, stem
     * "Text" gives Text3.
     */
    public final String uniqueElementName(String stem)
    {
        int count = 1;

        String candidate = stem + count++;

        while (hasElement(candidate))
            candidate = stem + count++;

        return candidate;
    }

    /**
     * Returns an empty array, not null, when there is no properties element.
     */
    public final String[] getButtonNames(Context con)
    {
        return hasProps() ? props.getFilterValues(con, getBundle()) : new String[] {};
    }

	public final void setElementText(String name, String value)
	{
        // The name must belong to a text element or not exist at all; an unknown name is ignored.
        TextElement te = (TextElement) getElementByName(name);

        if (te != null)
            te.setContent(value);
	}

	/**
	 * The name and value go to every element and the properties element, and each decides for
	 * itself whether it is concerned.
	 */
	public final void setElementValue(String name, String value)
	{
		for (Object element: elements)
			((SceneElementBase)element).onTextChanged(name, value);

		if (hasProps())
			props.onTextChanged(name, value);
	}

	public final SceneElementBase getFocusedElement()
	{
		SceneElementBase eFound = null;

		for (Object element: elements)
		{
			SceneElementBase e = (SceneElementBase)element;

			View view = e.getContentView();

			if (view != null && view.hasFocus())
			{
				eFound = e;
				break;
			}
		}

		return eFound;
	}

	/**
	 * The name must belong to an existing element, since its type is read straight away. Only
	 * text-edit elements are read, from their live EditText.
	 */
	public final void copyElementValue(String name)
	{
		SceneElementBase e = getElementByName(name);
		
		String val = null;
		
		switch (e.getType())
		{
		case TEXTEDIT:
		{
			EditTextElement ette = (EditTextElement) e;
			val = ette.getEditText().getText().toString();
		}
			break;
		default:
			TaskerLog.logError("Scene", "SEDVAV: " + name + ": bad element type " + e.getType().toString());
		}
		
		// Empty or missing text leaves an earlier %value in place.
		if (!TextUtils.isEmpty(val))
			putVariable("%value", val);
	}

	/**
	 * Every element is set, so exactly the elements with that name end up selected and all others
	 * are deselected.
	 */
	public final void selectElement(String name)
	{
		for (Object element: elements)
		{
			SceneElementBase e = (SceneElementBase)element;
			e.setSelected(e.getName().equals(name));
		}
	}
	
	public final void setOrientationFromRotation(int rotation)
	{
		// Only rotation value 2 gives landscape; every other value, including 1 and 3, gives
		// portrait.
		setOrientation(rotation == 2 ? Orientation.Land : Orientation.Port);
	}

	public final void setOrientation(Orientation o)
	{
		// This log runs before the assignment, so it shows the orientation being left.
		TaskerLog.logInfo("Scene", "ori -> " + PORT_LAND_NAMES[orientation.ordinal()]);
    	
		orientation = o;
		    	
    	// inform all elements of new orientation
		for (Object element: elements)			
			((SceneElementBase)element).setOrientation(o);
	}
	

	/**
	 * Gives the first element the full scene size for the orientation, but only when it is locked,
	 * as addBackgroundFromFile makes a new background at index 0.
	 */
	public final void applyElementSize(Orientation o)
	{
		if (firstElementIsVisible())
		{
			SceneElementBase element = (SceneElementBase)elements.get(0);
			element.setLayoutWidth(o, getWidthForOrientation(o));
			element.setLayoutHeight(o, getHeightForOrientation(o));
		}
	}
	
	/**
	 * Expects four comma-separated integers in formatSize order. Fewer fields throw
	 * ArrayIndexOutOfBoundsException and a non-number throws NumberFormatException. Returns
	 * whether any scaled size changed.
	 */
	public final boolean applySizeFromString(String sizeString)
	{
		boolean changed = false;
		
		String[] dimStrings = sizeString.split(",");
		
		int portWOld = getWidthForOrientation(Orientation.Port);
		int portHOld = getHeightForOrientation(Orientation.Port);
		int landWOld = getWidthForOrientation(Orientation.Land);
		int landHOld = getHeightForOrientation(Orientation.Land);

		int portW = Integer.parseInt(dimStrings[0]);
		int portH = Integer.parseInt(dimStrings[1]);
		int landW = Integer.parseInt(dimStrings[2]);
		int landH = Integer.parseInt(dimStrings[3]);
				
		// Scale is set to 1 so the setters store the given numbers as raw values, then the old
		// scale is restored; both calls also rescale the elements.
		double oldDisplayScale = setScaleAndApply(1.0d, true);
		
		// A non-positive field leaves that dimension as it was: "0,0,640,480" changes only
		// landscape.
		if (isPositive(portW))
			setWidthForOrientation( Orientation.Port, portW);
		if (isPositive(portH))
			setHeightForOrientation(Orientation.Port, portH);
		if (isPositive(landW))
			setWidthForOrientation( Orientation.Land, landW);
		if (isPositive(landH))
			setHeightForOrientation(Orientation.Land, landH);
		
		setScaleAndApply(oldDisplayScale, true);

		if (portWOld != getWidthForOrientation(Orientation.Port) || portHOld != getHeightForOrientation(Orientation.Port) ||
			landWOld != getWidthForOrientation(Orientation.Land) || landHOld != getHeightForOrientation(Orientation.Land) )
			changed = true;
		
		return changed;
	}

	/**
	 * After the sorting below, each width holds the longer side and each height the shorter one,
	 * so the two displays can be compared whatever their rotation.
	 */
	public final void adjustForDisplayChange(String label, float fromWidth, float fromHeight, float toWidth, float toHeight)
	{
		TaskerLog.logInfo("Scene", "abdm: " + label + " display from: " + fromWidth + "," + fromHeight + " to " + toWidth + "," + toHeight);

		// order each pair so that the larger dimension comes first
		if (!(fromWidth > fromHeight))
		{
			float swap = fromHeight;
			fromHeight = fromWidth;
			fromWidth = swap;
		}

		if (!(toWidth > toHeight))
		{
			float swap = toHeight;
			toHeight = toWidth;
			toWidth = swap;
		}

		// Nothing is scaled when either side is unchanged, or when one side grows while the other
		// shrinks.
		if (fromHeight != toHeight && fromWidth != toWidth)
		{
			float shortRatio = toHeight / fromHeight;
			float longRatio = toWidth / fromWidth;

			TaskerLog.logInfo("Scene", "apply: " + fromHeight + "," + fromWidth + " to " + toHeight + "," + toWidth + " xr " + shortRatio + " yr " + longRatio);

			// only when both dimensions grow or both shrink
			if (shortRatio > 1.0f && longRatio > 1.0f || shortRatio < 1.0f && longRatio < 1.0f)
			{
				// Keeps the smaller of the two ratios, so the result still fits the new display:
				// 1920x1080 to 2560x1200 gives 1.111 and 1.333, and 1.111 is used.
				if (Math.abs(shortRatio) > Math.abs(longRatio))
					shortRatio = longRatio;

				// Only orientations with a valid size are scaled, both the scene size and each
				// element's geometry for that orientation.
				for (Orientation o : Orientation.values())
				{
					if (hasValidSize(o))
					{
						setWidthForOrientation(o, (int)(getWidthForOrientation(o) * shortRatio));
						setHeightForOrientation(o, (int)(getHeightForOrientation(o) * shortRatio));

						for (Object element: elements)
							((SceneElementBase)element).scaleGeometry(o, shortRatio);
					}
				}
			}
		}
	}

	/**
	 * onDisplayed fires only when the flag goes from false to true; a second call with true does
	 * nothing more.
	 */
	public final void setFinished(boolean yes)
	{		
		boolean becomesVisible = !hasUnsavedChanges && yes;
		
		hasUnsavedChanges = yes;

		if (becomesVisible)
		{
			for (Object element: elements)
				((SceneElementBase)element).onDisplayed();				
		}
	}

	public final boolean hasUnsavedChanges()
	{
		return hasUnsavedChanges;
	}

	/**
	 * Appends on top of the stack; the setScene back-link is what lets the element reach the
	 * scene.
	 */
	public final void addElement(SceneElementBase element)
	{
		elements.add(element);
		element.setScene(this);
	}

	/**
	 * Puts the element at the bottom of the stack, under everything else.
	 */
	public final void insertElementFirst(SceneElementBase element)
	{
		elements.add(0, element);
		element.setScene(this);
	}

	public final void updateElements()
	{		
		for (Object element: elements)
			((SceneElementBase)element).updateGeometry();
	}

	/**
	 * True when the list is not empty and its bottom element is locked.
	 */
	public final boolean firstElementIsVisible()
	{
		return elements.size() > 0 && ((SceneElementBase)elements.get(0)).isLocked();
	}

	/**
	 * The index must lie within the list, because List.set throws otherwise; the old element is
	 * detached before it is replaced.
	 */
	public final void setElement(int elementIndex, SceneElementBase element)
	{
		if (elementIndex < elements.size())
			// delete existing element
			((SceneElementBase)elements.get(elementIndex)).detachScene();
		
		elements.set(elementIndex, element);
		element.setScene(this);
	}	

	/**
	 * Each map becomes a rectangle with the same name and geometry, filled with opaque white, at
	 * the same depth.
	 */
	public final void replaceMapsWithPlaceholders()
	{
		for (int i = 0; i < elements.size(); i++)
		{
			SceneElementBase e = (SceneElementBase)elements.get(i);

			if (e.getType() == ElementType.MAP)
			{
				RectElement placeholder = new RectElement();
				placeholder.setName(e.getName());
				placeholder.copyGeometryFrom(e);
				placeholder.getShapeModel().setFillColor("#FFFFFFFF");
				placeholder.getShapeModel().setThirdColor("#FFFFFFFF");
				elements.set(i, placeholder);
			}
		}
	}
	
	/**
	 * True for an empty scene; otherwise false as soon as one element has no display.
	 */
	public final boolean allElementsFinished()
    {
        boolean allDone = true;

        for (Object element: elements)
        {
            SceneElementBase e = (SceneElementBase) element;

            if (!e.hasDisplay())
            {
                allDone = false;
                break;
            }
        }

        return allDone;
    }

	public final boolean hasActiveElement()
	{
		boolean active = false;

		for (Object element: elements)
			if (((SceneElementBase)element).hasActiveEvents())
			{
				active = true;
				break;
			}

		return active;
	}
	
	public final void setParentLayout(ViewGroup layout)
	{
		parentLayout = layout;		
	}
	
	public final boolean hasParentLayout()
	{
		return parentLayout != null;
	}

	public final ViewGroup getParentLayout()
	{
		return parentLayout;
	}
	
	public final int getElementCount()
	{
		return elements.size();
	}
	
	public final SceneElementBase getElementAt(int elNum)
	{
		return (SceneElementBase)elements.get(elNum);
	}

    public final void deleteElement(String name)
    {
        int elementIndex = indexOfElement(name);
        if (elementIndex == -1)
            TaskerLog.logWarn("Scene", "deleteElement: unknown element " + name);
        else
            removeElementAt(elementIndex);
    }

	public final void removeElementAt(int eNum)
	{
		SceneElementBase removed = (SceneElementBase)elements.remove(eNum);
		removed.detachScene();
	}
	
	public final void attachElementToLayout(SceneElementBase e)
	{
		e.addTo(parentLayout);
	}
	
	public final void addElementDisplays()
	{
		for (Object element: elements)	
			attachElementToLayout((SceneElementBase)element);	
	}
	
	public final void detachElementFromLayout(SceneElementBase e)
	{
		if (parentLayout != null)
		{
			View view = e.getTopView();
			if (view == null)
                TaskerLog.logInfo("Scene", "removeElementDisplayFromParent: no display");
			else
				parentLayout.removeView(view);
		}
	}

	/**
	 * One callback object is shared by every element and the properties element, replacing any
	 * earlier one.
	 */
	public final void attachEventSource(SceneEventSource eventSource)
	{
		elementListener = new SceneEventCallback(this, eventSource);

		for (Object element: elements)	
			((SceneElementBase)element).setHandlers(elementListener);		

		if (hasProps())
			props.setHandlers(elementListener);
	}
	
	public final void setPriorityIndex(int index)
	{
		this.priorityIndex = index;
	}

	public final int getPriorityIndex()
	{
		return priorityIndex;
	}

    public final void setProps(PropertiesElement p)
    {
        props = p;
    }

    public final void setFinishedFlag(boolean fs)
    {
        this.fullscreen = fs;
    }

    public final boolean isFullscreen()
    {
        return fullscreen;
    }

	/**
	 * One overall deadline of 2000 ms covers all elements. Each waits for the time still left,
	 * polling every 100 ms, and once 100 ms or less remains the rest are skipped.
	 */
	public final void waitForDisplays(long waitDuration, long granularity)
	{
		long endTime = System.currentTimeMillis() + 2000L;
		
		for (Object element: elements)
		{
			long timeLeft = endTime-System.currentTimeMillis();
			
			if (timeLeft > 100L)
			{
				SceneElementBase e = (SceneElementBase)element;
				e.waitForDisplay(timeLeft, 100L);
			}
		}
	}
	
	/**
	 * Disables the layout's views and detaches each element's views; the layout itself stays
	 * referenced.
	 */
	public final void destroyDisplays()
	{
		if (parentLayout != null)
			MyActivity.setViewsEnabled(parentLayout, false);
		
		for (Object element: elements)	
			((SceneElementBase)element).detachViews();
		
		setSceneListener(null);
	}
	
	/**
	 * Empties the layout of all child views; redrawDisplays then adds each element back in depth
	 * order.
	 */
	public final void deleteDisplays()
	{
		if (parentLayout == null)
            TaskerLog.logInfo("Scene", "delete displays: no parent layout");
		else
		{
			TaskerLog.logInfo("Scene", "emptyParent");
			
			parentLayout.removeAllViews();			
		}
	}

	public final boolean dismissFocus(Context con)
    {
        boolean focusChanged = false;

        // Works only on the first call, since the flag below is never cleared here; every later
        // call returns false.
        if (!backgroundFocused)
        {
            SceneElementBase eFocused = null;

            for (Object element: elements)
            {
                SceneElementBase e = (SceneElementBase) element;
                if (e.isDetached())
                {
                    eFocused = e;
                    break;
                }
            }

            if (eFocused != null)
            {
                // The first element that reports isDetached gets setFocus(false, true); a text
                // edit also gets the soft keyboard shown after a 300 ms delay.
                eFocused.setFocus(false, true);

                if (eFocused.getType() == ElementType.TEXTEDIT)
                {
                    EditTextElement ete = (EditTextElement) eFocused;
                    FileUtil.showSoftKeyboard(con, ete.getEditText(), true, -1, 300L);
                }
            }

            backgroundFocused = true;
            focusChanged = true;
        }

        return focusChanged;
    }

	public final void redrawDisplays()
	{
		deleteDisplays();
		addElementDisplays();
	}	

	public final void notifyDisplaysYes(Context con)
	{
		for (Object element: elements)	
			 SceneElementBase.initStatics();
	}
	
	public final void updateEvents(boolean onOverlay, Set perTaskTimes, boolean onScreenOn, boolean counting)
	{
		for (Object element: elements)
			((SceneElementBase)element).applyVariables(onOverlay, perTaskTimes, false, counting);
		
		if (hasProps())
			props.applyVariables(onOverlay, perTaskTimes, false, counting);
	}

	/**
	 * Collects the task ids bound to element and properties events, not the event types. Element
	 * ids equal to -936 are left out unless includeAllEventTypes is set; properties ids are always
	 * kept.
	 */
	public final Set getEventTypes(boolean includeAllEventTypes)
	{
		Set eventTypes = new HashSet();

		for (Object element: elements)
		{
			SceneElementBase e = (SceneElementBase)element;
			for (EventType t: e.getEvents())
            {
                if (e.hasTaskFor(t))
                {
                    int value = e.getTaskId(t);

                    if (includeAllEventTypes || value != -936)
                        eventTypes.add(value);
                }
            }
		}

		if (hasProps())
			for (EventType t: props.getEvents())
				if (props.hasTaskFor(t))
                    eventTypes.add(props.getTaskId(t));

		return eventTypes;
	}
	
	public final void validateElements(PackageManager pm, ProfileDataSource pds)
	{
		for (Object element: elements)
		{
			SceneElementBase e = (SceneElementBase)element;
			getName();
			e.updateErrorState(pm, pds);
		}
		
		if (hasProps())
		{
			PropertiesElement p = props;
			getName();
			p.updateErrorState(pm, pds);
		}
	}
	
	public final String getProps(Context con)
	{
		return props.getTitle(con);
	}
	
	public final String getPropsText(Context con)
	{
		return props.getSubtitle(con);
	}

    /**
     * Builds a label key: ("Menu", null) gives "scene=Menu", and ("Menu", "Open") gives
     * "scene=Menu:Open".
     */
    public static String sceneName(String name, String extra)
    {
        String label = "scene=" + name;

        return !TextUtils.isEmpty(extra) ? label + ":" + extra : label;
    }

    /**
     * Needs props to exist; depthIndex is set to the delay minus one after the properties element
     * fires.
     */
    public final void setElementDelay(int delay, String item)
    {
        props.fireItemSelected(delay, item);
        depthIndex = delay - 1;
    }

    public final int getDepthIndex()
    {
        return depthIndex;
    }

    public final void setDepthIndex(int index)
    {
        depthIndex = index;
    }

    /**
     * Returns false when there is no properties element or no action for the index; otherwise it
     * runs that one action at the scene's task priority and returns true.
     */
    public final boolean runItemTask(Context con, int index, String label)
    {
        if (hasProps())
        {
            TaskAction action = props.getItemAction(index);

            if (action != null)
            {
                Bundle bundle;

                if (hasBundle())
                    bundle = getBundle();
                else
                    bundle = new Bundle();

                bundle.putString("%scene_name", getName());
                bundle.putString("%event_type", EventType.ItemSelected.toString());
                // The tap index is one-based in the variables: index 2 is stored as "3".
                bundle.putString("%tap_index", String.valueOf(index + 1));
                bundle.putString("%tap_label", label);

                // The bundle, whether it existed before or not, is registered under the scene
                // label without an extra part, and the run is labelled with the tapped item.
                BundleRegistry.put(sceneName(getName(), null), bundle);

                ExecuteService.runActionsWithOptions(con, new TaskAction[] { action }, getTaskPriority(), true,
                        BundleRegistry.keyFor(bundle), sceneName(getName(), label), bundle, getName());

                return true;
            }
        }

        return false;
    }

    /**
     * Every matching element is updated before the properties filter is checked, so element
     * updates happen even when props decides the result.
     */
    public final boolean onVariableChanged(Context con, String name, String value)
    {
        boolean changed = false;

        for (Object element: elements)
        {
            SceneElementBase e = (SceneElementBase) element;

            if (e.matchesText(name, value))
            {
                e.postUpdate(con, getBundle());
                changed = true;
            }
        }

        // A properties filter match makes the result true; otherwise it reports whether any
        // element matched.
        return hasProps() && props.matchesFilter(name, value, listener) ? true : changed;
    }

    @Override
    public final Set listEntities(PackageManager pm)
	{
		Set singles = new HashSet();
		
		for (Object element: elements)
			((SceneElementBase)element).collectReferences(pm, singles);			
		
		if (hasProps())			
            props.collectReferences(pm, singles);

		return singles;
	}
	
	public final void setFullscreenProps(int backgroundColour)
	{
		ensureProps();
		props.setColor(backgroundColour);
	}

	/**
	 * Returns null when neither the scene nor any of its parts matches the filter. When the
	 * scene's name or the user-scene kind is included, the node is made straight away.
	 */
	public final ListNode buildFeatureNodes(
			List entities,
			Context con,
			ExportSpec filter)
	{
		ListNode sceneNode = null;
		
		Resources res = con.getResources();

		// When this is true the node is made at the top, so sceneNode is never null at the
		// selection step below.
		boolean includeUserScenes = filter.includesKind(res, FeatureKind.UserScene);				
		boolean includeScene = filter.includesName(getName());
		if (includeScene || includeUserScenes)
			sceneNode = new ListNode(FeatureKind.UserScene, getName(), includeScene, this);						

        for (Object element: elements)
		{
			ListNode elementNode = ((SceneElementBase)element).search(entities, con, filter);
			if (elementNode != null)
			{
				if (sceneNode == null)
					sceneNode = createSceneNode(res, filter);
				
				sceneNode.addChild(elementNode);
			}
		}
		
		if (hasProps())
		{	
			ListNode propsNode = props.search(entities, con, filter);	
			if (propsNode != null)
			{
				if (sceneNode == null)
					sceneNode = createSceneNode(res, filter);
				
				sceneNode.addChild(propsNode);
			}				
		}
		
		if (includeUserScenes)
			sceneNode.selected = true;
		
		return sceneNode;		
	}
	
	private ListNode createSceneNode(Resources res, ExportSpec filter)
	{
		ListNode groupNode = new ListNode(FeatureKind.UserScene, getName(), false, this);		
		
		if (filter.includesKind(res, FeatureKind.UserScene))
			groupNode.selected = true;
		
		return groupNode;		
	}
	
	static public final String[] getFlagNames(Resources res)
	{
		String flags[] = ResourceUtil.getStrings(res, FLAG_IDS);

		return flags;
	}
	
	/**
	 * Creates the properties element when missing, so the result is never null.
	 */
	public final PropertiesElement getPropsFor(boolean root)
	{
		ensureProps();
		return props;
	}
	
	/**
	 * The new properties element takes the scene's name at the time of creation and is linked back
	 * to the scene.
	 */
	private void ensureProps()
	{
		if (!hasProps())
		{
			props = new PropertiesElement(getName());
			props.setScene(this);
		}
	}
	
	public final boolean setElementDepth(String name, int depth)
	{
		int currentDepth = indexOfElement(name);

		boolean changed;
		
		if (currentDepth == -1)
		{
            TaskerLog.logWarn("Scene", "setElementDepth: unknown element: " + name);
            changed = false;
		}
		else
			changed = setElementDepth(currentDepth, depth);

		return changed;
	}	
	
	/**
	 * Only the upper bound of to is checked. The element is removed first, so to counts positions
	 * in the shorter list: [a, b, c] moved from 0 to 2 gives [b, c, a].
	 */
	public final boolean setElementDepth(int from, int to)
	{
		boolean changed = false;
		
		if (to > elements.size()-1)
           TaskerLog.logError("Scene", "setElementDepth: " + from + " -> " + to + ": out of range");
		else
		{			
			SceneElementBase e = (SceneElementBase)elements.get(from);
			
			elements.remove(from);
			elements.add(to, e);		

			changed = true;
		}
		
		return changed;
	}

	/**
	 * Returns false without changes when an existing "Background" is not an image, or when the
	 * path is empty.
	 */
	public final boolean addBackgroundFromFile(String path)
	{
		boolean isNew = !hasElement("Background");

		SceneElementBase existing;

		if (isNew)
			existing = new ImageElement();
		else
			existing = getElementByName("Background");

		boolean added;

		// A new ImageElement is always an image, so only an existing element can fail this check.
		if (existing.getType() != ElementType.IMAGE)
		{
			TaskerLog.logWarn("Scene", "addBackgroundFromFile: existing background element is not an image");
			added = false;
		}
		else if (!TextUtils.isEmpty(path))
		{
			ImageElement background = (ImageElement) existing;

			if (isNew)
			{
				background.setLocked(true);
				background.setName("Background");
				background.setRect(new Rect(0, 0, getWidth(), getHeight()));
			}

			if (path.startsWith("android.resource://"))
			{
				String lastPathSegment = Uri.parse(path).getLastPathSegment();
				background.getImage().setResourceName(lastPathSegment);
			}
			else
			{
				String resolvedPath = FileUtil.resolvePath(path);
				background.getImage().setFilePath(resolvedPath);
			}

			if (isNew)
			{
				addElement(background);
				// move the new background to the bottom
				setElementDepth(getElementCount() - 1, 0);
			}

			added = true;
		}
		else
			added = false;

		return added;
	}

    public final int countElementsOfType(ElementType elementType)
    {
        int matches = 0;

        for (Object element: elements)
            if (((SceneElementBase)element).getType() == elementType)
                matches++;

        return matches;
    }

    /**
     * Starts one past the count of that type and goes up until free: with type name T and two
     * elements of that type, T3 is tried first, then T4.
     */
    public final String newElementName(Resources res, ElementType type)
    {
        int index = countElementsOfType(type) + 1;

        String name;
        while (true)
        {
            name = SceneElementBase.typeName(res, type) + index;
            if (!hasElement(name))
                break;
            index++;
        }

        return name;
    }

    /**
     * Only the scene named "Menu" does work here: its list's selected indices are replayed as
     * ItemClick events through the shared callback.
     */
    public final void onDestroy()
    {
        TaskerLog.logInfo("Scene", getName() + ": onDestroy" );

        if (getName().equals("Menu"))
        {
            ListElement2 me = (ListElement2)getElementByName("Menu");

            if (me == null)
                TaskerLog.logError("Scene", "onDestroy: no list element");
            else
            {
                // Each selected index is passed on minus one.
                List eventList = me.getSelectedIndices();
                if (eventList.size() > 0)
                    for (int ei : (List<Integer>) eventList)
                        me.fireItemEvent(elementListener, EventType.ItemClick, ei - 1);
            }
        }

        TaskerLog.logInfo("Scene", getName() + ": onDestroy done" );

    }

    /**
     * Back records "back" as the hide reason, then drops %value for "Enter Key" or clears the menu
     * selection for "Menu", which needs a "Menu" list element.
     */
    public final boolean handleKeyEvent(KeyEvent ke)
    {
        boolean consumed = false;

        switch (ke.getKeyCode())
        {
        case KeyEvent.KEYCODE_BACK:
            putVariable("%hide_reason", "back");
            if (getName().equals("Enter Key"))
            {
                if (hasVariable("%value"))
                    removeVariable("%value");
            }
            else if (getName().equals("Menu"))
            {
                ListElement2 menuListElement = (ListElement2)getElementByName("Menu");
                menuListElement.deselectAll();
            }
            break;
        }

        // consumed is still false at this point, so the result comes only from props.matchesKey;
        // without props every key, Back included, is reported as not consumed.
        if (!consumed && hasProps())
            consumed = props.matchesKey(ke.getKeyCode());

        return consumed;
    }

    /**
     * Asks the properties element for keyboard focus as a side effect, and reports true whenever
     * one exists.
     */
    public final boolean hasKeyboardFocus()
    {
        boolean focused = false;

        if (hasProps())
        {
            props.requestKeyboardFocus();
            focused = true;
        }

        return focused;
    }

    public final boolean hasErrors()
    {
        boolean errorsFound = false;

        for (Object element: elements)
            if (((SceneElementBase)element).isErrorShown())
            {
                errorsFound = true;
                break;
            }

        if (!errorsFound && hasProps())
            errorsFound = props.isErrorShown();

        return errorsFound;
    }

    /**
     * True only when the properties element has both a map and a title.
     */
    public final boolean hasTitleBar()
    {
        return hasMap() && props.hasTitle();
    }

    public final boolean isPasswordEntry()
    {
        return hasProps() && props.isPasswordEntry();
    }

    public final boolean hasListItems()
    {
        return hasProps() && props.getItemCount() > 0;
    }

    public final boolean isListEntry()
    {
        return hasProps() && props.isListEntry();
    }

    public final void markFinished()
    {
        finished = true;
    }

    public final boolean isFinished()
    {
        return finished;
    }

    public final long getElapsedTime()
    {
        return System.currentTimeMillis() - lastEventTime;
    }

    public final boolean hasStartTime()
    {
        return lastEventTime != Long.MAX_VALUE;
    }

    public final void markStartTime()
    {
        lastEventTime = System.currentTimeMillis();
    }

    public final ActivityWindowType getSceneType()
    {
        return sceneType;
    }

    /**
     * Each element is given the new type through setListener, so set the type after the elements
     * are in place.
     */
    public final void setSceneType(ActivityWindowType type)
    {
        this.sceneType = type;

        for (Object element: elements)
            ((SceneElementBase)element).setListener(type);
    }

    public final int getGridWidth()
    {
        return gridWidth;
    }

    public final int getGridHeight()
    {
        return gridHeight;
    }

    public final void setGridDimensions(int width, int height)
    {
        gridWidth = width;
        gridHeight = height;
    }

    public final void setGridSize(int size)
    {
        this.gridSize = size;
    }

    public final int getGridSize()
    {
        return gridSize;
    }

    /**
     * Truncated like every scaled size: grid 25 at scale 1.5 gives 37.
     */
    public final int getScaledGridSize()
    {
        return scaleUp(gridSize);
    }

    /**
     * Copies by saving and reloading, so only what toStorable writes carries over. Scale,
     * orientation, parent layout, listeners and priority start at constructor defaults in the
     * copy.
     */
    public final Scene deepCopy()
    {
        TaskerLog.logInfo("Scene", "deepCopy: " + getName());

        Scene copy = new Scene(toStorable(0));
        // The scene type isn't part of the saved data, so it is set again here, which also passes
        // it on to the copied elements.
        copy.setSceneType(sceneType);

        return copy;
    }

    public static int getInAnimation(ShowSceneMode type)
    {
        return IN_ANIMATIONS[type.ordinal()];
    }

    public static int getOutAnimation(ShowSceneMode type)
    {
        return OUT_ANIMATIONS[type.ordinal()];
    }

    public final boolean hasMap()
    {
        return hasProps() && props.hasMap();
    }

    public final MapElement getMapElement()
    {
        return props.getMap();
    }

    public final List getRecordedValues()
    {
        return props.getItems();
    }

    public final Drawable getBackground(Context con)
    {
        return props.getImage(con);
    }

    public final DisplayType getTextElementStyle()
    {
        return hasProps() ? props.getDisplayType() : PropertiesElement.getDefaultDisplay();
    }

    /**
     * Without props this falls back to the same fixed colour the loader uses as the default for
     * "backColour".
     */
    public final int getBackgroundColor(Context con)
    {
        return hasProps() ? props.getBackgroundColor(con) : 872415231;
    }

}
