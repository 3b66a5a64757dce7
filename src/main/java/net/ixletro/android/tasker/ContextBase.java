/*
 * Abstract base for profile contexts, where an int type from 0 to 7 picks the subclass that
 * makeItem and getParent cast to. It holds state that every kind shares: a pin flag, an optional
 * connection name, a privacy level and a last-time stamp. saveTo and loadFrom persist that state
 * in PackedData and write only non-default values. makeItem turns one context into a search-result
 * ListNode with matching arguments as children. The type also indexes the icon attribute table and
 * the name string array.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.widget.ImageView;

import java.util.LinkedList;
import java.util.List;

public abstract class ContextBase implements Comparable {

    /**
     * Indexed directly by type 0 to 7, with types 4, 5 and 6 sharing one attribute; a type outside
     * that range makes getIconAttr and getIconAttrFor throw ArrayIndexOutOfBoundsException.
     */
    private static final int[] iconAttrs = {
        R.attr.iconContextApp,
        R.attr.iconContextTime,
        R.attr.iconContextDay,
        R.attr.iconContextLoc,
        R.attr.iconContextState,
        R.attr.iconContextState,
        R.attr.iconContextState,
        R.attr.iconContextEvent
    };

    /**
     * Must agree with the object's real subclass, because makeItem and getParent cast on it and a
     * mismatch throws ClassCastException.
     */
    public int type;
    private String connectionName;
    private boolean pinned;
    protected boolean flagC;
    protected boolean active;
    protected boolean flagF;
    private AccessLevel privacy;
    /**
     * Starts at -1 and becomes 0 after resetLastTime, so both stay distinct from a real
     * millisecond timestamp set by touchLastTime.
     */
    private long lastTime;

    public ContextBase(int typeIn) {
        pinned = false;
        connectionName = null;
        privacy = AccessLevel.Unset;
        type = typeIn;
        flagF = false;
        lastTime = -1;
    }

    private static int getIconAttr(Context context, int which) {
        return ThemeUtil.resolveAttr(context, iconAttrs[which]);
    }

    /**
     * Uses the type as an index into the string array with id 69, the same index that iconAttrs
     * uses.
     */
    public static String getNameFor(Resources resources, int which) {
        return ResourceUtil.getStrings(resources, 69)[which];
    }

    public static int getIconAttrFor(int which) {
        return iconAttrs[which];
    }

    /**
     * Types 4, 5 and 6 are the ones that makeItem and getParent handle as ProfileContext.
     */
    public static boolean isStateType(int action) {
        return action == 4 || action == 5 || action == 6;
    }

    public static int getTypeCount() {
        return 3;
    }

    /**
     * Returns null only when nothing matches spec: not the type's generic name (match0), the
     * connection name (match1), the context's own names, or any argument. A match0 hit forces
     * highlighting on whatever node is built.
     */
    public final ListNode makeItem(Context context, ExportSpec spec) {
        ListNode newItem = null;
        String name;
        boolean match1 = false;
        List children = new LinkedList();
        FeatureKind kind = FeatureKind.UserApp;
        final Resources resources = context.getResources();

        name = getNameFor(resources, type);

        boolean match0 = spec.contains(name);
        if (hasConnectionName())
            match1 = spec.contains(connectionName);

        switch (type) {
            case 1: {
                TimeCondition item = (TimeCondition) this;
                kind = FeatureKind.UserTime;
                name = item.getDisplayName(resources);
                if (spec.contains(name))
                    newItem = new ListNode(kind, name, new IconSource(resources, getIconAttr(context, type)), true, this);
                break;
            }
            case 3: {
                LocationTask item = (LocationTask) this;
                kind = FeatureKind.UserLoc;
                name = item.getDisplayName(resources);
                if (spec.contains(name))
                    newItem = new ListNode(FeatureKind.UserContextParam, name, new IconSource(resources, getIconAttr(context, type)), true, this);
                break;
            }

            case 2: {
                DayRepeat item = (DayRepeat) this;
                kind = FeatureKind.UserDay;
                name = item.getDisplayName(resources);
                if (spec.contains(name))
                    newItem = new ListNode(kind, name, new IconSource(resources, getIconAttr(context, type)), true, this);
                break;
            }
            case 0: {
                ItemList item = (ItemList) this;
                int which = 0;
                kind = FeatureKind.UserApp;
                // Stops at the first item whose name matches, but labels the node with the list's
                // display name rather than with that item.
                while (which < item.getItemCount() && !spec.contains(item.getItemName(which)))
                    which++;
                if (which < item.getItemCount())
                    newItem = new ListNode(FeatureKind.UserApp, item.getDisplayName(resources), item.getIcon(), true, this);
                break;
            }
            case 4:
            case 5:
            case 6: {
                ProfileContext item = (ProfileContext) this;
                kind = FeatureKind.UserState;
                String stateName = StateRegistry.getStateNameById(item.getCode());
                boolean stateMatch = spec.contains(stateName);
                // Each argument whose label or value matches becomes a highlighted child labelled
                // "label: value".
                for (int i = 0; i < item.getArgCount(); i++) {
                    String optionName = item.getArgName(resources, i);
                    String optionValue = item.getArgString(resources, i);
                    if (spec.contains(optionName) || spec.contains(optionValue))
                        children.add(new ListNode(FeatureKind.UserContextParam, optionName + ": " + optionValue, true, item.getArgItem(i)));
                }

                // a matching extra option is listed but not highlighted
                if (item.hasCondition() && item.getCondition().anyMatches(spec))
                    children.add(new ListNode(FeatureKind.UserContextParam, item.getCondition().describe(resources), false, item.getCondition()));

                // When the connection name matched, the state node is skipped and the fallback
                // below builds the node instead. For example, connection "Home" in spec plus one
                // matching argument gives a node labelled "Home", highlighted, with that argument
                // as its child.
                if (!match1) {
                    if (stateMatch || match0 || children.size() > 0)
                        newItem = new ListNode(FeatureKind.UserState, stateName, new IconSource(resources, getIconAttr(context, type)), stateMatch, this);
                }
                break;
            }
            case 7: {
                TaskerEvent event = (TaskerEvent)this;
                kind = FeatureKind.UserEvent;
                String eventName = event.getName();
                boolean eventMatch = spec.contains(eventName);
                for (int i = 0; i < event.getArgCount(); i++) {
                    String infoText = event.getArgLabel(resources, i);
                    String searchValue = event.getSearchValue(resources, i);
                    if (spec.contains(infoText) || spec.contains(searchValue))
                        children.add(new ListNode(FeatureKind.UserContextParam, infoText + ": " + searchValue, true, event.getRawArg(i)));
                }
                if (!match1)
                    if (eventMatch || match0 || children.size() > 0)
                        newItem = new ListNode(FeatureKind.UserEvent, eventName, new IconSource(resources, getIconAttr(context, type)), eventMatch, this);
                break;
            }
        }

        // Builds a node for matches that the type branch did not turn into one, labelled with the
        // connection name or "" and highlighted only on a connection match. Since match0 or any
        // child always leads to a node here, the two dereferences below never see null.
        if ((newItem == null) && (match1 || match0 || children.size() > 0))
            newItem = new ListNode(kind, hasConnectionName() ? connectionName : "", new IconSource(resources, getIconAttr(context, type)), match1, this);

        if (match0)
            newItem.highlighted = true;
        if (children.size() > 0)
            newItem.addChildren(children);
        return newItem;
    }

    /**
     * Shows the icon for the effective privacy, so an Unset value uses the default, and attaches a
     * VisibilityToggleListener built from this context, the view and the Android context.
     */
    public final void setIcon(Context context, ImageView icon) {
        icon.setImageResource(VisibilityIcons.getIcon(context, getPrivacy()));
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        icon.setOnClickListener(new VisibilityToggleListener(this, icon, context));
    }

    /**
     * Reverses saveTo. A missing "pin" reads as false and a missing "cname" clears the name, but a
     * missing "privacy" leaves the current privacy unchanged.
     */
    protected final void loadFrom(PackedData data) {
        pinned = data.getBoolean("pin", false);
        if (data.hasKey("cname"))
            connectionName = data.getString("cname");
        else
            connectionName = null;
        if (data.hasKey("privacy"))
            privacy = AccessLevel.valueOf(data.getString("privacy"));
    }

    public void onPackageChanged(PackageManager pm, ProfileDataSource data) {

    }

    public final void setPrivacy(AccessLevel privacyIn) {
        privacy = privacyIn;
    }

    /**
     * Writes only non-default values, so an untouched context adds no keys, and loadFrom on a
     * fresh object reads each absent key back as its default.
     */
    protected final void saveTo(PackedData data) {
        if (pinned)
            data.putBoolean("pin", pinned);
        if (connectionName != null)
            data.putString("cname", connectionName);
        if (privacy != AccessLevel.Unset)
            data.putString("privacy", privacy.toString());
    }

    protected final void setFlagC(boolean b) {
        flagC = b;
    }

    public final void setConnectionName(String s) {
        connectionName = s;
    }

    public final void setPinned(boolean b) {
        pinned = b;
    }

    /**
     * Subclasses may override this; getPrivacy consults it only while privacy is Unset.
     */
    protected AccessLevel getDefaultPrivacy() {
        return AccessLevel.Public;
    }

    public final void setFlagE(boolean b) {
        active = b;
    }

    public final void setType(int t) {
        type = t;
    }

    /**
     * Returns a new copy from the subclass that matches type, using duplicate for the state types;
     * for any type outside 0 to 7 it returns this same object.
     */
    public ContextBase getParent() {
        ContextBase parent = this;
        switch (type) {
            case 3:
                parent = ((LocationTask) this).copy();
                break;
            case 0:
                parent = ((ItemList) this).copy();
                break;
            case 2:
                parent = ((DayRepeat) this).copy();
                break;
            case 1:
                parent = ((TimeCondition) this).copy();
                break;
            case 4:
            case 5:
            case 6:
                parent = ((ProfileContext) this).duplicate();
                break;
            case 7:
                parent = ((TaskerEvent)this).copy();
                break;
        }
        return parent;
    }

    public abstract String getDisplayName(Resources resources);

    public final String getConnectionName() {
        return connectionName;
    }

    public final boolean hasConnectionName() {
        return connectionName != null;
    }

    public final boolean isFlagE() {
        return active;
    }

    public final void clearFlagE() {
        active = false;
    }

    public final int getType() {
        return type;
    }

    public final boolean isFlagC() {
        return flagC;
    }

    public final AccessLevel getPrivacy() {
        return (privacy == AccessLevel.Unset) ? getDefaultPrivacy() : privacy;
    }

    public final boolean isPinned() {
        return pinned;
    }

    public final boolean isFlagF() {
        return flagF;
    }

    public final long getLastTime() {
        return lastTime;
    }

    public final void resetLastTime() {
        lastTime = 0;
    }

    public final void touchLastTime() {
        lastTime = System.currentTimeMillis();
    }
}
