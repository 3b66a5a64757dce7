/*
 * Drop-down scene element that shows a variable-driven item list in a MySpinner and reports
 * selections as ItemSelected events. bind refills items when the element is marked dirty, creates
 * the adapter only on the first bind and later just notifies it, then pushes the stored selection
 * into the spinner. Stored selected indices are one-based while spinner positions are zero-based,
 * so each sync subtracts one. Slot 3 supplies the default size and layout, and copies round-trip
 * through packState.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;

import java.util.List;

public class SpinnerElement extends VariableListElement implements ActionSerializable {
    public static int getTypeCode() {
        return 1;
    }

    public static String getTypeName() {
        return "SpinnerElement";
    }
    protected static final ElementDefinition DEFAULT_PROPERTIES = new ElementDefinition(4, 1, 938, "sename:1", 0,  0, 1970, "", 0, 1, 39, "var:1", 0, 6, 774, "", 0, 1, 822, "col:1:?", 0);
    private static final EventType[] EVENTS = {
        EventType.ItemSelected     };
    private static final int[] PROPERTY_IDS = {
        1801    };

    @Override
    public final View createView(Context context, int abstraction) {
        return new MySpinner(context, 1);
    }

    @Override
    public final int[] getArgIndices() {
        return PROPERTY_IDS;
    }

    /**
     * A fresh element gets ColorUtil.getDefaultListItem(context) in slot 3 unless one is already
     * set.
     */
    public SpinnerElement(Context context) {
        super(ElementType.SPINNER);
        if (!getElement(3).isSet()) {
            setElementScene(3, ColorUtil.getDefaultListItem(context));
        }
    }

    public SpinnerElement(PackedData vo) {
        super(ElementType.SPINNER, vo, "SpinnerElement", 1);
    }

    @Override
    public final SceneElementBase copyElement(boolean adjust) {
        return new SpinnerElement(packState(0));
    }

    @Override
    public final EventType[] getEvents() {
        return EVENTS;
    }

    @Override
    protected final ElementDefinition getParamList() {
        return DEFAULT_PROPERTIES;
    }

    @Override
    public final void bind(Context context, ProfileDataSource profileDataSource, int runMode) {
        MySpinner spinner = (MySpinner)getDisplay();
        boolean editMode = (runMode & 2) != 0;

        boolean refreshed = false;
        if (dirty) {
        	// The current position is kept across the refill and clamped to the new list: with 3
        	// items, a saved position of 4 becomes 2. A result of 0 or below is not reselected.
        	int selected = spinner.getSelectedItemPosition();
        	fillItems(context);
        	if (selected >= items.size()) selected = items.size()-1;
        	if (selected > 0) selectIgnoreMode(selected);
        	refreshed = true;
        	dirty = false;
        }
        
        // The adapter is built once, and later binds reuse it, notifying it only when the items
        // were refilled above.
        if (adapter == null) {
            createAdapter(context, null,
                    editMode ? DisplayMode.DisplayEdit : DisplayMode.DisplayLive,
                    getSceneBundle());

            // Selection highlighting inside the adapter is turned off, and the spinner shows the
            // chosen item.
            adapter.setSelectionMode(SelectionMode.None);
            scaleLayoutAndAdapter(getScale());
            spinner.setAdapter(adapter);
            spinner.setGravity(Gravity.CENTER);

            // Drop-down width -1 and the popup background are applied only where SpinnerCompat
            // reports support. The background colour comes from parameter 4, with the given
            // default string as fallback.
            if(SpinnerCompat.canSetDropDownWidth())
            	SpinnerCompat.setDropDownWidth(spinner, -1);
            
            if(SpinnerCompat.canSetPopupBackground())
            {
	            ColorDrawable cd = new ColorDrawable(ColorUtil2.parseColor(SceneElementBase.expandArg(context, getParamValue(4), "#11111111", getSceneBundle())));
	            SpinnerCompat.setPopupBackground(spinner, cd);
            }
            
            
            
            // A non-empty list with nothing selected starts on the first item.
            if (getItemCount() > 0) {
                if (getSelectedCount() == 0)
                    selectItem(0);
            }
        } else {
            if (refreshed) adapter.notifyDataSetChanged();
        }
        List<Integer> sList = getSelectedIndices();

        if (sList.size() > 0) {
            int sel = sList.get(0);
            // selected indices start at 1, spinner positions at 0
            sel--;
            // false: do not animate
            if (sel != spinner.getSelectedItemPosition())
                spinner.setSelection(sel, false);
        }

         // edit mode support...
        if (editMode) {
        	// In edit mode the spinner cannot be operated and the element is locked.
        	spinner.setEnabled( false );
            setLocked(true);
        }
        
    }

    @Override
    public final void attachListeners(final ElementCallback listener, FilterRegistry registry) {
        MySpinner spinner = (MySpinner)getDisplay();
        if (spinner != null)
            spinner.setOnItemSelectedListener(new SpinnerItemSelectedListener(this, listener));
    }


    @Override
    public final int defaultWidthFor(int x) {
        return getElementScene(3).getWidth();
    }

    @Override
    public final int defaultHeightFor(int y) {
        return getElementScene(3).getHeight();
    }

    @Override
    public final int getLabelIndex() {
        return 1;
    }

    @Override
    public final int getLayoutIndex() {
        return 3;
    }

    @Override
    public final int getValueIndex() {
        return 2;
    }

    @Override
    public final boolean matchesText(String text, String compareMode) {
        return super.matchesText(text, compareMode) || VariableStore.containsVarRef(getParamValue(4), text, true);
    }

    /**
     * Programmatic selection refills stale items first, so the position refers to the current
     * list. It then calls ignoreNextSelection on the displayed spinner before delegating to
     * selectItem.
     */
    public final boolean setSelected(Context context, int position) {
    	if (dirty) {
    		fillItems(context); 
    		dirty = false;
    	}
    	if (hasDisplay()) ((MySpinner)getDisplay()).ignoreNextSelection();
        return super.selectItem(position);
    }

    /**
     * Only visible elements that already have an adapter are refreshed when displayed.
     */
    @Override
    public final void onDisplayed() {
        if (isVisible()) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
    
    @Override
    public final Scene getLayoutInfo() {
        return getElementScene(getLayoutIndex());
    }

    @Override
    public final PackedData packState(int saveFlags) {
        // The tag and version match those the unpacking constructor passes, and copyElement relies
        // on that match.
        PackedData vo = new PackedData("SpinnerElement", 1);
        super.packTo(vo, saveFlags);
        return vo;
    }

    @Override
    public final SelectionMode getSelectionMode() {
        return SelectionMode.Single;
    }

    @Override
    public final View getContentView() {
        return (MySpinner) getDisplay();
    }

    @Override
    public final double applyScale(double scale) {
        // After rescaling, the adapter is notified so that it rebinds its item views.
        double newScale = super.applyScale(scale);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        return newScale;
    }
}
