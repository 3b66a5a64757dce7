/*
 * On/off button scene element. Parameters 2 and 3 give the off and on labels, 4 the text size, 5
 * the horizontal scale and 6 the colour. bind applies all of them before the base class's own
 * binding runs.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ToggleButton;

public final class ToggleElement extends CheckableElement implements ActionSerializable
{
    protected static final ElementDefinition DEFAULT_PROPERTIES = new ElementDefinition( 4, 1, 938, "sename:1", 0, 3, 1396, "", 0, 1, 763, "w:1:?", 0, 1, 461, "w:1:?", 0, 0, 1418, "6:160:16", 0, 0, 410, "0:200:0100", 0, 1, 1122, "col:1:?", 0 );

    @Override
    public final View createView(Context context, int abstraction) {
        return new ToggleButton(context);
    }

    @Override
    public final SceneElementBase copyElement(boolean adjust) {
        return new ToggleElement(packState(0));
    }

    public static String getTypeName()
    {
        return "ToggleElement";
    }

    public static int getTypeVersion() {
        return 1;
    }

    @Override
    protected final ElementDefinition getParamList()
    {
        return DEFAULT_PROPERTIES;
    }

    /**
     * New toggles default to opaque white text.
     */
    public ToggleElement()
    {
        super(ElementType.TOGGLE);
        setParamInt(4, 16); // text size
        setParamText(6, "#FFFFFFFF");
    }

    public ToggleElement(PackedData vo)
    {
        super(ElementType.TOGGLE, vo, "ToggleElement", 1);
    }

    @Override
    protected final void bind(Context context, ProfileDataSource profileDataSource, int runMode) {
        ToggleButton view = (ToggleButton) getDisplay();
        if (view != null) {
            // text
            String tds = VariableStore.getVariableValue(context, getParamValue(2), getSceneBundle());
            // A label that expands to empty leaves the button's current off or on text in place.
            if (!TextUtils.isEmpty(tds)) view.setTextOff(tds);
            tds = VariableStore.getVariableValue(context, getParamValue(3), getSceneBundle());
            if (!TextUtils.isEmpty(tds)) view.setTextOn(tds);

            // colour
            view.setTextColor(ColorUtil2.parseColor(SceneElementBase.expandArg(context, getParamValue(6), "#FFFFFFFF", getSceneBundle())));

            // size
            view.setTextScaleX( BaseTextElement.unscale(getParamIndex(5)) );
            // The size is resolved from parameter 4 and multiplied by the element scale, e.g. 16
            // at 1.25 becomes 20.
            view.setTextSize( BaseTextElement.scaleValue( getParamInfo(4).resolve(context, getSceneBundle()), (float) getScale() ) );

            super.bind(context, profileDataSource, runMode);
        }
    }

	@Override
	public final void scaleGeometry( Orientation fromOrientation, float targetExpansion ) {
		super.scaleGeometry( fromOrientation, targetExpansion );
		
		// Unlike text elements, an unset toggle size scales by the full expansion, so 16 at 1.5
		// becomes 24.
		if ( !isParamSet( 4 ) )  setParamInt( 4, BaseTextElement.scaleValue( getParamIndex( 4 ), targetExpansion ) );
	}    

	@Override
	public final boolean needsRebuild( int first, int last )
	{
        // A change that starts at either label parameter forces a rebuild, and only the first
        // index is checked.
        if ( first == 2 || first == 3 ) return true;		
		
		return super.needsRebuild( first, last );
	}

	@Override
	public final boolean matchesText( String text, String termMode ) {
		// Searches also match the size parameter and variable references in either label.
		return super.matchesText( text, termMode ) || 
		       getParamInfo( 4 ).matches( text ) ||
		       VariableStore.containsVarRef( getParamValue( 2 ), text, true ) ||
		       VariableStore.containsVarRef( getParamValue( 3 ), text, true );
	}

	@Override
	public final View getContentView() {
		return (ToggleButton)getDisplay();
	}

    @Override
    public final PackedData packState(int saveFlags) {
        // The tag and version match the unpacking constructor, so copyElement round-trips.
        return super.buildVo("ToggleElement", 1, saveFlags);
    }
}
