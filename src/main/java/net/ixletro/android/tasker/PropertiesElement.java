/*
 * Holds a scene's whole-screen settings as numbered parameters: 0 display type, 1 orientation
 * mode, 2 background colour, 3 theme, 4 title, 5 subtitle, 6 icon and 7 an event filter, plus a
 * list of items. Key presses, icon taps and item picks become Key, IconClick and ItemSelected
 * events through the callback that attachListeners stores. Static helpers map DisplayType,
 * ModeType and ThemeType to window types, orientations, theme styles and layout indices by enum
 * ordinal. Text parameters are expanded against the scene's variable bundle when read, and
 * packState saves the parameters followed by the items.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import java.util.List;
import java.util.Set;

public class PropertiesElement extends ListElement implements Copyable {

    protected static final ElementDefinition descriptor = new ElementDefinition(4, 0, 418, "", 0, 0, 416, "", 0, 1, 791, "col:1", 0, 0, 1878, "", 0, 1, 247, "w:1:?", 0, 1, 95, "w:1:?", 0, 4, 523, "", 0, 1, 1224, "w:1:?", 0);

    /**
     * One style per ThemeType ordinal; a ThemeType value with no entry here makes getThemeRes
     * throw ArrayIndexOutOfBoundsException.
     */
    private static final int[] themeIds = {android.R.style.Theme_DeviceDefault, R.style.Theme_Scene_DarkAB, R.style.Theme_Scene_LightAB};

    /**
     * Ids handed to ResourceUtil.getStrings for the choice names of parameter 3, the theme.
     */
    private static final int[] ids1 = {191, 455, 553};
    /**
     * Ids handed to ResourceUtil.getStrings for the choice names of parameter 0, the display type.
     */
    private static final int[] ids2 = {1608, 379, 107};

    /**
     * Layout index per ModeType ordinal: the first mode gives -1 and each later one its ordinal
     * minus one, so ordinal 3 gives 2.
     */
    private static final int[] modeLayouts = {-1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};

    /**
     * Ids handed to ResourceUtil.getStrings for the choice names of parameter 1, the mode; there
     * are twelve, as many as modeLayouts has entries.
     */
    private static final int[] ids3 = {191, 353, 1955, 1163, 227, 972, 1227, 608, 1775, 316, 1638, 495};

    private static final ModeType defaultMode = ModeType.Unspecified;

    private static final EventType[] events = {EventType.Key, EventType.IconClick, EventType.ItemSelected};

    private static final int[] ids4 = {1613, 679, 1599};

    /**
     * Callback stored by attachListeners and passed to every fireSimpleEvent call here; it is null
     * until then.
     */
    private ElementCallback listener;

    /**
     * Sets the defaults: Unspecified mode, the same colour string getBackgroundColor falls back
     * to, the given string as title in parameter 4, Dialog display and Default theme.
     */
    public PropertiesElement(String unused) {
        super(ElementType.PROPERTIES);
        this.setParamInt(1, defaultMode.ordinal());
        this.setParamText(2, "#33FFFFFF");
        this.setParamText(4, unused);
        this.setParamInt(0, DisplayType.Dialog.ordinal());
        this.setParamInt(3, ThemeType.Default.ordinal());
    }

    public static boolean containsId(int id) {
        // True when id is one of the parameter indices 3 to 7 returned by getKeyIndices.
        return FileUtil.indexOf(id, getKeyIndices()) != -1;
    }

    public PropertiesElement(PackedData data) {
        super(ElementType.PROPERTIES, data, "PropertiesElement", 1);
    }

    public static int getThemeRes(ThemeType themeType) {
        return themeIds[themeType.ordinal()];
    }

    /**
     * Returns the action of item idx, or null when idx is out of range or the item has none; with
     * 3 items, idx 3 or -1 gives null.
     */
    public final TaskAction getItemAction(int idx) {
        TaskAction taskAction = null;
        if (idx < getItemCount() && idx >= 0) {
            ListItem list = getItem(idx);
            if (list.hasAction())
                taskAction = list.getAction();
        }
        return taskAction;
    }

    @Override
    protected final boolean showSelected() {
        return true;
    }

    public final boolean matchesKey(int keyCode) {
        // Builds the name given to the task: an empty or all-digit name becomes "unknown", and the
        // KEYCODE_ prefix is dropped before lower-casing, so code 24 becomes "volume_up".
        String rawName = KeyEvent.keyCodeToString(keyCode);
        if (TextUtils.isEmpty(rawName)) {
            rawName = "unknown";
        } else if (TextUtils.isDigitsOnly(rawName)) {
            rawName = "unknown";
        } else if (rawName.startsWith("KEYCODE_")) {
            rawName = rawName.substring("KEYCODE_".length());
        }
        String normalizedName = rawName.toLowerCase();
        boolean matchFound = false;
        boolean stopEvent = false;
        // With a Key filter, its match text is split on "/" and each token is upper-cased and
        // looked up first as given and then with KEYCODE_ added, so "volume_up/back" accepts
        // either key; a filter without match text accepts every key.
        if (hasFilterFor(EventType.Key)) {
            matchFound = false;
            LinkClickFilter filter = (LinkClickFilter) getFilterFor(EventType.Key);
            if (filter.hasUrlMatch()) {
                for (String token : filter.getUrlMatch().split("/")) {
                    token = token.toUpperCase();
                    int keyCodeToMatch = KeyEvent.keyCodeFromString(token);
                    if (keyCodeToMatch == 0)
                        keyCodeToMatch = KeyEvent.keyCodeFromString("KEYCODE_" + token);
                    if (keyCodeToMatch == keyCode) {
                        matchFound = true;
                        break;
                    }
                }
            } else {
                matchFound = true;
            }
            // stopEvent turns true only when a filter matched and is set to stop the event; with
            // no Key filter the event still fires and false is returned.
            if (matchFound)
                stopEvent = filter.isStopEvent();
        } else {
            matchFound = true;
        }
        if (matchFound)
            fireSimpleEvent(listener, EventType.Key, new NameValuePair("%key_code", keyCode), new NameValuePair("%key_name", normalizedName));
        return stopEvent;
    }

    @Override
    protected final void showUnselected() {}

    public final void setColor(int colorValue) {
        this.setParamText(2, ColorUtil2.toColorString(colorValue));
    }

    @Override
    public final View createView(Context context, int i) {
        // This element has no view of its own; getContentView also returns null.
        return null;
    }

    public final void setDisplayType(int type) {
        this.setParamInt(0, type);
    }

    @Override
    public final String getDisplayName(Context context) {
        return null;
    }

    @Override
    public final ListAdapter createAdapter(Context context, ContextInfo contextInfo, DisplayMode displayMode, Bundle bundle) {
        // Only Build mode gets a new adapter; any other mode logs a warning and returns the
        // adapter field as it already stands, which may be null.
        if (displayMode != DisplayMode.Build) {
            TaskerLog.logWarn("SEP", "createAdapter: bad mode: " + displayMode);
        } else {
            adapter = new ListAdapter(context, contextInfo, displayMode, items, null, bundle);
            adapter.setSelectionMode(SelectionMode.None);
        }
        return adapter;
    }

    @Override
    public final SceneElementBase copyElement(boolean z) {
        return new PropertiesElement(packState(0));
    }

    @Override
    public final void bind(Context context, ProfileDataSource dataSource, int i) {}

    public final void applyVariables(Set vars) {
        // Parameter 6, the icon, adds its entries to vars only when it is set.
        if (hasUdc())
            getParam(6).addTo(vars);
    }

    public static int getModeLayout(ModeType modeType) {
        return modeLayouts[modeType.ordinal()];
    }

    public static ActivityWindowType getWindowType(DisplayType displayType) {
        // A null type counts as Dialog; Activity, Dialog and Overlay map to their window types and
        // any other type returns null.
        ActivityWindowType windowType = null;
        if (displayType == null)
            displayType = DisplayType.Dialog;
        // Case order has no effect here: default only catches types that have no case of their
        // own.
        switch (displayType) {
        case Activity:
            windowType = ActivityWindowType.ActivityFullWindow;
            break;
        default:
            break;
        case Dialog:
            windowType = ActivityWindowType.Dialog;
            break;
        case Overlay:
            windowType = ActivityWindowType.Overlay;
            break;
        }
        return windowType;
    }

    @Override
    public final void attachListeners(ElementCallback callback, FilterRegistry filterRegistry) {
        listener = callback;
    }

    @Override
    public final boolean needsRebuild(int currentDPI, int updatedDPI) {
        // A first argument of 4 or 5 always forces a rebuild; any other value leaves the decision
        // to the base class.
        return currentDPI == 4 || currentDPI == 5 || super.needsRebuild(currentDPI, updatedDPI);
    }

    public static ModeType getDefaultMode() {
        return defaultMode;
    }

    public final ScreenOrientation getDisplayOrientation() {
        return toOrientation(getMode());
    }

    public static ScreenOrientation getDefaultDisplayOrientation() {
        return toOrientation(defaultMode);
    }

    // the fixed orientations of a mode; any other mode follows the device
    private static ScreenOrientation toOrientation(ModeType mode) {
        switch (mode) {
        case Portrait:
        case SensorPortrait:
            return ScreenOrientation.Portrait;
        case Landscape:
        case SensorLandscape:
            return ScreenOrientation.Landscape;
        case ReversePortrait:
            return ScreenOrientation.ReversePortrait;
        case ReverseLandscape:
            return ScreenOrientation.ReverseLandscape;
        default:
            return ScreenOrientation.System;
        }
    }

    // an overlay takes no key presses, so it has no Key event
    public final boolean isKeyBlocked() {
        return isOverlay();
    }

    /**
     * Checks the filter, title, subtitle and base text in turn, and every check runs, so
     * matchCallback, which may be null, can be told about several matches for one search.
     */
    public final boolean matchesFilter(String searchText, String value, MatchCallback matchCallback) {
        boolean hasMatch = false;
        if (VariableStore.containsVarRef(getParamValue(7), searchText, true)) {
            if (matchCallback != null)
                matchCallback.onFilterMatch();
            hasMatch = true;
        }
        if (VariableStore.containsVarRef(getParamValue(4), searchText, true)) {
            if (matchCallback != null)
                matchCallback.onTitleMatch();
            hasMatch = true;
        }
        if (VariableStore.containsVarRef(getParamValue(5), searchText, true)) {
            if (matchCallback != null)
                matchCallback.onSubtitleMatch();
            hasMatch = true;
        }
        if (super.matchesText(searchText, value)) {
            if (matchCallback != null)
                matchCallback.onTextMatch();
            hasMatch = true;
        }
        return hasMatch;
    }

    @Override
    public final String[] getParamValues(Resources resources, int paramId) {
        // Parameters 1, 0 and 3 have named choices; any other id gives null.
        if (paramId == 1) {
            return ResourceUtil.getStrings(resources, ids3);
        }
        if (paramId == 0) {
            return ResourceUtil.getStrings(resources, ids2);
        }
        if (paramId == 3) {
            return ResourceUtil.getStrings(resources, ids1);
        }
        return null;
    }

    public final IconSource getIcon() {
        return getParam(6);
    }

    public final boolean hasUdc() {
        // Parameter 6 counts as set only when present and not empty.
        return getParam(6) != null && !getParam(6).isEmpty();
    }

    public final ModeType getMode() {
        // Parameter 1 holds a ModeType ordinal; a stored value outside the enum throws.
        return ModeType.values()[getParamIndex(1)];
    }

    public static final String getTypeName() {
        return "Properties";
    }

    public final boolean hasTitle() {
        return !TextUtils.isEmpty(getParamValue(4));
    }

    public static String getElementName() {
        return "PropertiesElement";
    }

    public final boolean hasSecondaryText() {
        return !TextUtils.isEmpty(getParamValue(5));
    }

    public final boolean fireIconClick() {
        // Returns true whether or not a task is attached; the IconClick event fires only when one
        // is.
        if (hasTaskFor(EventType.IconClick))
            fireSimpleEvent(listener, EventType.IconClick);
        return true;
    }

    public final boolean hasIconClick() {
        return hasTaskFor(EventType.IconClick);
    }

    public final DisplayType getDisplayType() {
        return DisplayType.values()[getParamIndex(0)];
    }

    public final boolean isActivity() {
        return getDisplayType() == DisplayType.Activity;
    }

    public static int getVersion() {
        return 1;
    }

    public final boolean isOverlay() {
        return getDisplayType() == DisplayType.Overlay;
    }

    // key presses reach the Key event through the scene's focused layout
    public final void requestKeyboardFocus() {
        if (scene != null && scene.hasParentLayout()) {
            // Being focusable in touch mode must come first, as Android refuses focus to a view
            // that is not while the device is in touch mode.
            scene.getParentLayout().setFocusableInTouchMode(true);
            scene.getParentLayout().requestFocus();
        }
    }

    // the app's own password entry scene
    public final boolean isPasswordEntry() {
        return scene != null && scene.getName().equals("Enter Key");
    }

    // the app's own menu scene, whose list the user picks from
    public final boolean isListEntry() {
        return scene != null && scene.getName().equals("Menu");
    }

    public final boolean hasMap() {
        return getMap() != null;
    }

    // the scene's first map element
    public final MapElement getMap() {
        // With no scene or no map element the result is null.
        List maps = scene == null ? null : scene.getElementsOfType(ElementType.MAP);
        return maps == null || maps.isEmpty() ? null : (MapElement) maps.get(0);
    }

    public final ThemeType getTheme() {
        return ThemeType.values()[getParamIndex(3)];
    }

    public static DisplayType getDefaultDisplay() {
        return DisplayType.Dialog;
    }

    public static ThemeType getDefaultTheme() {
        return ThemeType.Default;
    }

    @Override
    public final ListItem createItem() {
        return new ListItem(null, null, null);
    }

    @Override
    public final SelectionMode getSelectionMode() {
        return SelectionMode.None;
    }

    public final Drawable getImage(Context context) {
        return getParam(6).getDrawable(context);
    }

    public static int[] getKeyIndices() {
        // A new array is built on each call, so a caller changing it does not affect later calls.
        return new int[]{3, 4, 5, 6, 7};
    }

    public final void setFilter(String content) {
        this.setParamText(7, content);
    }

    public final String[] getFilterValues(Context context, Bundle sceneVars) {
        // Expands parameter 7 and splits it on commas, dropping spaces around them, so "a, b ,c"
        // gives a, b and c; an empty result or a lone comma gives an empty array.
        String eventFilter = VariableStore.getVariableValue(context, this.getParamValue(7), sceneVars);
        return !TextUtils.isEmpty(eventFilter) && !eventFilter.matches("^\\s*,\\s*$") ? eventFilter.split("\\s*,\\s*") : new String[0];
    }

    public final String getTitle(Context context) {
        // Each call logs the scene's variable bundle before expanding parameter 4 against it.
        if (getSceneBundle() != null)
            TaskerLog.logInfo("SEP", "parent vars: " + getSceneBundle().toString());
        else
            TaskerLog.logInfo("SEP", "no parent variables");
        return VariableStore.getVariableValue(context, this.getParamValue(4), getSceneBundle());
    }

    @Override
    public final String getName() {
        return "Properties";
    }

    @Override
    public final String getSummary(Resources resources) {
        String taps = ResourceUtil.getString(resources, 1154, new Object[0]);
        // With items, their count is appended on a new line, so 3 items give the base text then
        // "(3)".
        if (this.getItemCount() > 0)
            taps = taps + "\n(" + getItemCount() + ")";
        return taps;
    }

    public final void fireItemSelected(int idx, String label) {
        // %tap_index and %tap_label tell the task which item was picked.
        fireSimpleEvent(listener, EventType.ItemSelected, new NameValuePair("%tap_index", idx), new NameValuePair("%tap_label", label));
    }

    @Override
    public final EventType[] getEvents() {
        return events;
    }

    public final String getSubtitle(Context context) {
        return VariableStore.getVariableValue(context, this.getParamValue(5), getSceneBundle());
    }

    @Override
    public final int[] getArgIndices() {
        return ids4;
    }

    public final int getBackgroundColor(Context context) {
        // An empty or unexpandable colour parameter falls back to the same default the constructor
        // sets.
        String colorValue = SceneElementBase.expandArg(context, this.getParamValue(2), "#33FFFFFF", this.getSceneBundle());
        return ColorUtil2.parseColor(colorValue);
    }

    @Override
    protected final ElementDefinition getParamList() {
        return descriptor;
    }

    @Override
    public final View getContentView() {
        return null;
    }

    @Override
    public final PackedData packState(int i) {
        PackedData data = new PackedData("PropertiesElement", 1);
        super.packTo(data, i);
        // Items are saved after the base parameters.
        this.saveItems(this.items, data, i);
        return data;
    }
}
