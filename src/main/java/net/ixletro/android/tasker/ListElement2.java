/*
 * Scene list element shown as a GridView. Its items come from VariableListElement: manual entries
 * or entries filled from variables. bind refills the items when they are marked dirty and creates
 * the adapter on the first bind. It then sets the scale on the adapter and recomputes the column
 * count from the width of the item layout. Selection mode is stored as an enum ordinal and pushed
 * to the adapter whenever it changes. attachListeners wires item clicks and long clicks to the
 * listener classes, which call back into this element.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;

public class ListElement2 extends VariableListElement implements ActionSerializable {
    /**
     * Parameter indices 1 and 2 belong to VariableListElement (source mode and variable name), so
     * this class's own parameters start at 3.
     */
    private static final int P_SELECTION_MODE = 3;
    private static final int P_ITEM_LAYOUT    = 4;
    private static final int P_ITEM_SPACING1  = 5;
    private static final int P_ITEM_SPACING2  = 6;

    protected static final ElementDefinition defaults = 
        new ElementDefinition (4, 1, 938, "sename:1", 0, 0, 1970, "", 0, 1, 39, "var:1", 0, 0, 307, "", 0,
                6, 774, "", 0, 0, 483, "0:100:1", 0, 0, 913, "0:100:1", 0);

    private static final EventType[] itemEvents   = {EventType.ItemClick, EventType.ItemLongClick};

    /**
     * Column count last applied to the grid; -1 means none yet, so the first update always applies
     * one.
     */
    private int currentColumns;

    /**
     * Read through getHelpTexts; textIds below is what getArgIndices returns.
     */
    private static final int[] helpTextIds = new int [] { 441, 1250 };
    private static final int[] textIds = new int [] { 1737, 1577 };

    public static String getTypeName() {return "ListElement";}

    public static String[] getHelpTexts(Resources res) {
        return ResourceUtil.getStringArray(res, helpTextIds);
    }
    public static int getTypeCode() { return 1; }

    public ListElement2(Context context, LayoutStyle displayStyle) {
        super (ElementType.LIST);
        currentColumns = -1;
        // The default item layout is created only when no layout is already set.
        if (!getElement(P_ITEM_LAYOUT).isSet()) {
            // set default item layout
            setElementScene(P_ITEM_LAYOUT, ColorUtil.createDefaultItemLayout(context, displayStyle));
        }
    }

    public ListElement2(PackedData data) {
        // The name "ListElement" and code 1 must match packState and getTypeName/getTypeCode for
        // saved data to load.
        super(ElementType.LIST, data, "ListElement", 1);
        currentColumns = -1;
    }

    @Override
    protected final ElementDefinition getParamList() { return defaults; }

    @Override
    public final PackedData packState(int version) {
        PackedData data = new PackedData("ListElement", 1);
        super.packTo(data, version);
        return data;
    }

    /**
     * Label and value indices point at the inherited source-mode (1) and variable-name (2)
     * parameters.
     */
    @Override
    public final int getLabelIndex() { return 1; }
    @Override
    public final int getValueIndex() { return 2; }
    @Override
    public final int getLayoutIndex() { return P_ITEM_LAYOUT; }

    protected final void updateDisplayColumns(String sWhy) {
        if (getDisplay() != null) {
            // set # columns
            final int ilw = getLayoutInfo().getWidth();

            int nColumns;
            if (ilw > 0)
                nColumns = getWidth() / ilw;
            else {
                nColumns = 1;
                TaskerLog.logWarn("SEL", "updateDisplayColumns: " + sWhy + ": layout width is " + ilw);
            }
            // setNumColumns is called only when the count actually changes.
            if (nColumns != currentColumns) {
                if (hasDisplay())
                    ((GridView)getDisplay()).setNumColumns(nColumns);
                currentColumns = nColumns;
            }
        }
    }

    @Override
    public final int defaultWidthFor(int dp) {
        Scene layout = getLayoutInfo();
        // Layouts narrower than 220 get double their width; wider ones keep their width. For
        // example, 100 gives 200 and 300 gives 300; dp is not used.
        return (layout.getWidth() < 220) ? (layout.getWidth() * 2) : layout.getWidth();
    }
    @Override
    public final int defaultHeightFor(int dp) {
        Scene layout = getLayoutInfo();
        // Narrow layouts get twice the layout height, wider ones three times it. A 100x50 layout
        // gives 100; a 300x50 layout gives 150.
        return (layout.getWidth() < 220) ? (layout.getHeight() * 2) : layout.getHeight() * 3;
    }

    @Override
    public final SelectionMode getSelectionMode() {
        int iMode = getParamIndex(P_SELECTION_MODE);
        SelectionMode mode;
        SelectionMode[] modes = SelectionMode.values();

        // An out-of-range stored index is logged with a stack trace and treated as None rather
        // than throwing.
        if (iMode < modes.length && iMode >= 0)
            mode = modes[iMode];
        else {
            TaskerLog.logError("SEL", "getSelectionMode: bad value: " + iMode);
            TaskerLog.logError("SEL", TaskerLog.currentStackTrace());
            mode = SelectionMode.None;
        }

        return mode;
    }

    @Override
    public final EventType[] getEvents() { return itemEvents; }

    @Override
    public final int[] getArgIndices() { return textIds; }

    public final int getVerticalSpacing() { return getParamIndex(P_ITEM_SPACING2); }

    public final void setSpacing(int h, int v) {
        setParamInt(P_ITEM_SPACING1, h);
        setParamInt(P_ITEM_SPACING2, v);
    }

    @Override
    public final View createView(Context context, int index) {
        GridView gridView = new GridView(context);
        // Stretching the columns makes them fill the element width that updateDisplayColumns
        // divided up.
        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        return gridView;
    }

    @Override
    public final View getContentView() { return (GridView)getDisplay(); }

    @Override
    public final SceneElementBase copyElement(boolean imbue) {
        return new ListElement2(packState(0));
    }

    @Override
    public final void bind(Context context, ProfileDataSource dataSource, int state) {
        boolean updateItems = false;
        // The bit with value 2 in state marks edit display: the adapter is built in DisplayEdit
        // mode and the grid is disabled.
        boolean interactive = (state & 2) != 0;

        GridView gridView = (GridView)getDisplay();
        gridView.setHorizontalSpacing(getParamIndex(P_ITEM_SPACING1));
        gridView.setVerticalSpacing(getParamIndex(P_ITEM_SPACING2));

        // dirty is set by matchesText when a watched variable changes; refilling here means
        // changed items get notifyDataSetChanged instead of a plain invalidation.
        if (dirty) {
            fillItems(context);
            dirty = false;
            updateItems = true;
        }



        if (adapter == null) {
            Bundle bundle = getSceneBundle();
            DisplayMode displayMode = interactive ? DisplayMode.DisplayEdit : DisplayMode.DisplayLive;
            createAdapter(context, null, displayMode, bundle);
            // Scale must reach the adapter after it exists, as scaleLayoutAndAdapter does nothing while it
            // is null.
            scaleLayoutAndAdapter(getScale());
            // The adapter is attached only after it has been scaled, so the grid's first layout
            // already uses the scale.
            gridView.setAdapter(adapter);
        }
        else
            if (updateItems) {
                adapter.notifyDataSetChanged();
            } else
                adapter.notifyDataSetInvalidated();

        // Recomputed on every bind because the element width or the layout may have changed since
        // the last one.
        updateDisplayColumns("udcc");

        if (interactive) {
            gridView.setEnabled(false);
            setInteractive(true);
        }


    }

    @Override
    public final void attachListeners(ElementCallback host, FilterRegistry reg) {
        // Uses adapter without a null check, so bind must have run before listeners are attached.
        adapter.setOnItemClickListener(new ListItemClickListener(this, host));

        // The long-click listener is installed only when some filter wants ItemLongClick;
        // otherwise any earlier one is removed.
        if (reg.hasFilter(EventType.ItemLongClick))
            adapter.setOnItemLongClickListener(new ListItemLongClickListener(this, host));
        else
            adapter.setOnItemLongClickListener(null);
    }

    @Override
    public final double applyScale(double scale) {
        // The superclass call already rescales the layout and adapter; columns are recomputed only
        // once an adapter exists.
        double result = super.applyScale(scale);
        if (adapter != null)
            updateDisplayColumns("setScale (" + scale + ")");
        return result;
    }

    @Override
    public final String[] getParamValues(Resources res, int pi) {
        String[] vals;
        switch (pi) {
            case P_SELECTION_MODE:
                // Only selection mode offers choices here; every other index goes to the
                // superclass.
                vals = ResourceUtil.getStringArray(res, getListTypeIds());
                break;

            default:
                vals = super.getParamValues(res, pi);
                break;
        }
        return vals;
    }

    public final void setSelectionMode(SelectionMode mode) {
        setParamInt(P_SELECTION_MODE, mode.ordinal());

        // Switching to None, or to Single while more than one item is selected, clears the
        // selection so it fits the new mode.
        if (mode == SelectionMode.None ||
                ((mode == SelectionMode.Single) && getSelectedCount() > 1))
            deselectAll();

        // An existing adapter is updated directly; otherwise createAdapter picks the mode up
        // later.
        if (adapter != null)
            adapter.setSelectionMode(mode);

        invalidateAdapter();
    }
}
