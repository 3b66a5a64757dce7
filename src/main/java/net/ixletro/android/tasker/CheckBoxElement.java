/*
 * Checkable scene element displayed as a plain CheckBox, with a fixed 72 by 72 default size.
 * State, binding, listeners and events come from CheckableElement. This class supplies the
 * parameter definition and the type name "CheckBoxElement" with version 1. copyElement packs with
 * flags 0 and rebuilds through the PackedData constructor.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

public final class CheckBoxElement extends CheckableElement implements ActionSerializable {

	protected static final ElementDefinition definition = new ElementDefinition (4,
								1,
								938,
								"sename:1",
								0,
								3, 
								434,
								"",
								0);

	public static String getTypeName () {
		return "CheckBoxElement";
	}

	public static int getTypeVersion () {
		return 1;
	}

	public CheckBoxElement () {
		super (ElementType.CHECKBOX);
	}

	@Override
	public final View createView (Context context, int state) {
		return (new CheckBox (context));
	}


	@Override
	public final SceneElementBase copyElement (boolean forceCopy) {
		return new CheckBoxElement (packState (0));
	}

	@Override
	public final int defaultWidthFor (int cellPixel) { return 72; }

	@Override
	public final int defaultHeightFor (int cellPixel) { return 72; }

	public CheckBoxElement (PackedData vo) {
		super (ElementType.CHECKBOX, vo, "CheckBoxElement", 1);
	}

	@Override
	protected final ElementDefinition getParamList () {
		return definition;
	}

	@Override
	public final View getContentView () {
		// Returns the created view as a CheckBox; CheckableElement casts it to CompoundButton to
		// check it and attach listeners.
		return (CheckBox)getDisplay ();
	}	

	@Override
	public final PackedData packState (int flags) {
		return super.buildVo ("CheckBoxElement", 1, flags);
	}

}
