/*
 * Base for scene elements with an on/off state. The state lives in the checked field, seeded from
 * parameter flag 1. bind copies it to the CompoundButton, and CheckChangeListener copies user
 * changes back and fires CheckChange. getDisplayName reports the live widget when there is one,
 * otherwise the stored flag.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public abstract class CheckableElement extends SceneElementBase {
	private static final int[] typeIds = new int[] { 1324 };
	private static final EventType[] triggerTypes = new EventType[] { EventType.CheckChange };

	/**
	 * The initializer runs after the superclass constructor returns, so it reads parameter flag 1
	 * as that constructor left it.
	 */
	boolean checked = isParamFlag (1);

	public CheckableElement (ElementType type) {
		super (type);
	}

	public CheckableElement (ElementType type, PackedData vo, String name, int frameVersion) {
		super (type, vo, name, frameVersion);
	}

	public static boolean unscale (int state) { 
		// True only for state 0 or 1.
		return (state == 0) || (state == 1); 
	}

	public final void setChecked (int event) {
		// Any positive value checks the element; zero and negative values uncheck it. The
		// displayed widget does not change until the next bind.
		checked = event > 0;
	}

	@Override
	public View createView (Context context, int state) {
		return (new CheckBox (context));
	}

	static String onOffText (boolean value) {
		return value ? "on" : "off";
	}

	@Override
	public final String getDisplayName (Context context) {
		// Example: a displayed box the user has just ticked reads "on" even while checked is still
		// false.
		return onOffText (hasDisplay () ? ((CompoundButton)getContentView ()).isChecked () : checked);
	}

	public final PackedData buildVo (String name, int frameVersion, int flags) {
		PackedData vo = new PackedData (name, 1);
		super.packTo (vo, flags);
		return vo;
	}

	@Override
	protected void bind (Context context, ProfileDataSource ds, int state) {
		final CompoundButton button = (CompoundButton)getContentView ();
		// With no view there is nothing to sync, and checked keeps its value.
		if (button != null) {
			button.setChecked (checked);
	
			if ((state & 2) != 0) {
				setInteractive (true);
			} 
		}
	}

	@Override
	public final void attachListeners (ElementCallback callBack, FilterRegistry filters) {
		if (hasDisplay ()) {
			// The listener is attached only when a CheckChange filter is registered. Without one,
			// user changes never reach checked and fire no events.
			if (filters.hasFilter (EventType.CheckChange))
				((CompoundButton)getContentView ())
					.setOnCheckedChangeListener (new CheckChangeListener (this, callBack));
		}
	}


	@Override
	public final String[] getParamValues (Resources res, int action) { return null; }


	@Override
	public final EventType[] getEvents () { return triggerTypes; }

	@Override
	public final int[] getArgIndices () { return typeIds; }

}
