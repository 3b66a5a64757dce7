/*
 * Abstract list element whose items come from manual entries, one comma-separated variable, or a
 * numbered series of variables, chosen by the source-mode parameter. Subclasses supply which
 * parameters hold the label, value and item layout. getLayoutInfo reads the layout scene, which is
 * used for item templates, for scaling and for the adapter. fillItems rebuilds the shared items
 * list for the variable modes. matchesText sets dirty so that a subclass's bind calls fillItems
 * again. Only manual items are saved by packTo.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.List;
import java.util.Set;

public abstract class VariableListElement extends ListElement {
    private static final int P_SOURCE_MODE   = 1;
    private static final int P_VARIABLE_NAME = 2;

    /**
     * Choice labels for the source-mode parameter, in SourceMode ordinal order.
     */
    private static int[] labelIds = {909, 1681, 39};

    public abstract int getLabelIndex ();
    public abstract int getValueIndex ();
    public abstract int getLayoutIndex ();

    public VariableListElement(ElementType et, PackedData data, String s, int version) {
        super (et, data, s, version);
    }

    public VariableListElement (ElementType et) {
        super(et);
    }

    @Override
    public final boolean hasActiveEvents() {
        // The element counts as having active events if the base says so or any action is
        // attached.
        return super.hasActiveEvents() || hasAnyAction();
    }

    @Override
    public final ListAdapter createAdapter(Context context, ContextInfo contextInfo, DisplayMode displayMode, Bundle sceneBundle) {
        // The adapter shares the items list itself, and takes the selection mode current at
        // creation; later changes must be pushed to it explicitly.
        adapter = new ListAdapter(context, contextInfo, displayMode, items, getLayoutInfo(), sceneBundle);
        adapter.setSelectionMode(getSelectionMode());
        return adapter;
    }

    @Override
    public final void describeTo(Resources r, StringBuilder sb) {
        super.describeTo(r, sb);

        // Items are listed from 1, one label per line, and only when the list is not empty.
        if (items.size() > 0) {
            sb.append("\tItems:\n");
            int i = 1;
            for (ListItem item : (List<ListItem>) items)
                sb.append("\t\t").append(i++).append(". ").append(item.getLabel(r)).append('\n');
        }
    }

    /**
     * Stored as an ordinal that getSourceMode turns back into a SourceMode through values(), so
     * the enum's order defines the saved values.
     */
    public final void setSourceMode(SourceMode mode) { setParamInt(P_SOURCE_MODE, mode.ordinal()); }

    /**
     * Returns the parameter index, not its value.
     */
    public final int getSourceArg() { return P_SOURCE_MODE; }
    public final int getVariableArg() { return P_VARIABLE_NAME; }

    /**
     * Appends one item per comma-separated part of the stored variable. For example, "a,b,c" gives
     * three items, and because String.split drops trailing empty strings, "a,b," gives two. Empty
     * or null text adds nothing. The caller clears the list first.
     */
    private void fillItemsFromVar(Context context) {
        try {
            String text = VariableStore.getStoredString(context, getParamValue(P_VARIABLE_NAME));
            if (!TextUtils.isEmpty(text)) {
                final String sep = ",";
                String[] lines = text.split(sep);
                for (String line : lines)
                    items.add(new ListItem(line, null, null));
            }
        } catch (OutOfMemoryError oom) {
            // On running out of memory the partial list is discarded, leaving no items.
            TaskerLog.logWarn("SELB", "fillFromVar: oom");
            items.clear();
        }
    }

    public final SourceMode getSourceMode() { return SourceMode.values()[getParamIndex(P_SOURCE_MODE)]; }

    @Override
    public final void packTo(PackedData data, int version) {
        // Only manual items are saved; variable-sourced ones are rebuilt by fillItems.
        if (getSourceMode() == SourceMode.Manual)
            saveItems(items, data, version);

        super.packTo(data, version);
    }

    @Override
    public final ListItem createItem() {
        Scene layoutInfo = getLayoutInfo();

        // The new item copies the layout elements named "Icon" and "Label". A missing or hidden
        // one yields a null image or empty text.
        ImageElement ie = (ImageElement) layoutInfo.getElementByName("Icon");
        TextElement te = (TextElement) layoutInfo.getElementByName("Label");

        IconSource image = (ie != null && ie.isVisible()) ? ie.getImage() : null;
        String text      = (te != null && te.isVisible()) ? te.getText() : "";

        return new ListItem(text, image, null);
    }

    public final void fillItems(Context context) {
        switch (getSourceMode()) {
            case Manual:
                break;

            case VarArray:
                // Array mode counts the variables, then reads names var1 to varN. With a count of
                // 3, items come from var1, var2 and var3, and any unset one becomes an empty item.
                String var = getParamValue(P_VARIABLE_NAME);
                items.clear();
                try {
                    // Without a scene, lookups go to the store with a null bundle.
                    Bundle bundle = scene == null ? null : scene.getBundle();
                    int nItems = VariableStore.countVariables(context, var, -6, bundle);
                    for (int iItem = 1; iItem <= nItems; iItem++) {
                        String text = VariableStore.getVarFromBundleOrStore(context, var + iItem, bundle);
                        if (text == null)
                            text = "";
                        items.add(new ListItem(text, null, null));
                    }
                } catch (OutOfMemoryError oom) {
                    TaskerLog.logWarn("SELB", "fillFromVarArr: oom");
                    items.clear();
                }
                break;

            case Var:
                items.clear();
                // Single-variable mode clears first because fillItemsFromVar only appends.
                fillItemsFromVar(context);
                break;
        }
    }

    @Override
    public double applyScale(double scale) {
        double result = super.applyScale(scale);
        // Rescales the layout and adapter too; this is a no-op for them until an adapter exists.
        scaleLayoutAndAdapter(scale);
        return result;
    }

    /**
     * Layout and adapter are scaled together, and only when the adapter exists; ListElement2.bind
     * calls this right after creating it.
     */
    protected final void scaleLayoutAndAdapter(double scale) {
        if (adapter != null) {
            Scene layout = getLayoutInfo();
            layout.setScale(scale);
            adapter.setScale(scale);
        }
    }

    @Override
    public boolean matchesText(String text, String key) {
        boolean matched = false;
        // Single-variable mode needs the exact name. Array mode strips a trailing number first, so
        // a change to any one entry of the array matches.
        if (getSourceMode() == SourceMode.Var) {
            String var = getParamValue(P_VARIABLE_NAME);
            matched = var.equals(text);
        } else if (getSourceMode() == SourceMode.VarArray) {
            String arrName = getParamValue(P_VARIABLE_NAME);
            matched = arrName.equals(VariableStore.trimTrailingNumber(text));
        }

        if (!matched)
            matched = super.matchesText(text, key);

        // Any match marks the items dirty, so the next bind refills them.
        if (matched)
            dirty = true;

        return matched;
    }

    @Override
    public final void resolveItems(PackageManager pm, Set installedPackages) {
        super.resolveItems(pm, installedPackages);
        Scene layoutInfo = getLayoutInfo();
        // Adds whatever the item layout lists for the package manager to installedPackages.
        if (layoutInfo != null)
            installedPackages.addAll(layoutInfo.listEntities(pm));
    }

    @Override
    public String[] getParamValues(Resources res, int index) {
        // Only the source-mode parameter has choices; every other index returns null.
        String[] vals = null;
        switch (index) {
            case P_SOURCE_MODE:
                vals = ResourceUtil.getStringArray(res, labelIds);
                break;
        }
        return vals;
    }

    @Override
    public final String getSummary(Resources res) {
        // The item count is appended in parentheses when non-zero. For example, 3 items give the
        // resource string followed by "\n(3)".
        String summary = ResourceUtil.getString(res, 99, new Object[0]);
        if (getItemCount() > 0)
            summary += "\n(" + getItemCount() + ")";
        return summary;
    }

    /**
     * The layout scene sits in whichever parameter the subclass names in getLayoutIndex.
     */
    public Scene getLayoutInfo() { return getElementScene(getLayoutIndex()); }
}
