/*
 * Holds one entry's label, icon source, action and two flags, and converts them to and from
 * PackedData. Each part is written only when it is set, so a missing key reads back as null or
 * false. The variable and name methods pass each request on to the label and the action, so
 * editors can rename, scan or collect what an entry refers to.
 */
package net.ixletro.android.tasker;

import android.content.pm.PackageManager;
import android.content.res.Resources;

import java.util.Set;

/**
 * An entry of a list element, a menu or notification buttons: a label, an icon and the action a
 * tap runs, each optional, plus the selected and default marks.
 */
public final class ListItem implements ActionSerializable {

    private String label;
    private IconSource icon;
    private TaskAction action;
    private boolean selected = false;
    private boolean isDefault = false;

    public ListItem(String label, IconSource icon, TaskAction action) {
        this.label = label;
        this.icon = icon;
        this.action = action;
    }

    /**
     * Reads the layout that toBundle writes: icon and action only when their keys exist, both
     * flags defaulting to false, and a label that may be null.
     */
    public ListItem(PackedData data) {
        label = data.getString("label");
        if (data.has("icon"))
            icon = new IconSource(data.getChild("icon"));
        if (data.has("action"))
            action = new TaskAction(data.getChild("action"));
        selected = data.getBoolean("sel", false);
        isDefault = data.getBoolean("def", false);
    }

    @Override
    public final PackedData toBundle(int flags) {
        // Tagged "ListItem" with version 1.
        PackedData data = new PackedData("ListItem", 1);
        if (label != null)
            data.putString("label", label);
        if (icon != null)
            data.putChild("icon", icon.toPackedData(flags));
        if (action != null)
            data.putChild("action", action.toXmlNode(flags));
        // False flags are left out, which relies on the reader's false default.
        if (selected)
            data.putBoolean("sel", true);
        if (isDefault)
            data.putBoolean("def", true);
        return data;
    }

    public final String getLabel() {
        return label;
    }

    /**
     * The label, or the action's name for an item without one.
     */
    public final String getLabel(Resources res) {
        // An empty label counts as none: with label "" and an action the action's name is shown,
        // and with neither an empty string is returned.
        return hasLabel() ? label : hasAction() ? action.getName() : "";
    }

    public final void setLabel(String label) {
        this.label = label;
    }

    public final boolean hasLabel() {
        // Unlike hasIcon, this needs a non-empty value; an empty string is not a label.
        return label != null && label.length() > 0;
    }

    public final IconSource getIcon() {
        return icon;
    }

    public final void setIcon(IconSource icon) {
        this.icon = icon;
    }

    public final boolean hasIcon() {
        return icon != null;
    }

    /**
     * hasIcon is true for any icon object; this is true only when that icon is not empty.
     */
    public final boolean hasIconSet() {
        return icon != null && !icon.isEmpty();
    }

    public final TaskAction getAction() {
        return action;
    }

    public final void setAction(TaskAction action) {
        this.action = action;
    }

    public final boolean hasAction() {
        return action != null;
    }

    /**
     * Same as hasAction: a task counts as present whenever an action is set.
     */
    public final boolean hasTask() {
        return hasAction();
    }

    public final boolean canRun() {
        // Needs an action that can itself run; with no action the answer is false.
        return action != null && action.canRun(null);
    }

    public final void select() {
        selected = true;
    }

    public final void deselect() {
        selected = false;
    }

    public final boolean isSelected() {
        return selected;
    }

    public final void markDefault() {
        isDefault = true;
    }

    public final boolean matchesText(String text) {
        // Only the label is searched, never the action, and a null label never matches.
        return label != null && VariableStore.containsVarRef(label, text, true);
    }

    /**
     * A variable renamed from oldName to newName is renamed in the label and the action.
     */
    public final void replaceVariable(String oldName, String newName) {
        // This is a plain substring replace, so every occurrence changes, including one inside a
        // longer name: renaming %a to %b turns %ab into %bb.
        if (label != null)
            label = label.replace(oldName, newName);
        if (action != null)
            action.replaceVariable(oldName, newName);
    }

    public final void onTextChanged(String oldVal, String newVal) {
        replaceVariable(oldVal, newVal);
    }

    public final void applyVariables(boolean countMatches, Set names, boolean includeLocals, boolean includeBuiltins) {
        // Only the label is scanned here; collectVariables adds the action.
        if (label != null)
            VariableStore.scanNamesOrClear(label, countMatches, names, includeLocals, includeBuiltins);
    }

    public final void collectVariables(boolean clear, Set nameSet, boolean includeEvents, boolean includeRuntimes) {
        // The label scan always includes locals and excludes builtins whatever the caller asks;
        // only the action receives the caller's event and runtime flags.
        applyVariables(clear, nameSet, true, false);
        if (action != null)
            action.collectVariables(clear, nameSet, includeEvents, includeRuntimes, false);
    }

    public final void collectNames(PackageManager pm, Set names) {
        if (icon != null)
            icon.collectNames(names);
        if (action != null)
            action.collectNames(pm, names);
    }

    public final void resolveItems(PackageManager pm, Set apps) {
        // Same as collectNames: icon names and then action names are added to apps.
        collectNames(pm, apps);
    }

    public final void execute(PackageManager pm, ProfileDataSource ds) {
        // Only the action has references to update; the label and icon are left untouched.
        if (action != null)
            action.updateReferences(pm, ds, null, null);
    }
}
