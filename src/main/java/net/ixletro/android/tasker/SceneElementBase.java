/*
 * Defines the shared behaviour of every element placed on a scene: stored geometry for each
 * orientation, persisted and runtime flag bits, one task id and optional filter per event, and a
 * parameter list whose values live in `elements`. The packed-data constructor reads a saved
 * element, including upgrades of older parameter layouts, and packTo writes the same keys back.
 * For display, applyTheme creates the view, an optional scroll view and an edit frame, then
 * updateDisplay and updateGeometry size and bind them. setHandlers registers the events that have
 * a task or filter, and subclass listeners report through fireEvent. Static tables indexed by
 * ElementType or EventType ordinal supply labels, icons and event variable names.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Subclasses supply the events, parameter list, views and listeners. getEvents and getParamList
 * are called from both constructors before subclass fields are set, so they must not depend on
 * those fields.
 */
public abstract class SceneElementBase implements ActionData {

	/**
	 * Resource ids read in this order by typeNames through ResourceUtil.getStrings.
	 */
	private static final int[] typeNameResIds = {
		  580,
		 1633,
		 1346,
		 1472
	};
	/**
	 * One row per EventType ordinal, read by buildEventArgNames; each row lists the local
	 * variables that the event adds after the common names, and an empty row adds none.
	 */
	private static final String[][] eventArgNames = {
		new String[]  { 				},
		new String[]  {               	},
		new String[] { "%old_val", "%new_val",},
		new String[] { "%url" },
		new String[] { "%url" },
		new String[] { "%stroke_len", "%stroke_dir" },
		new String[] { "%coord", "%label" },
		new String[] { "%coord", "%label" },
		new String[] { "%tap_index", "%tap_label", "%select_indices", "%select_labels" },
		new String[] { "%tap_index", "%tap_label", "%select_indices", "%select_labels" },
		new String[] { "%old_val", "%new_val" },
		new String[] { "%key_code", "%key_name" },
		new String[] { },
		new String[] { "%tap_index", "%tap_label" },
	};
	/**
	 * Leading variable names for every element other than PROPERTIES; fireEvent sets three of them
	 * itself.
	 */
	private static final String[] commonArgNames = {
		"%scene_name",
		"%element_name",
		"%element_type",
		"%event_type"
	};
	/**
	 * Used instead of commonArgNames when the element is PROPERTIES.
	 */
	private static final String[] propertiesArgNames = {
		"%scene_name",
		"%event_type"
	};
	
	/**
	 * Consulted by hasActiveEvents: an event with a task counts as active only if it appears in
	 * this list.
	 */
	public static final EventType[] eventTypes = new EventType[] {
		EventType.Click,
		EventType.LongClick,
		EventType.ValueSelected,
		EventType.LinkClick,
		EventType.Stroke,
		EventType.MapClick,
		EventType.MapLongClick,
		EventType.ItemClick,
		EventType.ItemLongClick,
		EventType.CheckChange,
		EventType.Key,
		EventType.IconClick,
		EventType.ItemSelected,
	};

	/**
	 * Theme attributes indexed by ElementType ordinal; iconResFor resolves one to a drawable for
	 * the current theme.
	 */
	private static final int[] iconIds = {
		R.attr.iconButton	, 
		R.attr.iconAccept	, 
		R.attr.iconPicture	, 
		R.attr.iconText     , 
		R.attr.iconText     , 
		R.attr.iconBrush	, 
		R.attr.iconContextLoc, 
		R.attr.iconList  	, 
		R.attr.iconDrag , 
		R.attr.iconOval , 
		R.attr.iconRectangle, 
		R.attr.iconSlider,
		R.attr.iconExpanded,
		R.attr.iconContextState,		
		R.attr.iconWWW,
		R.attr.iconProperties
	}; 
	/**
	 * String resource ids indexed by ElementType ordinal, read by typeName and labelResFor; the
	 * last entry is the properties label.
	 */
	private static final int[] labelResIds = {
		1187,
		 427,
		1567,
		 407,
		 139,
		 501,
		 609,
		 205,
		 799,
		1844,
		 677,
		 988,
		 617,
		 674,
		1731,
		R.string.button_label_properties
	};
	/**
	 * One row per ElementType ordinal, returned by getEventIndices and searched by typesMatching.
	 * A type whose row is empty never matches any event id.
	 */
	private static final int[][] eventArgIndices = new int[][] {
		new int[] { 57, 58, 68, 66, 67, 73, 65, 195, 51, 54, 71 },
		new int[] { 68, 67, 73, 57, 58, 65, 195, 50 },
		new int[] { 68, 67, 73, 57, 58, 65, 195, 66, 56, 55 },
		new int[] { 68, 67, 73, 57, 58, 65, 195, 51, 54, 71, 55, 56 },
		new int[] { 68, 67, 73, 57, 58, 65, 195, 51, 54, 71, 55, 56 },
		new int[] { 68, 67, 73, 57, 58, 65, 195 },
		new int[] { 68, 67, 73, 57, 58, 65, 195, 60, 63, 64 },
		new int[] { 68, 67, 73, 57, 58, 65, 195, 56, 55 },
		new int[] { 68, 67, 73, 57, 58, 65, 195, 50 },
		new int[] { 68, 67, 73, 57, 58, 65, 195, 55, 56 },
		new int[] { 68, 67, 73, 57, 58, 65, 195, 55, 56 },
		new int[] { 68, 66, 67, 73, 57, 58, 65, 195, 50 },
		new int[] { 68, 67, 73, 57, 58, 65, 195, 50 },
		new int[] { 68, 67, 73, 57, 58, 65, 195, 50 },
		new int[] { 68, 67, 73, 57, 58, 65, 195, 53 },
		new int[] {	},
	};
	
	/**
	 * Labels for visibleTypes, in the same order, so a position in one array matches a position in
	 * the other.
	 */
	public static int[] typeLabelIds(){
		ElementType[] types = visibleTypes();
		int[] ids = new int[types.length];
		int i=0;
		for(ElementType t : types)
			ids[i++] = labelResFor(t);
		return ids;
	}
	
	/**
	 * The array has one slot fewer than the number of types; because isDisplayable rejects only
	 * PROPERTIES, exactly one type is skipped and every slot is filled, in enum order.
	 */
	public static ElementType[] visibleTypes(){
		ElementType[] ets = new ElementType[ElementType.values().length-1];
		int i=0;
		for(ElementType et : ElementType.values())
			if (isDisplayable(et))
				ets[i++] = et;
		return ets;
	}

	/**
	 * Set by setScene and cleared by detachScene; getSceneBundle and the search log messages allow
	 * it to be null.
	 */
	protected Scene scene = null;

	private ElementType type;
	
	/**
	 * Parameter values indexed by parameter id; slot 0 holds the element name. Each slot is cast
	 * to the class its type needs: StringArg, ActionVariable, NumberArg, IconSource or SceneArg.
	 */
	private List elements = new ArrayList<>();
	/**
	 * The view's own paddings, captured when the view is created, in the order left, right, top,
	 * bottom; updateGeometry reads the top and bottom for buttons.
	 */
	private int[] paddings = new int[4];
	
	private Orientation orientation = Orientation.Port;
	
	/**
	 * Persisted bits: 1 temporary, 2 locked, 4 visible, 8 detached. packTo writes them only when
	 * the value is above zero.
	 */
	private int flags = 0;
	/**
	 * Runtime-only bits, never packed: 1 selected, 2 enabled, 4 error shown, 8 pending removal.
	 */
	private int stateFlags = 0;

	private ActivityWindowType callback=null;

	/**
	 * Created on demand by getBackground. hasBackground tests this field directly, so after any
	 * call to getBackground, hasBackground returns true.
	 */
	private RectElement background=null;

	/**
	 * Geometry indexed by Orientation ordinal and stored unscaled. An x or y below zero counts as
	 * unset, and a width or height counts as unset unless it is above zero after scaling. The
	 * packed format covers indices 0 and 1.
	 */
	private int[] xs = new int[Orientation.values().length],
				  ys = new int[2], widths = new int[2], heights = new int[2];

	/**
	 * The view built by createView. scrollView wraps the content view when needsScrollView is
	 * true, and frame draws the dotted edit border and status icons.
	 */
	private View display;
	protected ScrollView scrollView=null;
	private MyRelativeLayout frame=null;
	
	/**
	 * One slot per entry of getEvents, where -1 means no task; setTaskPlaceholder stores a
	 * placeholder id that hasValidTask excludes.
	 */
	private int[] taskIds=null;

	/**
	 * Parallel to taskIds; null means no explicit filter, and getFilter then builds the default
	 * filter for that event.
	 */
	private EventFilter[] filters = null;
	/**
	 * Factor between stored coordinates and layout coordinates: getters multiply by it and setters
	 * divide by it.
	 */
	private double scale = 1.0;

	/**
	 * Builds a fresh element: arrays are sized from getEvents, every task and geometry slot is set
	 * to -1 (unset), the visible bit is set, and the parameter list fills `elements` with its
	 * default values.
	 */
	public SceneElementBase(ElementType type) {
		this.type = type;
		resetArrays();
		Arrays.fill(taskIds, -1);
		Arrays.fill(xs, -1);
		Arrays.fill(ys, -1);
		Arrays.fill(widths, -1);
		Arrays.fill(heights, -1);
		setVisible(true);		
		elements.clear();
		getParamList().initValues(elements);
	}
	
	/**
	 * Rebuilds a saved element. For PROPERTIES no geometry is read, so the geometry arrays keep
	 * zero; visibility comes only from the packed flags. A non-numeric field in geom makes
	 * Integer.parseInt throw NumberFormatException out of the constructor.
	 */
	public SceneElementBase(ElementType type, PackedData pd, String id, int intent){
		int version = pd.getVersion(id);

	    this.type = type;

		if (type != ElementType.PROPERTIES){
			// The geom value holds eight comma-separated integers: portrait x, y, width, height,
			// then landscape in the same order. Without it, the separate per-orientation keys are
			// read, each defaulting to -1.
			String geom = pd.getString("geom");
			// have to deal with old saved scenes without this key
			if (geom == null){
				for(int i=0; i<2; i++){
					xs[i] = pd.getInt("x" + Scene.PORT_LAND_NAMES[i], -1);
					ys[i] = pd.getInt("y" + Scene.PORT_LAND_NAMES[i], -1);
					widths[i] = pd.getInt("width" + Scene.PORT_LAND_NAMES[i], -1);
					heights[i] = pd.getInt("height" + Scene.PORT_LAND_NAMES[i], -1);
				}
			}
			else
			{
				String[] g = geom.split(",");
				// For example, "10,20,100,50,30,40,200,80" gives portrait 10,20 at 100x50 and
				// landscape 30,40 at 200x80. Any other count is logged and leaves the arrays at
				// zero.
				if (g.length == 8){
					xs[0] = Integer.parseInt(g[0]);
					ys[0] = Integer.parseInt(g[1]);
					widths[0] = Integer.parseInt(g[2]);
					heights[0] = Integer.parseInt(g[3]);
					xs[1] = Integer.parseInt(g[4]);
					ys[1] = Integer.parseInt(g[5]);
					widths[1] = Integer.parseInt(g[6]);
					heights[1] = Integer.parseInt(g[7]);				
				}
				else
					TaskerLog.logWarn("SE", "unpack: bad geom: " + geom);
			}
		}

	    flags = pd.getInt("flags", 0);

		// Must run after type is set and before the event loop, because the loop fills taskIds and
		// filters by index.
		resetArrays();
		
		EventType[] ets = getEvents();

		if (pd.hasKey("background"))
		    background = new RectElement(pd.getPacked("background")); 

		// Looks up each event's task key first in its exact case, then lowercased, so both key
		// forms are read. For an event whose toString is LongClick, it tries LongClickTask and
		// then longclickTask, the form packTo writes.
		for(int i=0; i<ets.length; i++){
			String ets2 = ets[i].toString(); 

			String tn = ets2 + "Task";
			if  (!pd.hasKey(tn))
				tn = ets2.toLowerCase() + "Task";
		
			taskIds[i] = pd.getInt(tn, -1);

			EventFilter f = null;

			// The packed type picks the filter class; an unknown type is logged and the slot stays
			// null, which later means the default filter.
			String fn = PackedData.keyFor("filter", i);
			if (pd.hasKey(fn)){
				PackedData fd = pd.getPacked(fn);
				String fct = fd.getType();
				if (fct.equals("LinkClickFilter"))
					f = new LinkClickFilter(fd);
				else if (fct.equals("StrokeFilter"))
					f = new StrokeFilter(fd);
				else
					TaskerLog.logError("SEEF", "fromPackedObject: unknown event class");
			}
			filters[i] = f;
		}

		// For each parameter slot, the migration rules below may supply a replacement node; when
		// none applies, the node saved under the same index is loaded.
		for(int i=0; i<getParamList().getCount(); i++){
			PackedData ad = null;
			// handle some changes that have happened between versions ...
			if (version < 2){
				if (isType(ElementType.MAP)){
					if (i == 5)
						ad = new NumberArg(true).toXmlNode(0);
				} else if (isType(ElementType.IMAGE)){
					if (i == 3){
						StringArg sa = new StringArg(); 
						sa.setValue("#");
						ad = sa.toXmlNode(0);
					}
				} else if (isType(ElementType.TEXT)) {
					if (i == 7) {
						ActionVariable av = new ActionVariable();
						boolean bsFlag = (new NumberArg(null)).isFlag();
						// The scroll mode depends on the flag state of a freshly made
						// NumberArg(null): Scroll when it is a flag, otherwise None.
						av.setValue(bsFlag ? ScrollMode.Scroll.ordinal() : ScrollMode.None.ordinal());
						ad = av.toXmlNode(0);
					}
				} else if (isType(ElementType.WEB)) {
					if (i == 1)
						ad = new ActionVariable(WebMode.Uri.ordinal()).toXmlNode(0);
					else if (i == 2)
						ad = pd.getPacked(PackedData.keyFor("arg", 1));
				}
			}
			// Before version 3, text types had no slot 5, so it gets an empty StringArg and each
			// later slot i reads saved arg i-1; for example, slot 6 loads arg5. This runs after
			// the version 2 block, so for TEXT below version 2, slot 7 ends up with saved arg 6.
			if ((version < 3) && isTextType(type)){
				if (i == 5) {
					ad = new StringArg().toXmlNode(0);
				} else if (i > 5){
                    // a parameter was inserted at index 5
					ad = pd.getPacked(PackedData.keyFor("arg", i-1));
				}
			}
			
			// A slider saved without arg6 uses the older layout: slot 4 is new with value 0, and
			// each later slot reads the previous index, so slot 5 loads arg4.
			if (isType(ElementType.SLIDER) && !pd.hasKey(PackedData.keyFor("arg", 6))){
				if (i == 4){
					// a parameter was inserted at index 4
					ad = (new ActionVariable(0)).toXmlNode(0);
				} else if (i > 4){
					ad = pd.getPacked(PackedData.keyFor("arg", i-1));
				}
			}
				
			if (ad == null)
				ad = pd.getPacked(PackedData.keyFor("arg", i));
			// ad is null here only when none of the rules above applied and the index has no saved
			// node.
			getParamList().loadParam(i, ad, elements);
		}
	}

	// scales with our scene
	private int unscale(int i){
		// Truncates toward zero, so values can lose precision: at scale 1.5, setting 100 stores
		// 66, which reads back as scaled(66) = 99.
		return (int) (i / scale);
	}

	private boolean hasFilter(int i){
		// True only for an explicit filter; a default filter from EventFilter.create does not
		// count.
		return filters[i] != null;
	}

	public static void initStatics(){
	}
	
	public static String expandArg(Context c, String arg, String def, Bundle sb){
		// Only an arg that begins with % is resolved through VariableStore using the bundle; an
		// empty arg yields def, and anything else is returned as written, so "a %b" is not
		// resolved.
		return arg.startsWith("%") ?
			VariableStore.resolveVariables(c, arg, false, false, true, sb) :
			((arg.length() == 0) ? def : arg);
	}

	public static final String typeName(Resources res, ElementType type){
		// Reads labelResIds, not typeNameResIds.
		return ResourceUtil.getString(res, labelResIds[type.ordinal()]);
	}
	public static String[] typeNames(Resources res){
		return ResourceUtil.getStrings(res, typeNameResIds);
	}
	public static boolean isDisplayable(ElementType t) {
		return t !=  ElementType.PROPERTIES;
	}

	public static int iconAttrFor(ElementType type){ return iconIds[type.ordinal()]; }
	public static final int labelResFor(ElementType type) {return labelResIds[type.ordinal()]; }
	public static boolean isTextType(ElementType type) { 
		return type == ElementType.TEXT || type == ElementType.TEXTEDIT || type == ElementType.BUTTON; 
	}
	/**
	 * Every type except OVAL, RECT and IMAGE counts as interactive.
	 */
	public static boolean isInteractive(ElementType type){
		return !isShapeType(type) && type != ElementType.IMAGE;
	}
	private static boolean isShapeType(ElementType type){
		return type == ElementType.OVAL || type == ElementType.RECT;
	}
	
	/**
	 * Collects the types whose event index row contains eventId, treating -1 from FileUtil.indexOf
	 * as absent.
	 */
	public static Set typesMatching(int eventId){
		Set<ElementType> s = new HashSet<ElementType>();
		for(ElementType t : ElementType.values()){
			if (FileUtil.indexOf(eventId, getEventIndices(t)) != -1)
				s.add(t);
		}
		return s;
	}
	
	/**
	 * Width and height are tested after scaling, so a stored width of 1 at scale 0.5 scales to 0
	 * and counts as unset, while x and y test the raw stored value.
	 */
	private boolean hasHeight(Orientation o) { return getLayoutHeight(o) > 0; }
	private boolean hasWidth(Orientation o) { return getLayoutWidth(o) > 0; }
    private boolean hasX(Orientation o) { return xs[o.ordinal()] >= 0; }
    private boolean hasY(Orientation o) { return ys[o.ordinal()] >= 0; }

    private static int iconResFor(Context c, ElementType type){ return ThemeUtil.resolveAttr(c, iconAttrFor(type)); }
	/**
	 * The node is not marked as a name match; it is selected when the export spec supports user
	 * scene elements.
	 */
	private ListNode newSearchResult(Context c, ExportSpec es){
		ListNode r = new ListNode(FeatureKind.UserSceneElement, getName(), new IconSource(c.getResources(), iconResFor(c, type)), false, this);
		if (es.supports(c.getResources(), FeatureKind.UserSceneElement))
			r.selected = true;
		return r;
	}
	
	/**
	 * Returns null for PROPERTIES and any type not listed; a LIST gets a ListElement2 in the
	 * standard layout style.
	 */
	public static SceneElementBase create(Context c, ElementType type){
		switch(type){
			case BUTTON     : return new ButtonElement();
			case SPINNER    : return new SpinnerElement(c);
			case CHECKBOX   : return new CheckBoxElement();
			case TOGGLE     : return new ToggleElement();
			case LIST       : return new ListElement2(c, LayoutStyle.Standard);
			case MAP        : return new MapElement();
			case TEXTEDIT   : return new EditTextElement();
			case RECT       : return new RectElement();
			case OVAL       : return new OvalElement();
			case IMAGE      : return new ImageElement(c);
			case TEXT       : return new TextElement();
			case DOODLE     : return new DoodleElement();
			case SLIDER     : return new SliderElement();
			case PICKER     : return new PickerElement();
			case WEB        : return new WebElement();
			default:
				return null;
		}
	}

	/**
	 * Chooses the subclass by packed type name. "SceneElement" builds a MapElement and
	 * "ListElement" builds a ListElement2; an unknown name is logged and null is returned.
	 */
	public static SceneElementBase fromPacked(PackedData pa){
		SceneElementBase o = null;
            if (pa.getType().equals("ButtonElement"))
                o = new ButtonElement(pa);
            else if (pa.getType().equals("SpinnerElement"))
                o = new SpinnerElement(pa);
            else if (pa.getType().equals("CheckBoxElement"))
                o = new CheckBoxElement(pa);
            else if (pa.getType().equals("ToggleElement"))
                o = new ToggleElement(pa);
            else if (pa.getType().equals("SceneElement"))
                o = new MapElement(pa);
            else if (pa.getType().equals("EditTextElement"))
                o = new EditTextElement(pa);
            else if (pa.getType().equals("RectElement"))
                o = new RectElement(pa);
            else if (pa.getType().equals("OvalElement"))
                o = new OvalElement(pa);
            else if (pa.getType().equals("ImageElement"))
                o = new ImageElement(pa);
            else if (pa.getType().equals("TextElement"))
                o = new TextElement(pa);
            else if (pa.getType().equals("DoodleElement"))
                o = new DoodleElement(pa);
            else if (pa.getType().equals("SliderElement"))
            	o = new SliderElement(pa);
            else if (pa.getType().equals("PickerElement"))
            	o = new PickerElement(pa);
            else if (pa.getType().equals("WebElement"))
                o = new WebElement(pa);
            else if (pa.getType().equals("ListElement"))
                o = new ListElement2(pa);
            else if (pa.getType().equals("PropertiesElement"))
                o = new PropertiesElement(pa);
		else
			TaskerLog.logError("SE", "unknown element class: " + pa.getType());
		
		return o;
	}

	// id is resid of icon image, rearg is relative layout rule to align to
	private void setIcon(Context ctx, int id, int rearg1, int rearg2, boolean add){
		ImageView iv = (ImageView) frame.findViewById(id);
		if (add){
			if (iv == null){
				iv = new ImageView(ctx);
				iv.setId(id);
				iv.setImageResource(id);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				if (rearg1 >= 0)			
					lp.addRule(rearg1);
				if (rearg2 >= 0)			
					lp.addRule(rearg2);
				frame.addView(iv, lp);
				frame.requestLayout();
			}
		}
		else
			if (iv != null)
				frame.removeView(iv);
	}

	/**
	 * Passing true clears click, long-click and both focus modes; false restores all four.
	 */
	public static void setInputBlocked(View v, boolean blocked){
		v.setClickable(!blocked);
		v.setLongClickable(!blocked);
		v.setFocusable(!blocked);
		v.setFocusableInTouchMode(!blocked);
	}

	// whether the view has to be (re)created for this intent
	private boolean isInvisibleFor(View v, int intent){
		return v == null ||
		  ((isType(ElementType.TEXT) || isType(ElementType.BUTTON)) && (intent & 2) > 0) ||
		  ((intent & 8) > 0);
	}

	public static int[] getEventIndices(ElementType t){ return eventArgIndices[t.ordinal()]; }

	/**
	 * Replaces both arrays, discarding any task ids and filters, so callers must refill them
	 * afterwards.
	 */
	private void resetArrays() {
		int ec = getEvents().length;
	    taskIds = new int[ec];
	    filters = new EventFilter[ec];
	}
    private boolean hasFrame() {return frame != null;}
    private boolean hasScrollView() {return scrollView != null;}

	/**
	 * When v is true, the view is made focusable in both modes before requesting focus, because
	 * requestFocus has no effect on a view that cannot take focus.
	 */
	private void setFocused(boolean v){
		View dd = getContentView();
		if (dd != null){
			if (v){
				dd.setFocusable(true);
				dd.setFocusableInTouchMode(true);
				dd.requestFocus();
			}
			else {
				dd.setFocusable(false);
				dd.setFocusable(true);
			}
		}
	}

	/**
	 * Positions through left and top margins inside the parent RelativeLayout, using the current
	 * orientation's scaled size.
	 */
	private void layoutView(View v){
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(getWidth(), getHeight());
		lp.setMargins(getX(), getY(), 0,0);
		v.setLayoutParams(lp);
	}

	/**
	 * These accessors apply to the current orientation; the getters return scaled values and the
	 * setters store unscaled ones.
	 */
	public final int getY(){ return getLayoutY(orientation); }
	public final void setY(int y){ setLayoutY(orientation, y); }
	public final int getRight(){ return getX() + getWidth(); }
	public final void setWidth(int w){ setLayoutWidth(orientation, w); }
	public final int getBottom(){ return getY() + getHeight();	}
	public final void setHeight(int h){ setLayoutHeight(orientation, h); }
	public final int getWidth(){ return getLayoutWidth(orientation); }
	public final int getHeight(){ return getLayoutHeight(orientation); }
	public final int getX(){ return getLayoutX(orientation); }
	public final void setX(int x){ setLayoutX(orientation, x); }

	protected final boolean hasPendingRemoval(int i) { return (stateFlags & 8) > 0; }
	protected final void clearPendingRemoval(int i) { stateFlags &= ~8; }
	protected final void addStateFlags(int sb){ stateFlags |= sb; }

	public final boolean isVisible(){ return (flags & 4) > 0; }

	public final void setFrameColour(int colour){
		if (frame != null){
			frame.setFrameColour(colour);
			frame.invalidate();
		}
	}

	public final boolean isSelected(){ return (stateFlags & 1) > 0; }

	// selection shows through the subclass's highlight, showSelected, undone by showUnselected
	public final void setSelected(boolean selected){
		if (selected)
			stateFlags |= 1;
		else
			stateFlags &= ~1;
		if (getDisplay() != null){
			if (selected)
				showSelected();
			else
				showUnselected();
		}
	}

	// whether the user is working in the element's view
	public final boolean isFocused(){
		View v = getContentView();
		return v != null && v.isFocused();
	}

	protected final int scaled(int i){ return (int) (scale * i); }

	public final boolean isErrorShown(){ return (stateFlags & 4) > 0; }

	/**
	 * When a scroll view wraps the content, the scroll view is the outermost view that the parent
	 * holds.
	 */
	public final View getTopView(){ return scrollView != null ? scrollView : getContentView(); } 

	/**
	 * Nulls each released view, so the next applyTheme sees a missing view through isInvisibleFor
	 * and builds it again. The background element's views are released as well.
	 */
	public void detachViews(){
		if (scrollView != null){
			MyActivity.releaseView(scrollView, false);
			scrollView = null;
		}
		if (display != null){
			MyActivity.releaseView(display, false);
			display = null;
		}
		if (frame != null){
			MyActivity.releaseView(frame, false);
			frame = null;
		}
		if (hasBackground())
			getBackground().detachViews();
	}

	private void setErrorShown(boolean value){ 
		if (value)
			stateFlags |= 4; 
		else
			stateFlags &= ~4; 
	}
    		
	/**
	 * Returns the previous scale so the caller can restore it.
	 */
	public final double setScale(double s){
		double os = scale;
		scale = s;
		return os;
	}

	public final void setFilter(int i, EventFilter ef){ filters[i] = ef; }

	public final void setElement(int paramId, IconSource s){ elements.set(paramId, s); }
	public final void setElementScene(int paramId, Scene scene){ getElement(paramId).setScene(scene); }
	public final void setElementFlag(int paramId, boolean flag){ getParamSlot(paramId).setFlag(flag); }
	
	/**
	 * Polls hasDisplay until it turns true or the timeout passes, waiting on this object's monitor
	 * so that a notify ends a wait early. Timeouts of 10 ms or less return at once. With timeout
	 * 500 and interval 100 it waits about five times; an interrupted wait is logged and the loop
	 * continues.
	 */
	public final void waitForDisplay(long timeout, long interval){
		if (timeout > 10){
			long endTime = System.currentTimeMillis() + timeout;
			if (!hasDisplay()){
				while(!hasDisplay()){
					if (System.currentTimeMillis() < endTime){
						
						synchronized(this){
							try{
								wait(interval);							
							} catch (Exception e){
								TaskerLog.logInfo("SE", "wait: " + getName() + " exc: " + e.getMessage());
							}
						}
					}
					else
						break;
				}
			}
		}
	}
	
	/**
	 * TEXT elements in linked or HTML mode keep the caller's context instead of a themed wrapper.
	 * The display is created only when missing or when the intent bits force it, and its own
	 * paddings are recorded for updateGeometry.
	 */
	protected final void applyTheme(Context ctx, int theme, int intent){
		boolean themedContext = true;
		if (isType(ElementType.TEXT)){
			TextMode linkMode = ((TextElement) this).getLinkMode();
			themedContext = linkMode != TextMode.PlainTextLinked && linkMode != TextMode.HTML;
		}
		Context viewCtx = themedContext ? new ContextThemeWrapper(ctx.getApplicationContext(), theme) : ctx;
		if (isInvisibleFor(display, intent)){
			display = createView(viewCtx, intent);
			if (display != null){
				// remember the view's own paddings
				paddings[0] = display.getPaddingLeft();
				paddings[1] = display.getPaddingRight();
				paddings[2] = display.getPaddingTop();
				paddings[3] = display.getPaddingBottom();
			}
		}

		// With intent bit 2 clear, a web element gets its chrome client and a scroll view is built
		// once when needed; it fills its viewport and holds the content view at match-parent size.
		if ((intent & 2) == 0) {
			if (isType(ElementType.WEB))
				((WebElement) this).attachChromeClient(ctx);
			if (needsScrollView() && scrollView == null){
				scrollView = new ScrollView(ctx);
				scrollView.setFillViewport(true);
				scrollView.addView(getContentView(), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			}
		}

		// The edit frame is built only when intent bit 4 is set: wrap-content, 6 px wide, short
		// square dots.
		if ((intent & 4) > 0 && isInvisibleFor(frame, intent)) {
			frame = new MyRelativeLayout(ctx);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			frame.setLayoutParams(lp);
			frame.setFrame(true);
			frame.setFrameWidth(6);
			frame.setFrameStyle(FrameStyle.ShortSquareDots);
		}
	}
	
	/**
	 * Posting runs the refresh on the content view's UI thread; without a content view, nothing is
	 * posted.
	 */
	public final void postUpdate(Context c, Bundle b){
		if (hasDisplay())
			getContentView().post(new ContextRefreshRunnable(this, c, b));
	}

	abstract protected void bind(Context ctx, ProfileDataSource pds, int intent);
	public abstract View createView(Context ctx, int intent);
	public abstract View getContentView();
	
	public final void setDisplay(View v){
		if (v == null)
			TaskerLog.logWarn("SE", "setDisplay: refusing to set null");
		else
			display = v;
	}
	/**
	 * The ViewGroup is cast to MyRelativeLayout, so any other ViewGroup throws ClassCastException.
	 */
	protected final void setFrame(ViewGroup vg){
		if (vg == null)
			TaskerLog.logWarn("SE", "setFrame: refusing to set null");
		else
			frame = (MyRelativeLayout) vg;
	}

	public abstract String[] getParamValues(Resources res, int paramId);
	public abstract EventType[] getEvents();
	public abstract String getDisplayName(Context c);

	/**
	 * A slot holding -1 or the placeholder id does not count as a valid task.
	 */
	private boolean hasValidTask(int index){
		EventType et = getEvents()[index];
		return hasTaskFor(et) && (getTaskId(et) != -936);
	}

	public String describe(Resources res){
		StringBuilder sb = new StringBuilder();
		describeTo(res, sb);
		return sb.toString();
	}
	
	/**
	 * For a non-PROPERTIES element, the output looks like "name/Label", a Geometry line "P:10,20
	 * 100x50 L:30,40 200x80" using stored unscaled values, and a Content section. Parameters start
	 * at 1, skipping the name. The Events header appears only before the first valid task.
	 */
	public void describeTo(Resources res, StringBuilder sb){
		int np = Orientation.Port.ordinal();
		int nl = Orientation.Land.ordinal();
		if (type != ElementType.PROPERTIES)
			sb.append(getName()).append('/').append(typeName(res, type)).append("\n")
			.append("\tGeometry:\n")
			.append("\t\t").append("P:").append(xs[np]).append(",").append(ys[np]).append(' ').append(widths[np]).append("x").append(heights[np])
			.append(" ")
			.append("L:").append(xs[nl]).append(",").append(ys[nl]).append(' ').append(widths[nl]).append("x").append(heights[nl]);
		
		sb.append('\n');
		if (type != ElementType.PROPERTIES)
			sb.append("\tContent:\n");

		for(int i=1; i<elements.size(); i++){
			sb.append("\t\t").append(getParamName(res, i)).append(": ").append(describeParam(res, i)).append('\n');
		}
		boolean events_done = false;
		EventType[] events = getEvents(); 
		for(int i=0; i<events.length; i++){
			if (hasValidTask(i)){
				if (!events_done){
					sb.append("\tEvents:\n");
					events_done = true;
				}
				sb.append("\t\t").append(events[i].toString()).append(": ").append(taskIds[i]).append('\n');
			}
		}
	}
	
	/**
	 * Parameter type codes: 0 is a chosen or numeric value, 1 text, 3 a NumberArg slot, 4 an
	 * IconSource name, 6 a SceneArg name; any other code gives "???".
	 */
	private String describeParam(Resources res, int i) {
		String desc = null;
		switch(getParamType(i)){
		case 0:
			if (isParamFixed(i))
				desc = getParamInfo(i).getValueText();
			else{
				String values[] = getParamValues(res, i);
    			if (values == null)
    				desc = getParamInfo(i).getValueText();
    			else{
    				// An index outside the values list is shown raw; index 5 with three values
    				// gives "index 5".
    				int pi = getParamIndex(i);
    				desc = (pi < values.length) && (pi >= 0) ? values[pi] : "index " + pi; 
    			}
			}
			break;
		case 1:
			desc = getParamValue(i);
			break;
		case 3:
			desc = getParamSlot(i).getText(res);
			break;
		case 4:
			desc = getParam(i).getName();
			break;
		case 6:
			desc = getElement(i).getName();
			break;
		default:
			desc = "???";
			break;
		}
		return desc;
	}

	/**
	 * Returns null whatever the argument.
	 */
	public static int[] getEventIndices(int unusedIndex){ return null; }

	abstract public PackedData packState(int intent);
	/**
	 * Writes the same geom format the constructor reads, so the two must change together.
	 */
	public void packTo(PackedData pd, int intent) {
		if (type != ElementType.PROPERTIES){
			StringBuilder geom = new StringBuilder();
			geom.append(String.valueOf(xs[0])).append(',').append(String.valueOf(ys[0])).append(',')
				.append(String.valueOf(widths[0])).append(',').append(String.valueOf(heights[0])).append(',')
				.append(String.valueOf(xs[1])).append(',').append(String.valueOf(ys[1])).append(',')
				.append(String.valueOf(widths[1])).append(',').append(String.valueOf(heights[1]));
			pd.putString("geom", geom.toString());
		
		    if (flags > 0)
			    pd.putInt("flags", flags);
		
		    if (background != null)
		        pd.putPacked("background", background.packState(intent));	        
		}

	    EventType[] events = getEvents();
		for(int i=0; i<events.length; i++){
			// An explicit filter is written when it reports not matching or when the event has a
			// task. Task keys use the lowercased event name, the second form the constructor
			// tries.
			if (hasFilter(i) && (!filters[i].matches() || hasTaskAt(i)))
			  pd.putPacked(PackedData.keyFor("filter", i), filters[i].packState(0));
			if (hasTaskAt(i))
                pd.putInt(events[i].toString().toLowerCase() + "Task", taskIds[i]);
		}
        getParamList().savePacked(pd, elements, intent);
	}

	public final void setScene(Scene scene){ this.scene = scene; }
	public final void setListener(ActivityWindowType callback){ this.callback = callback; }

	/**
	 * Goes through the scaled getters and unscaled setters, so each value is truncated twice.
	 */
	public void scaleGeometry(Orientation o, float scale){
		setLayoutHeight(o, (int) (getLayoutHeight(o)*scale));
		setLayoutWidth(o,  (int) (getLayoutWidth(o)*scale));
		setLayoutX(o, (int) (getLayoutX(o)*scale));
		setLayoutY(o, (int) (getLayoutY(o)*scale));
	}

    public final void setLayoutY(Orientation o, int y){ ys[o.ordinal()] = unscale(y); }
	/**
	 * Copies scaled values through the setters, so a scale that is not 1 can lose precision in the
	 * target.
	 */
	public final void copyGeometry(Orientation from, Orientation to){
		setLayoutWidth(to, getLayoutWidth(from));
		setLayoutHeight(to, getLayoutHeight(from));
		setLayoutX(to, getLayoutX(from));
		setLayoutY(to, getLayoutY(from));
	}
	public final void copyGeometryFrom(SceneElementBase e){
		for(Orientation o : Orientation.values()){
			setLayoutX(o, e.getLayoutX(o));
			setLayoutY(o, e.getLayoutY(o));
			setLayoutWidth(o, e.getLayoutWidth(o));
			setLayoutHeight(o, e.getLayoutHeight(o));
		}
	}

	protected boolean needsScrollView(){ return false; }
	protected boolean showSelected(){ return false; }
	protected void showUnselected() { }

    /**
     * An event is registered when its slot holds any id other than -1, placeholders included, or
     * when it has an explicit filter; a task-only event registers a null filter.
     */
    public final void setHandlers(ElementCallback callback){
        // register every event that has a task or a filter
		FilterRegistry ef = new FilterRegistry(this);

		for(EventType et : getEvents()){
			int ix = indexOfEvent(et);
            if ((taskIds[ix] != -1) || (filters[ix] != null))
				ef.addFilter(et, filters[ix]);
		}

	    bindHandlers(callback, ef);
	}

	/**
	 * PROPERTIES elements may bind without a display.
	 */
	public void bindHandlers(ElementCallback callback, FilterRegistry fr) {
		if ((display == null) && type != ElementType.PROPERTIES)
			TaskerLog.logError("SE", "setHandler: no display");
		else
			attachListeners(callback, fr);		
	}

	public abstract void attachListeners(ElementCallback scene, FilterRegistry eventFilters);

	/**
	 * Does nothing without a callback. The caller's variables come first, followed by the event
	 * type, element name and element type; the task id may be -1 when the event has no task.
	 */
	protected final void fireEvent(ElementCallback cb, EventType eventType, TaskAction[] actions, NameValuePair... rest){
		if (cb == null)
			return;
		int taskId = getTaskId(eventType);
		ArrayList<NameValuePair> vars = new ArrayList<NameValuePair>();
		for(NameValuePair nvp : rest)
			vars.add(nvp);
        vars.add(new NameValuePair("%event_type", eventType.toString()));
        vars.add(new NameValuePair("%element_name", getName()));
        vars.add(new NameValuePair("%element_type", type.toString()));

		cb.dispatch(eventType, taskId, actions, vars);
	}
	
	protected final void fireSimpleEvent(ElementCallback cb, EventType eventType, NameValuePair... rest){
		fireEvent(cb, eventType, null, rest);
	}

	/**
	 * The touch listener is set only when the registry holds a Stroke filter.
	 */
	protected final void setStrokeHandler(View v, FilterRegistry ef, ElementCallback cb, boolean focus) {
		if (v == null)
			TaskerLog.logError("SE", "setStrokeHandler: null display, type " + type);
		else
			if (ef.hasFilter(EventType.Stroke))
				v.setOnTouchListener(new StrokeListener(this, focus, ef, cb));
	}
	
	/**
	 * Returns true when either listener was set. Long click is switched off whenever it is not
	 * registered, even if a click listener was added.
	 */
	protected final boolean setClickHandler(View v, FilterRegistry ef, ElementCallback cb){
		boolean retval = false;

		if (v == null)
			TaskerLog.logError("SE", "setClickHandler: null display, type " + type);
		else {
            if (ef.hasFilter(EventType.Click)) {
                v.setOnClickListener(new ClickListener2(this, v, cb));
                retval = true;
            }
			if (ef.hasFilter(EventType.LongClick)) {
				v.setOnLongClickListener(new LongClickListener(this, cb));
				retval = true;
			}
			else
				v.setLongClickable(false);
		}
		return retval;
	}

	@Override
	public final int getParamCount(){ return getParamList().getCount(); }

    /**
     * Only the background's text is searched; without a background, nothing matches.
     */
    public boolean matchesText(String text, String textMatching){
		if (hasBackground()){
			return background.matchesText(text, textMatching);
		}
		else
			return false;
	}

	public void applyVariables(boolean post, Set names, boolean first, boolean param){
		VariableStore.scanActionsOrClear(this, post, names, first, param);
	}

	/**
	 * Adds a reference for each valid task, then type-specific references. A PROPERTIES element is
	 * cast to both PropertiesElement and ListElement, so its class must be both.
	 */
	public final Set collectReferences(PackageManager pm, Set refs){
		if (refs == null)
			refs = new HashSet();

        for (EventType eventType : getEvents()) {
            int ix = indexOfEvent(eventType);
            if (hasValidTask(ix))
                refs.add(new EntityRef(EntityType.Task, taskIds[ix]));
        }

        switch (type){
            case BUTTON:
                ((ButtonElement) this).collectTypeIds(refs);
                break;
            case SPINNER:
            case LIST:
                ((VariableListElement) this).resolveItems(pm, refs);
                break;
            case IMAGE:
				((ImageElement) this).collectResources(refs);
				break;
			case SLIDER:
				((SliderElement) this).applyVariables(refs);
				break;
            case PROPERTIES:
                ((PropertiesElement) this).applyVariables(refs);
				((ListElement) this).resolveItems(pm, refs);
				break;
			default:
				break;
        }
		
		return refs;
	}

	// flags elements whose referenced entities or tasks have problems
	public final void updateErrorState(PackageManager pm, ProfileDataSource pds){
		setErrorShown(false);
		for (Object o : collectReferences(pm, null)) {
			EntityRef ref = (EntityRef) o;
			if (!ref.isValid(pm, pds, null)) {
				setErrorShown(true);
				break;
			}
		}
		if (!isErrorShown()) {
			for (int i = 0; i < getEvents().length; i++) {
				if (hasTaskAt(i)) {
					int taskId = taskIds[i];
					if (pds.hasTask(taskId) && pds.getTask(taskId).hasErrors(null)) {
						setErrorShown(true);
						return;
					}
				}
			}
		}
	}

	/**
	 * Lists the common names first, then the event's own names. For an event whose row holds
	 * "%old_val" and "%new_val", a non-PROPERTIES element gets six names.
	 */
	public final List buildEventArgNames(EventType e){
		List list = new ArrayList<String>();
		String[] names = isType(ElementType.PROPERTIES) ? propertiesArgNames : commonArgNames;
		for (String an : names)
			list.add(an);
		names = eventArgNames[e.ordinal()];
		for (String an : names)
			list.add(an);
		return list;
	}

	/**
	 * Creates the result node up front when the name matches or user scene elements are exported;
	 * otherwise it is created on the first matching task, parameter or list item. Each stage has
	 * its own try, so a failure in one stage is logged without losing the others.
	 */
	public final ListNode search(List allTasks, Context c, ExportSpec exportSpec){
		ListNode sr = null;
		Resources res = c.getResources();
		String myName = getName();
		boolean isUserScene = exportSpec.supports(res, FeatureKind.UserSceneElement);
		boolean nameMatches = exportSpec.matches(myName);
		if (nameMatches || isUserScene)
			sr = new ListNode(FeatureKind.UserSceneElement, myName, new IconSource(res, iconResFor(c, type)), nameMatches, this);

        try {
			// do tasks
			for (int i = 0; i < getEvents().length; i++)
				if (hasValidTask(i)) {
					int taskId = taskIds[i];
					for (Object o : allTasks) {
						ListNode ln = (ListNode) o;
						if (ln.getId() == taskId) {
							if (sr == null)
								sr = newSearchResult(c, exportSpec);
							sr.addChild(ln);
						}
					}
				}

	        try {
				// check params
				for(int i=1; i<getParamList().getCount(); i++){
					String pn = getParamName(res, i);
					String pv = describeParam(res, i);
		
					if (exportSpec.matches(pn) || exportSpec.matches(pv)) {
						if (sr == null)
							sr = newSearchResult(c, exportSpec);
						ListNode ln = new ListNode(FeatureKind.UserSceneElementParam, pn + ": " + pv, true, (ActionArg) elements.get(i));
						sr.addChild(ln);
					}
				}
	        } catch (Exception e) {
	            TaskerLog.logError("SE", "search/" + (scene == null ? "?" : scene.getName()) + "/" + getName() + "/" + type + "/params", e);
	        }
	        try {
				// check list items
	            if (hasListItems()) {
	                List foundItems = ListElement.buildItems(res, exportSpec, ((ListElement) this).getItems());
	                if (foundItems != null) {
	                    if (sr == null)
	                        sr = newSearchResult(c, exportSpec);
	                    sr.addChildren(foundItems);
	                }
	            }
	        } catch (Exception e) {
	            TaskerLog.logError("SE", "search/" + (scene == null ? "?" : scene.getName()) + "/" + getName() + "/listitems", e);
	        }

			// sr is non-null here, because isUserScene made the node before the tasks were
			// checked.
			if (isUserScene)
				sr.selected = true;
        } catch (Exception e) {
            TaskerLog.logError("SE", "search/" + (scene == null ? "?" : scene.getName()) + "/" + getName() + "/misc", e);
        }

		return sr;
	}

	abstract public SceneElementBase copyElement(boolean c);
	
	public final void detachScene(){ scene = null; }

	public void onDisplayed(){ }

	/**
	 * Uses separate horizontal and vertical factors on the current orientation, truncating each
	 * result.
	 */
	public final void scaleBounds(double hs, double vs){
		setX( (int) (getX() * hs) );
		setY( (int) (getY() * vs) );

		setWidth( (int)(getWidth()*hs) );
		setHeight( (int)(getHeight()*vs) );			
	}

	public void onTextChanged(String oldVal, String newVal){
	}

	@Override
	public final void setParamValue(int paramId, String value){ setParamText(paramId, value); }
	/**
	 * True only for parameter 0 when intent bit 0x100 is set.
	 */
	public boolean needsRebuild(int epi, int intent) {
		return (epi == 0) && (intent & 0x100) > 0;
	}

	public final boolean isTemporary(){ return (flags & 1) > 0; }
	public final void setTemporary(){ flags |= 1; }

	/**
	 * An event counts only when its slot is not -1 and the event is listed in eventTypes.
	 */
	public boolean hasActiveEvents() {
		boolean active = false;
		for(EventType e : getEvents()){
			int ix = indexOfEvent(e);
			if (taskIds[ix] != -1){
				for(EventType es : eventTypes)
					if (e == es){
						active = true;
						break;
					}
			}
		}
		return active;
	}

	public final ViewGroup getFrame(){ return frame; }
	
	/**
	 * Uses raw stored values, unlike getRect, which is scaled. Unset geometry of -1 gives
	 * Rect(-1,-1,-2,-2).
	 */
	public final Rect getOrientationRect(){
		int o = orientation.ordinal();
		int x = xs[o];
		int y = ys[o];
		return new Rect(x,y,x+widths[o],y+heights[o]);
	}

	public final Rect getRect(){ return new Rect(getX(), getY(), getRight(), getBottom()); }

	abstract protected ElementDefinition getParamList();
	
	public final String getParamValue(int id){ return getParamText(id).getValue(); }
	public final String getParamLabel(int id){ 
		// These read fields from the packed parameter definition through ParamBits, not from the
		// current value.
		return ParamBits.label(getParamList().getPackedParam(id));
	}
	public final int getParamFlags(int id){return ParamBits.flags(getParamList().getPackedParam(id)); }
	public final int getParamStart(int id){ return ParamBits.start(getParamList().getPackedParam(id)); }
	public final boolean isParamVisible(int id){ return !ParamBits.isHidden(getParamList().getPackedParam(id)); }
	public final int getParamEnd(int id){ return ParamBits.end(getParamList().getPackedParam(id)); }
	public final NumberArg getParamSlot(int i){ return (NumberArg) elements.get(i); } 
	public final int getParamStep(int id){ return ParamBits.step(getParamList().getPackedParam(id)); }
	public final int getDefaultValue(int id){ return ParamBits.getValueId(getParamList().getPackedParam(id)); }
	// a number with a range is set on a seek bar, or by a variable in its place
	public final boolean hasSeekBar(int id){ return ParamBits.isNumeric(getParamList().getPackedParam(id)); }
	/**
	 * Bit 1 of the parameter flags allows an empty value.
	 */
	public final boolean allowsBlank(int id){ return (getParamFlags(id) & 1) != 0; }
	// a text arg of kind "var" names a variable, so the editor offers the variable list
	public final boolean wantsVariableSelect(int id, int editFlags){ return ParamBits.label(getParamList().getPackedParam(id)).equals("var"); }
	// an element with a scene arg shows that scene, such as a list's item layout
	public final boolean isSceneHost(){
		for (int i = 0; i < getParamCount(); i++)
			if (getParamType(i) == 6)
				return true;
		return false;
	}
	@Override
	public final int getParamType(int id){ return getParamList().getType(id); }
	public final boolean isParamSet(int id){ return getParamInfo(id).isSet(); }
	public final int getParamIndex(int id){ return getParamInfo(id).getIndex(); }
	public final boolean isParamFlag(int id) { return getParamSlot(id).isFlag(); }
	public final String getParamName(Resources res, int id){ return ResourceUtil.getString(res, getParamList().getLabelResId(id)); }
    /**
     * A start of 1000 or less counts as fixed, and describeParam then shows the value text rather
     * than a choice label.
     */
    public final boolean isParamFixed(int id){return getParamStart(id) <= 1000; }
    public final void setParamInt(int id, int value){ getParamInfo(id).setValue(value); }
    public final void setParamText(int id, String value){ getParamText(id).setValue(value); }
    @Override
    public final IconSource getParam(int i) { return (IconSource) elements.get(i); }
    @Override
    public final StringArg getParamText(int id) { return (StringArg) elements.get(id); }
    @Override
    public final ActionVariable getParamInfo(int id) { return (ActionVariable) elements.get(id); }
	public final SceneArg getElement(int id) { return (SceneArg) elements.get(id); }
	public final Scene getElementScene(int id) { return getElement(id).getScene(); }

	@Override
	public final boolean hasCondition(){ return false; }
	@Override
	public final Condition getCondition(){ return null; }

	public final Bundle getSceneBundle() { return scene == null ? null : scene.getBundle(); }
	/**
	 * Renders the background bitmap at the current scaled size onto the outermost view, keyed by
	 * name plus "/udb"; a null bitmap leaves the view unchanged.
	 */
	protected final void renderBackground() {
		View v = getTopView();
		if (v != null){
		    Bitmap bi = getBackground().getSpec().getBitmap(v.getContext(), getWidth(), getHeight(), getSceneBundle(), getName() + "/udb");
		    if (bi != null)
		        ViewUtil2.setBackground(v, new BitmapDrawable(v.getContext().getResources(), bi));
		}
	}
	public final boolean hasCurrentHeight(){ return hasHeight(orientation); }
	public final boolean hasCurrentWidth(){ return hasWidth(orientation); }
	public final boolean hasCurrentY(){ return hasY(orientation); }
	public final boolean hasCurrentX(){ return hasX(orientation); }

    public final void toggleEnabled(){ setEnabled(!isEnabled()); }

	public final boolean isEnabled(){ return (stateFlags & 2) > 0; }
	public final void setEnabled(boolean flag){ 
		if (flag)
			stateFlags |= 2;
		else
			stateFlags &= ~2;
	}
	public final void toggleLocked(){ setLocked(!isLocked()); }
	public final boolean isLocked(){ return (flags & 2) > 0; }
	public final void setLocked(boolean flag){ 
		if (flag)
			flags |= 2;
		else
			flags &= ~2;
	}
	public final void setVisible(boolean flag){
		if (flag)
			flags |= 4;
		else
			flags &= ~4;
	}
	public final boolean isDetached(){ return (flags & 8) > 0; }
	public final void setDetached(boolean flag){
		if (flag)
			flags |= 8;
		else
			flags &= ~8;
	}

	/**
	 * Linear search with no bound, so an event missing from getEvents throws
	 * ArrayIndexOutOfBoundsException; callers must pass one of this element's events.
	 */
	protected final int indexOfEvent(EventType et){
		int i=0;
		EventType[] events = getEvents();
		while (events[i] != et)
			i++;
		return i;
	}

	abstract public int[] getArgIndices();

	/**
	 * LIST uses element_menu.html; other types use the lowercased type name, so a type whose
	 * toString is BUTTON gives element_button.html.
	 */
	public String getHelpPage(){
		String s = "element_";
		s += (isType(ElementType.LIST) ? "menu" : type.toString().toLowerCase());
		s += ".html";
		return s;
	}
	
	public final double getScale(){ return scale; }

	public double applyScale(double newScale){ return setScale(newScale); }
	/**
	 * All four must be set: width and height above zero after scaling, x and y zero or more.
	 */
	final boolean hasFullGeometry(Orientation o){
		return hasWidth(o) && hasHeight(o) && hasX(o) && hasY(o);
	}
	public final boolean isValidOrientation(){ return hasFullGeometry(orientation); }

	public final boolean hasFilterFor(EventType et){ return hasFilter(indexOfEvent(et)); }
	public final EventFilter getFilterFor(EventType et){ return getFilter(indexOfEvent(et)); }
	public final boolean hasTaskFor(EventType et){ return hasTaskAt(indexOfEvent(et)); }
	/**
	 * May return -1 for no task, or the placeholder id.
	 */
	public final int getTaskId(EventType et){ return taskIds[indexOfEvent(et)]; }
	public final void setTaskId(int index, int value){ taskIds[index] = value; }
	/**
	 * Marks the event's slot with the placeholder id, which hasValidTask excludes but hasTaskAt
	 * counts.
	 */
	public final void setTaskPlaceholder(EventType et, int value){
		int i = indexOfEvent(et);
		taskIds[i] = -936;
	}
	/**
	 * Clears every slot that holds t, since one task may serve several events.
	 */
	public final void clearTaskId(int t){
		for(EventType e: getEvents()){
			int i = indexOfEvent(e);
			if (taskIds[i] == t)
				taskIds[i] = -1;
		}
	}

	/**
	 * Map keys are looked up by autoboxed task id; ids not in the map keep their value, and
	 * placeholder slots are checked too.
	 */
	public final void remapTaskIds(Map map){
		for (int i = 0; i < getEvents().length; i++){
			if (hasTaskAt(i)){
				int taskId = taskIds[i];
				if (map.containsKey(taskId)){
					int newId = (Integer) map.get(taskId);
					TaskerLog.logInfo("SE", getName() + ": remap taskID " + taskId + " -> " + newId);
					taskIds[i] = newId;
				}
			}
		}
	}

	/**
	 * Only unnamed tasks are duplicated; named ones stay shared. The copy's id is set to -1 before
	 * addTask, and the id read back afterwards replaces the slot.
	 */
	public final void cloneTasks(DataStore store){
		for (int i = 0; i < getEvents().length; i++){
			if (hasValidTask(i)){
				int taskId = taskIds[i];
				Task task = store.getTask(taskId);
				if (task == null)
					TaskerLog.logError("SE", "cloneTask: skipping unknown task ID " + taskId);
				else if (!task.isNamed()){
					Task copy = task.copy();
					copy.setId(-1);
					store.addTask(copy);
					int newId = copy.getId();
					taskIds[i] = newId;
				}
			}
		}
	}

	public final List getEventArgNames(int index){ return buildEventArgNames(getEvents()[index]); }
	/**
	 * Without an explicit filter, a new default is created on every call; this can be null, which
	 * hasDefaultFilter tests.
	 */
	public final EventFilter getFilter(int index) {
		return filters[index] == null ?  EventFilter.create(getEvents()[index]) : filters[index];
	}
	public final boolean hasDefaultFilter(int index){
		return EventFilter.create(getEvents()[index]) != null;
	}

	public final int getEventCount() { return getEvents().length; }

	public final boolean hasTaskAt(int index){ return taskIds[index] != -1; }			
	public final int getTaskAt(int index){ return taskIds[index]; }

	/**
	 * A half-open bounds test, so a point on the left or top edge counts as contained.
	 */
	public final boolean containsPoint(int x, int y){ return getRect().contains(x, y); }

	/**
	 * Sets the size to the whole scene and leaves x and y unchanged.
	 */
	public final void setSceneBounds(Scene scene){
		setWidthFromScene(scene);
		setHeight(scene.getHeight());
	}

	public boolean isEditable(){ return false; }

	public final String getPositionString(){ return getX() + "," + getY(); }
	public final String getSizeString(){ return getWidth() + "x" + getHeight(); }

	public String getSummary(Resources r) { return null; }

    /**
     * Also moves the element to 0,0 in the current orientation.
     */
    public final void setSize(int w, int h){ setRect(new Rect(0,0,w,h)); }
	public final void setWidthFromScene(Scene scene){ setWidth(scene.getWidth()); }

	public final boolean isList() { return isType(ElementType.LIST); }
	public final boolean isSpinner() { return isType(ElementType.SPINNER); }
	public final boolean isListOrSpinner() { return isList() || isSpinner(); }
	public final boolean hasListItems() { return isListOrSpinner() || isType(ElementType.PROPERTIES); }
	public final boolean isProperties() { return isType(ElementType.PROPERTIES); }
	public final boolean isWeb() { return isType(ElementType.WEB); }

	public final boolean isTextElement() { return isTextType(type); }
	public final boolean isShape() { return isShapeType(type); }

	public final ListElement2 asListElement2() { return (ListElement2) this; }
	public final VariableListElement asVariableList() { return (VariableListElement) this; }
	public final PropertiesElement asProperties() { return (PropertiesElement) this; }
	public final ListElement asListElement() { return (ListElement) this; }

	public final boolean allowsTouchIntercept() {
		ElementType t = type;
		return t != ElementType.MAP && t != ElementType.TEXTEDIT;
	}

	/**
	 * && binds tighter than ||: text elements use parameter 2 as their label, and TOGGLE uses
	 * parameter 4.
	 */
	public final boolean isLabelParam(int paramId) {
		return isTextElement() && paramId == 2 || isType(ElementType.TOGGLE) && paramId == 4;
	}

	public final boolean usesTextAppearance() {
		switch (type) {
			case CHECKBOX:
			case LIST:
			case TEXTEDIT:
			case IMAGE:
			case TEXT:
			case PICKER:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Creates an empty-named background on first use; after that, hasBackground is true.
	 */
	public final RectElement getBackground() {
		if (background == null) {
			background = new RectElement();
			background.setName("");
		}
		return background;
	}
	public final BackgroundSpec getBackgroundSpec() { return getBackground().getSpec(); }
	/**
	 * Replaces any existing background element instead of changing it in place.
	 */
	public final void setBackgroundSpec(BackgroundSpec spec) { background = new RectElement(spec); }
	protected final boolean hasBackground() { return background != null; }

	public final Scene getScene() { return scene; }

	public final void setName(String name) { setParamText(0, name); }
	public String getName() { return getParamValue(0); }

	public final ElementType getType() { return type; }
	public final boolean isType(ElementType t) { return type == t; }

	public final View getDisplay() { return display; }
	/**
	 * Tests the subclass's content view, not the display field.
	 */
	public final boolean hasDisplay() { return getContentView() != null; }

	public final void setOrientation(Orientation orientation) { this.orientation = orientation; }

	/**
	 * Width and height come from the rect's edges, so an inverted rect gives negative sizes.
	 */
	public final void setRect(Rect r) {
		setX(r.left);
		setY(r.top);
		setWidth(r.right - r.left);
		setHeight(r.bottom - r.top);
	}

	/**
	 * For a 300-wide area and a 100-wide element, x becomes 100; an element larger than the area
	 * gets a negative offset.
	 */
	public final void centreIn(int width, int height) {
		setX((width - getWidth()) / 2);
		setY((height - getHeight()) / 2);
	}

	/**
	 * Passes its argument straight to setInputBlocked, so true blocks input on the display.
	 */
	public final void setInteractive(boolean blocked) { setInputBlocked(display, blocked); }

	/**
	 * Defaults to one third of the scene in each dimension, with integer division.
	 */
	public int defaultWidthFor(int sceneWidth) { return sceneWidth / 3; }
	public int defaultHeightFor(int sceneHeight) { return sceneHeight / 3; }

	/**
	 * These return values scaled from storage, and the setters below unscale before storing.
	 */
	public final int getLayoutX(Orientation o) { return scaled(xs[o.ordinal()]); }
	public final int getLayoutY(Orientation o) { return scaled(ys[o.ordinal()]); }
	public final int getLayoutWidth(Orientation o) { return scaled(widths[o.ordinal()]); }
	public final int getLayoutHeight(Orientation o) { return scaled(heights[o.ordinal()]); }
	// the size stored for the current orientation, before scaling
	public final int getBaseWidth() { return widths[orientation.ordinal()]; }
	public final int getBaseHeight() { return heights[orientation.ordinal()]; }
	public final int getLayoutBottom(Orientation o) { return getLayoutY(o) + getLayoutHeight(o); }
	public final void setLayoutX(Orientation o, int x) { xs[o.ordinal()] = unscale(x); }
	public final void setLayoutWidth(Orientation o, int w) { widths[o.ordinal()] = unscale(w); }
	public final void setLayoutHeight(Orientation o, int h) { heights[o.ordinal()] = unscale(h); }

	/**
	 * The frame is added after the element's view so that it draws on top.
	 */
	public final void addTo(ViewGroup group) {
		group.addView(getTopView());
		if (hasFrame())
			group.addView(frame);
	}

	public final void postLayoutUpdate() {
		if (hasDisplay())
			getContentView().post(new LayoutUpdateRunnable(this));
	}

	/**
	 * Posting requires a content view; otherwise getContentView().post fails on null.
	 */
	public final void setFocus(boolean post, boolean focused) {
		if (post)
			getContentView().post(new FocusRunnable(this, focused));
		else
			setFocused(focused);
	}

	protected final void updateGeometry() {
		updateGeometry(true);
	}

	/**
	 * Lays out the frame and either the scroll view or the display, returning early when neither a
	 * scroll view nor a display exists. The paddings for each type are then applied to the
	 * display, and a LIST refreshes its columns.
	 */
	protected final void updateGeometry(boolean log) {
		if (hasFrame())
			layoutView(frame);
		if (hasScrollView())
			layoutView(scrollView);
		else {
			if (!hasDisplay()) {
				TaskerLog.logInfo("SE", log, "udg: no display");
				return;
			}
			layoutView(display);
		}
		if (hasDisplay()) {
			View v = display;
			int left;
			int top;
			int right;
			int bottom;
			// SLIDER gets 20 dp on each side and no vertical padding.
			if (type == ElementType.SLIDER) {
				right = FileUtil.dpToPx(20);
				top = 0;
				left = right;
				bottom = 0;
			} else if (type == ElementType.BUTTON) {
				right = scaled(8);
				left = right;
				// keep the difference between the view's own top and bottom paddings
				if (paddings[2] < paddings[3]) {
					top = 0;
					bottom = paddings[3] - paddings[2];
				} else {
					top = right;
					bottom = right;
				}
			} else if (type == ElementType.TEXT) {
				// TEXT gets 6 plus the border padding, all scaled; with no background at scale 2,
				// that is 12 on every side.
				bottom = scaled(hasBackground() ? FileUtil.paddingForBorder(getBackground().getSpec().getBorderWidth()) + 6 : 6);
				right = bottom;
				top = bottom;
				left = bottom;
			} else if (hasBackground()) {
				bottom = FileUtil.paddingForBorder(getBackground().getSpec().getBorderWidth());
				right = bottom;
				top = bottom;
				left = bottom;
			} else {
				right = 0;
				top = 0;
				left = 0;
				bottom = 0;
			}
			v.setPadding(left, top, right, bottom);
		}
		if (isType(ElementType.LIST))
			((ListElement2) this).updateDisplayColumns("udg");
	}

	/**
	 * Works on scaled values in the current orientation. For a scene 300 wide, x 250 and width 100
	 * overrun by 50, so x moves to 200. For x 20 and width 400, the overrun of 120 exceeds x, so x
	 * becomes 0 and width 300.
	 */
	public final void fitInsideScene(int sceneWidth, int sceneHeight) {
		int overRight = getRight() - sceneWidth;
		if (overRight > 0) {
			if (overRight > getX()) {
				int excess = overRight - getX();
				setX(0);
				setWidth(getWidth() - excess);
			} else
				setX(getX() - overRight);
			TaskerLog.logInfo("SE", "fitInsideScene: element off scene right, adjusted bounds, now " + getRect().toShortString());
		}
		int overBottom = getBottom() - sceneHeight;
		if (overBottom > 0) {
			if (overBottom > getY()) {
				int excess = overBottom - getY();
				setY(0);
				setHeight(getHeight() - excess);
			} else
				setY(getY() - overBottom);
			TaskerLog.logInfo("SE", "fitInsideScene: element off scene bottom, adjusted bounds, now " + getRect().toShortString());
		}
	}

	/**
	 * GONE rather than INVISIBLE, so a hidden element takes no layout space.
	 */
	public final void updateVisibility() {
		int visibility = isVisible() ? View.VISIBLE : View.GONE;
		if (hasDisplay())
			display.setVisibility(visibility);
		if (hasScrollView())
			scrollView.setVisibility(visibility);
	}

	/**
	 * Order matters: visibility first, then background rendering for visible elements, frame icons
	 * for the error and detached states, and finally the subclass bind.
	 */
	public final void updateDisplay(Context c, ProfileDataSource pds, int intent) {
		if (display == null)
			TaskerLog.logWarn("SE", "udc: no display");
		else {
			updateVisibility();
			if (isVisible() && hasBackground())
				renderBackground();
			if (hasFrame()) {
				setIcon(c, R.drawable.cust_warning, 13, -1, isErrorShown());
				setIcon(c, ThemeUtil.resolveAttr(c, R.attr.iconFocus), 11, 10, isDetached());
			}
			bind(c, pds, intent);
		}
	}

	public final void setWidthFromSceneScaled(Scene scene) { setWidthFromScene(scene); }

	public final void setElementSceneFromScene(int paramId, Scene scene) { setElementScene(paramId, scene); }

}
