/*
 * Scene element that displays as a MyButton and keeps its settings in a parameter table described
 * by the static definition. It serialises through PackedData under the name "ButtonElement",
 * version 3. createView makes the view, bind fills it (icon, icon position, caps, background, then
 * text through the base class), and attachListeners wires it. Parameter 7 holds the icon source:
 * bind, hasIcon, collectTypeIds and getIconSource read it, and setIconSource writes it.
 * copyElement round-trips through packState and the PackedData constructor.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import java.util.Set;

public final class ButtonElement extends BaseTextElement implements ActionSerializable {
	public static String buttonBackground = "cust_button_holo_dark";
	/**
	 * Returned by getArgIndices, alongside the two events in triggerTypes returned by getEvents.
	 */
	private static final int[] typeIds = new int[] { 565, 369 };
	private static final EventType[] triggerTypes = new EventType[] {
		EventType.Click, EventType.LongClick };
	
	protected static final ElementDefinition definition 
		= new ElementDefinition (4, 
							1,
							938,
							"sename:1",
							0,
							1, 
							225,
							"w:1:?",
							0,
							0,
							1418,
							"6:160:16",  
							0,
							0,
							410,
							"0:200:0100",
							0,
							1, 
							1122,
							"col:1:?",
							0,
							1, 
							1700,
							"font:1:?",
							0,
							0,
							1941,
							"",
							0,
							4,
							523,
							"",
							0); 

	public static String getTypeName () {
		return "ButtonElement";
	}

	public static int getTypeVersion () {
		return 3;
	}

	/**
	 * Sets the button background colour from the theme and always returns true.
	 */
	@Override
	protected final boolean showSelected () {
		final MyButton button = (MyButton)getDisplay ();
		button.setBackgroundColor (ColorUtil.getBackgroundColor (button.getContext ()));
		return true;
	}

	@Override
	protected final void showUnselected () {
		final MyButton button = (MyButton)getDisplay ();
		// The display may be absent here, so the background is reset only when a button exists.
		if (button != null)
			button.setBackgroundResource (R.drawable.cust_button_holo_dark);
	}

	public ButtonElement () {
		super (ElementType.BUTTON);
		// New buttons start with parameter 4 set to opaque black, written as an ARGB colour
		// string.
		setParamText (4, "#FF000000");
	}

	public ButtonElement (PackedData vo) {
		super (ElementType.BUTTON, vo, "ButtonElement", 3);
	}

	@Override
	public final View createView (Context context, int state) {
		MyButton button = new MyButton (context);
		return button;
	}


	@Override
	public final SceneElementBase copyElement (boolean forceCopy) {
		return new ButtonElement (packState (0));
	}


	@Override
	public final void bind (Context context, ProfileDataSource ds, int state) {
		final MyButton button = (MyButton)getDisplay ();
		if (hasIcon ()) {
			// With a replacement active and no focus, the icon goes on the mirrored side of the
			// gravity. Otherwise it follows the gravity directly.
			if (hasReplacement () && !isFocused ())
				button.setBitmapPos (MyButton.mirrorPos (getGravity ()));
			else
				button.setBitmapPos (getGravity ());
			try {
				final IconSource iconSource = getParam (7);
				// The bitmap is requested at the element's current width and height, with a last
				// argument built from the element name.
				final Bitmap bitmap = iconSource.getBitmap (context, getWidth (), getHeight (), "buttonElement/" + getName ());
				// A null bitmap leaves the button's previous icon in place. Any exception is
				// logged, and bind carries on to the caps and text steps.
				if (bitmap != null) {
					button.setIcon (bitmap);
					button.invalidate ();
				}
			} catch (Exception e) {
				TaskerLog.logException ("SEB", "updateDisplayContentsChildButton", e);
			}
		} else
			button.setIcon (null);

		// All-caps is switched off only when a replacement is present and buttons default to all
		// caps.
		if (hasReplacement () && FileUtil.buttonsAreAllCaps ())
			button.setAllCaps (false);

		// Bit 2 of state marks interactive mode. Without it, the default button background is
		// restored, which undoes the colour set by showSelected.
		if ((state & 2) != 0) {
			setInteractive (true);
		} else
			button.setBackgroundResource (R.drawable.cust_button_holo_dark); 

		// Text is refreshed last, after the icon and caps settings are applied.
		super.refreshText (context);
	}


	public final void collectTypeIds (Set<Integer> typeIds) {
		// Only a non-empty icon source adds ids to the set.
		if (hasIcon ())
			getParam (7).collectIds (typeIds);
	}


	public final void setIconSource (IconSource iconSource) {
		setElement (7, iconSource);
	}


	@Override
	public final void attachListeners (ElementCallback callBack, FilterRegistry filters) {
		final MyButton button = (MyButton)getDisplay ();
		super.setClickHandler (button, filters, callBack);
	}


	@Override
	public final boolean matchesText (String searchTerm, String tag) {
		// Matches when parameter 1 holds a variable reference to the term, or when the base class
		// text match succeeds.
		return VariableStore.containsVarRef (getParamValue (1),
									searchTerm, true) || super.matchesText (searchTerm, tag);
	}


	public final IconSource getIconSource () {
		return getParam (7);
	}

	public final boolean hasIcon () {
		return !getParam (7).isEmpty ();
	}

	@Override
	public final EventType[] getEvents () { return triggerTypes; }

	@Override
	public final int[] getArgIndices () { return typeIds; }

	@Override
	protected final ElementDefinition getParamList () {
		return definition;
	}

	@Override
	public final View getContentView () {
		return (MyButton)getDisplay ();
	}

	@Override
	public final PackedData packState (int flags) {
		// The name and version here must equal getTypeName, getTypeVersion and the values the
		// PackedData constructor passes to super, so that saved data reloads.
		PackedData vo = new PackedData ("ButtonElement", 3);
		super.packTo (vo, flags);
		return vo;
	}


}
