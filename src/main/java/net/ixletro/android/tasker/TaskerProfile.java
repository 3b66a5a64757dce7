/*
 * Holds one profile: an ordered list of condition items, up to two task ids, a priority, a
 * cooldown, persistent flag bits and in-memory override values. loadFrom builds it from PackedData
 * and migrates older keys; toPacked writes it back, and the copy constructor round-trips through
 * both. The repeat limit and count are not fields but SharedPreferences entries keyed by the id as
 * a decimal string, so setId moves those entries. Items are found by their type number, and
 * lookups return the first match.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TaskerProfile extends Entity implements Copyable {
    /**
     * Each element is a ContextBase. loadFrom, putItem and removeItem change the list, and every
     * lookup matches on getType().
     */
    private List items;
    private int id;
    /**
     * Two slots, 0 and 1; -1 means empty. hasTaskId, getTaskIds and toPacked all treat -1 that
     * way.
     */
    private int[] taskIds;
    private int priority;
    private int flags;
    /**
     * Zero means no cooldown. toPacked saves this field under cldm, in seconds.
     */
    private int cooldownSeconds;
    /**
     * Application context used for preference access. Every constructor sets it before preferences
     * are read.
     */
    private Context context;
    /**
     * Null until ensureLastValues allocates four slots. toPacked does not save it, and
     * copyRemapCache shares the array object with another profile.
     */
    private int[] lastValues;

    //
    // persistent flags
    //
    private final static int NOTIFYING = 1;
    private final static int CLIPPING  = 2;
    private final static int DND       = 4;
    /**
     * RESTORE and ENFORCE are stored inverted: a set bit means the feature is off. So
     * setRestore(true) clears the bit, and isRestoreEnabled tests for zero.
     */
    private final static int RESTORE   = 8;
    private final static int ENFORCE   = 16;

    /**
     * A profileId of -1 means the id is read from the packed id key. Any other value overrides the
     * stored id.
     */
    public TaskerProfile(Context aContext, PackedData subPD, int profileId)
    {
        cooldownSeconds = 0;
        taskIds = new int []{-1, -1};
        flags = 0;
        items = new ArrayList();

        loadFrom(aContext, subPD,
                 profileId == -1 ?
                    subPD.requireInt("id") :
                    profileId);
    }

    /**
     * Copies the source by packing it with options 0 and loading the result under the new id.
     * Options 0 writes no limit or repeats keys, so the copy keeps whatever limit and count the
     * preferences already hold for that id. Override values are not copied.
     */
    public TaskerProfile(TaskerProfile source, int id)
    {
        cooldownSeconds = 0;
        taskIds = new int []{-1, -1};
        flags = 0;
        items = new ArrayList();

        loadFrom(source.context, source.toPacked(0), id);
    }

    public static File getProfilesDir()
    {
        return new File(FileUtil.getDataDir(), "profiles");
    }

    /**
     * Creates an empty profile with priority 5 and no items, tasks, flags or cooldown.
     */
    public TaskerProfile(Context aContext, int recordId) {
        cooldownSeconds = 0;
        taskIds = new int []{-1, -1};
        flags = 0;
        items = new ArrayList();
        id = recordId;
        context = aContext.getApplicationContext();

        priority = 5;
    }

    /**
     * Both files are keyed by Integer.toString(id). The count file holds remaining repeats and the
     * limit file holds a boolean.
     */
    private SharedPreferences getCountPrefs() { return context.getSharedPreferences(AppConfig.COUNT_PREFS, Context.MODE_PRIVATE); }
    private SharedPreferences getLimitPrefs() { return context.getSharedPreferences(AppConfig.LIMIT_PREFS, Context.MODE_PRIVATE); }

    /**
     * Changes only the given bits and leaves the others as they are.
     */
    private void setFlag (int flagVal, boolean onFlag)
    {
        if (onFlag)
            flags |= flagVal;
        else
            flags &= ~flagVal;
    }

    private void loadFrom(Context aContext, PackedData subPD, int profileId)
    {
        subPD.beginSection("Profile");

        super.load(subPD);

        // Context and id must be set before any preference access below, because the preference
        // keys are built from id.
        context = aContext.getApplicationContext();
        id = profileId;

        // Flags are read first so that the older clp and dod keys below can override the CLIPPING
        // and DND bits. Data older than version 2 also gets ENFORCE set, which isEnforced reads as
        // enforcement off.
        flags = subPD.getInt("flags", 0);

        if (subPD.getVersion() < 2)
            flags |= ENFORCE;

        // toPacked writes clp and dod when option bit 2 is set. A key that is present with value
        // false clears its bit.
        if (subPD.hasKey("clp"))
            setFlag (CLIPPING, subPD.getBoolean("clp", false));

        if (subPD.hasKey("dod"))
            setFlag (DND, subPD.getBoolean("dod", false));

        // A missing pri key gives 5, the value toPacked omits. For the cooldown, cld 3 becomes 180
        // seconds, while cldm is already in seconds. With neither key the cooldown is 0.
        priority = subPD.getInt("pri", 5);

        // old data stores the cooldown in minutes
        if (subPD.hasKey("cld"))
            cooldownSeconds = subPD.requireInt("cld") * 60;
        else
            cooldownSeconds = subPD.getInt("cldm", 0);

        // On a device where Kid.checkNotTaskerBuild is true, a limit already stored in preferences wins
        // over the packed data. Elsewhere the packed data sets it.
        if ( Kid.checkNotTaskerBuild(context) )
        {
            // on kid devices only set the limit if it hasn't been stored yet
            if ( !getLimitPrefs().contains(Integer.toString(id)) &&
                    subPD.hasKey("limit") )
                setLimited (true);
        }
        else
        {
            // Only the presence of the limit key matters; its stored value is not read. When the
            // key is absent, any existing limit preference stays unchanged.
            if (subPD.hasKey("limit"))
                setLimited (true);
        }

        // Overwrites the stored count. A value of 0 removes the preference entry.
        if (subPD.hasKey("repeats"))
            setRepeatCount (subPD.requireInt("repeats"));

        // Numbers state items in load order: the first gets type 4, the second type 5, and so on.
        int stateIndex = 0;
        // Children are read under indexed con keys up to the first missing index, so a gap ends
        // loading.
        for (int i=0; ; i++)
        {
            PackedData subContext = subPD.getChild(PackedData.indexedKey("con", i));
            if (subContext == null)
                break;

            String typeName = subContext.getType();
            // Types are matched by prefix in this order, so the first matching prefix decides the
            // item class.
            if (typeName.startsWith(ItemList.getTypeName()))
            {
                ItemList sc = new ItemList(subContext);
                items.add(sc);
            }
            else if (typeName.startsWith(TimeCondition.getTypeName()))
                items.add(new TimeCondition(subContext));
            else if (typeName.startsWith(DayRepeat.getTypeName()))
                items.add(new DayRepeat(subContext));
            else if (typeName.startsWith(LocationTask.getTypeName()))
                items.add(new LocationTask(subContext));
            else if (typeName.startsWith(TaskerEvent.getTypeName()))
            {
                final TaskerEvent te = new TaskerEvent(subContext);
                // Events whose isFlagC is true are dropped and not kept in items.
                if (!te.isFlagC())
                    items.add(te);
            }
            else if (typeName.startsWith(ProfileContext.getStateName()))
            {
                ProfileContext pc = new ProfileContext(subContext);
                pc.setType(stateIndex + 4);
                items.add(pc);
                stateIndex++;
            }
            else
            {
                // ignore unknown types
                TaskerLog.logError("TaskerProfile", "TaskerProfile(PackedObject): " + "bad subcontext");
            }
        }

        // A missing indexed mid key leaves the slot at -1.
        for (int i=0; i<2; i++)
            taskIds[i] = subPD.getInt(PackedData.indexedKey("mid", i), -1);

        // migrate old tab association data
        if (subPD.hasKey("ct"))
        {
            int oldTab = subPD.requireInt("ct");
            int oldPos = subPD.getInt("ctp", -1);

            // A negative stored tab is skipped. Otherwise the tab and position are recorded with
            // TabInfo under this profile's id.
            if (oldTab >= 0)
            {
                TaskerLog.logInfo("TaskerProfile", "pid: " + id + ": oldTab " + oldTab + " old pos " + oldPos + " app: " + hasItemType(0));
                TabInfo.recordPid (id, oldTab, oldPos);
            }
        }

        if (subPD.hasKey("ftp"))
        {
            final int pos = subPD.getInt("ftp", -1);
            // The ftp position is recorded with tab -1.
            TabInfo.recordPid (id, -1, pos);
            TaskerLog.logInfo("TaskerProfile", "pid: " + id + ": flat pos: " + pos);
        }
    }

    public static String getTypeName() { return "Profile"; }
    public static int getTypeId() { return 2; }

	/**
	 * Returns the index of the first item of the type, or -1. putItem uses it to decide between
	 * adding and replacing.
	 */
	private int indexOfItem (int itemType)
	{
		int index = -1;

		for (int i=0; i<items.size(); i++)
		{
			if (((ContextBase)items.get(i)).getType() == itemType)
			{
				index = i;
				break;
			}
		}

		return index;
	}

    public final int getItemTotalCount() { return items.size(); }

    public final void setClippingFlag (boolean onFlag)
    {
		setFlag(CLIPPING, onFlag);
    }

    /**
     * Moves state items down into free lower types: on each pass, an item of type 6 or 5 whose
     * next lower type is free drops by one. Example: with only type 6 present, the first pass
     * moves it to 5 and then to 4.
     */
    public final void relocateItems()
    {
        for (int pass = 0; pass < ContextBase.getTypeCount(); pass++)
        {
            for (int i = 6; i > 4; i--)
            {
                if (hasItemType(i))
                {
                    if (!hasItemType(i - 1))
                    {
                        ProfileContext pc = (ProfileContext)removeItem(i);
                        pc.setType(i - 1);
                        putItem (pc);
                    }
                }
            }
        }
    }

    public final int getId()
    {
        return id;
    }

    /**
     * Counts the filled task slots, giving 0, 1 or 2.
     */
    public final int countTaskTypes()
    {
        int taskTypes = 0;

        if (hasTaskId(0))
            taskTypes++;

        if (hasTaskId(1))
            taskTypes++;

        return taskTypes;
    }

    public final boolean isClipping()
    {
        return (flags & CLIPPING) > 0;
    }

    /**
     * Returns the new clipping state.
     */
    public final boolean toggleClipping() {
		setFlag (CLIPPING, !isClipping());
		return isClipping();
	}

    public final int getRepeatCount()
    {
        // A missing entry reads as 0; setRepeatCount(0) produces exactly that by removing the key.
        return getCountPrefs().getInt(Integer.toString(id), 0);
    }

    /**
     * True when the profile is not limited, or when it is limited and its count is positive.
     */
    public final boolean hasRepeatsLeft()
    {
        return !isLimited() || getRepeatCount() > 0;
    }

    public final boolean isLimited()
    {
        return getLimitPrefs().getBoolean(Integer.toString(id), false);
    }

    /**
     * Only a limited profile with a positive count is decremented, and the new count is committed.
     * Returns true only on the call that takes the count from 1 to 0. Example: a count of 2 gives
     * false, then true, and later calls return false and leave 0.
     */
    public final boolean decrementRepeat()
    {
        boolean profileLimitReached = false;

        if (isLimited())
        {
            SharedPreferences pref = getCountPrefs();
            final String keyString = Integer.toString(id);
            int repeatCount = pref.getInt(keyString, 0);
            if (repeatCount > 0)
            {
                // decrement count in prefs
                repeatCount--;
                SharedPreferences.Editor editor = pref.edit();
                editor.putInt (keyString, repeatCount);
                editor.commit();

                // indicate end of limit if it's reached
                if (repeatCount == 0)
                    profileLimitReached = true;
            }
        }

        return profileLimitReached;
    }

    /**
     * Removes the count entry and leaves the limit flag unchanged.
     */
    public final void resetRepeats()
    {
        setRepeatCount(0);
    }

    /**
     * Writes false instead of removing the key; isLimited reads both as false.
     */
    public final void clearLimit()
    {
    	setLimited(false);
    }

    /**
     * Tests only whether a cooldown is configured. isCoolingDown is the method that checks elapsed
     * time.
     */
    public final boolean isInCooldown()
    {
        return cooldownSeconds != 0;
    }

    /**
     * Builds a space-separated summary of settings that differ from their defaults. Example:
     * cooldown 60 with priority 7 gives "Cooldown: 60 Priority: 7".
     */
    public final String describe()
    {
        StringBuilder sb = new StringBuilder();

        if (cooldownSeconds > 0)
        {
            sb.append("Cooldown: ");
            sb.append (cooldownSeconds);
        }

        if (priority != 5)
        {
            if (sb.length() > 0)
                sb.append (' ');
            sb.append("Priority: ");
            sb.append(priority);
        }

        if (!isRestoreEnabled())
        {
            if (sb.length() > 0)
                sb.append (' ');
            sb.append("Restore: no");
        }

        if (!isEnforced())
        {
            if (sb.length() > 0)
                sb.append (' ');
            sb.append("Enforce: no");
        }

        if (isNotifying())
        {
            if (sb.length() > 0)
                sb.append (' ');
            sb.append("Notification: no");
        }

        return sb.toString();
    }

    public final void enableClipping()
    {
		setFlag (CLIPPING, true);
    }

    /**
     * Returns only the filled slots, in slot order, so a result index need not equal the slot
     * index. Example: with only slot 1 filled, the result is a one-element array holding
     * taskIds[1].
     */
    public final int [] getTaskIds()
    {
        final boolean [] e = new boolean[]{hasTaskId(0), hasTaskId(1)};
        int [] ids;

        if (e[0])
            if (e[1])
                ids = new int [] {taskIds[0], taskIds[1]};
            else
                ids = new int[] {taskIds[0]};
        else
            if (e[1])
                ids = new int[] {taskIds[1]};
            else
                ids = new int[0];

        return ids;
    }

    /**
     * Allocates four slots filled with Integer.MIN_VALUE. Returns true only when it allocated the
     * array on this call.
     */
    public final boolean ensureLastValues ()
    {
        boolean changed = false;

        if (lastValues == null)
        {
            lastValues = new int[4];
            for (int i=0; i<lastValues.length;i++)
                lastValues[i] = Integer.MIN_VALUE;

            changed = true;
        }

        return changed;
    }

    /**
     * Merges clones of the bundles of the plugin state items into one Bundle, so later items
     * overwrite equal keys. Returns null when no such item has a bundle.
     */
    public final Bundle getExtrasBundle()
    {
        Bundle bundle = null;

        for (ContextBase ci : (List<ContextBase>)items)
        {
            if (ContextBase.isStateType(ci.getType()))
            {
                ProfileContext pc = (ProfileContext)ci;
                if (StateRegistry.isPluginState(pc.getCode()))
                {
                    Bundle b2 = pc.getBundleArg(0).getBundle();
                    if (b2 != null)
                    {
                        if (bundle == null)
                            bundle = new Bundle();
                        bundle.putAll((Bundle)b2.clone());
                    }
                }
            }
        }

        return bundle;
    }

    /**
     * Without a name, the label is the item labels joined by commas with no spaces. Each item
     * contributes its connection name if it has one, or else its display name.
     */
    public final String getLabel (Resources resources)
    {
        String label = "";

        if (hasName())
            label = getName();
        else
        {
            for (int j=0; j<items.size(); j++)
            {
                ContextBase ci = (ContextBase)items.get(j);
                if (j > 0)
                    label += ",";
                if (ci.hasConnectionName())
                    label += ci.getConnectionName();
                else
                    label += ci.getDisplayName(resources);
            }
        }

        return label;
    }

    /**
     * brief lets a connection name replace the description. Type 7 items and state types use their
     * own describe, and other items use their display name. multiLine puts a newline and a tab
     * before each later item, and a tab before the first.
     */
    public final String describeItems (Resources r, boolean brief, boolean multiLine, boolean showLabels)
    {
        StringBuilder sb = new StringBuilder();

        for (int j=0; j<getItemTotal(); j++)
        {
            if (j > 0)
                if (multiLine)
                    sb.append("\n");
                else
                    sb.append(", ");

            ContextBase ci = getItem(j);

            if (multiLine)
                sb.append("\t");

            if (brief && ci.hasConnectionName())
            {
                sb.append(ci.getConnectionName());
            }
            else
            {
                if (showLabels)
                    sb.append(ContextBase.getNameFor(r, ci.getType())).append(": ");

                switch (ci.getType())
                {
                    case 7:
                        sb.append(((TaskerEvent) ci).describe(r, showLabels));
                        break;

                    default:
                        if (ContextBase.isStateType(ci.getType()))
                            sb.append(((ProfileContext) ci).describe(r, showLabels));
                        else
                            sb.append(ci.getDisplayName(r));
                        break;
                }
            }
        }

        return sb.toString();
    }

    @Override
    final public Set listEntities(PackageManager pm)
    {
        // Adds one task reference per filled slot. Equal ids in both slots collapse into one set
        // entry.
        Set result = new HashSet();

        int [] taskIds = getTaskIds();
        for (int id : taskIds)
            result.add(new EntityRef(EntityType.Task, id));

        return result;
    }

    /**
     * A profile node is created up front when profile export is supported or the name matches the
     * spec. Otherwise createResult makes one only when some item yields a child. Returns null when
     * neither happens. When auto is true, the node is also marked selected.
     */
    public final ListNode buildResult(Context context, ExportSpec exportSpec)
    {
        final Resources r = context.getResources();
        ListNode profileItem = null;

        boolean auto = exportSpec.supports(r, FeatureKind.UserProfile);

        // match string has been entered
        final boolean matched = hasName() && exportSpec.matches(getName());

        if (matched || auto)
            profileItem = new ListNode(FeatureKind.UserProfile,
                    hasName() ? getName() : ResourceUtil.getString(r, 966), matched, this);

        for (int j=0; j<getItemTotal(); j++)
        {
            ContextBase ci = getItem(j);

            final ListNode childItem = ci.makeItem(context, exportSpec);
            if (childItem != null)
            {
                if (profileItem == null)
                    profileItem = createResult(r, exportSpec);

                profileItem.addChild(childItem);
            }
        }

        if (profileItem != null && auto)
            profileItem.selected = true;

        return profileItem;
    }

    /**
     * Creates a node with matched false. An unnamed profile uses a fixed resource string as its
     * title.
     */
    public final ListNode createResult(Resources r, ExportSpec exportSpec)
    {
        ListNode profileItem;

        profileItem = new ListNode(FeatureKind.UserProfile,
                hasName() ? getName() : ResourceUtil.getString(r, 966), false, this);

        if (exportSpec.supports(r, FeatureKind.UserProfile))
            profileItem.selected = true;

        return profileItem;
    }

    @Override
    public final EntityType getType() { return EntityType.Profile; }

    /**
     * Moves the repeat count and limit from the old id's preference keys to the new id. It reads
     * both values, clears them under the old id, switches id, then writes them under the new id.
     * The order matters because every preference key is built from id.
     */
    public final void setId (int profileId)
    {
		int repeatCount = getRepeatCount();
		boolean wasLimited = isLimited();

		setLimited(false);
		setRepeatCount(0);

		id = profileId;

		setRepeatCount(repeatCount);
		setLimited(wasLimited);
    }

    public final void setTaskId (int typeIndex, int taskId)
    {
        // typeIndex must be 0 or 1. Passing -1 as taskId empties the slot, as clearTaskId does.
        taskIds[typeIndex] = taskId;
    }

    public final void relinkItems (PackageManager pm, ProfileDataSource ds)
    {
        for (ContextBase ci : (List<ContextBase>)items)
            ci.onPackageChanged(pm, ds);
    }

    /**
     * Ids are looked up as Integer keys after autoboxing, and ids missing from the map stay
     * unchanged. Example: if slot 0 holds 12 and remap maps 12 to 40, slot 0 becomes 40.
     */
    public final void remapTaskTypes (Map remap)
    {
        // go through taskid list and remap any entries
        for (int i=0; i<2; i++)
        {
            if (hasTaskId(i))
            {
                int oldId = taskIds[i];
                if (remap.containsKey(oldId))
                {
                    Integer newId = (Integer)remap.get(oldId);
                    TaskerLog.logInfo("TaskerProfile", "profile: " + getDisplayName() + ": remap task type " + i + ", " + oldId + " -> " + newId);
                    taskIds[i] = newId;
                }
            }
        }
    }

    public final boolean hasTaskId (int typeIndex)
    {
        return taskIds[typeIndex] != -1;
    }


	// add an item, replacing any existing item of the same type
	public final void putItem (ContextBase item)
	{
		final int index = indexOfItem (item.getType());
		if (index == -1)
			items.add (item);
		else
			items.set(index, item);
	}

    /**
     * Shares the source's array object rather than copying it, so later setOverride calls on
     * either profile change both.
     */
    public final void copyRemapCache(TaskerProfile source)
    {
        lastValues = source.lastValues;
    }

    public final boolean isCoolingDown(long lastActiveTime)
    {
        return getRemainingCooldown(lastActiveTime) > 0;
    }

	/**
	 * True if any item is an event of type 7, or a type 1 time condition whose range is empty for
	 * this context. The loop stops at the first such item.
	 */
	public final boolean requiresSetup (Context context)
	{
		boolean result = false;

        for (ContextBase ci : (List<ContextBase>)items)
        {
            final int type = ci.getType();
            if (type == 7)
                result = true;
            else if (type == 1)
            {
                if (((TimeCondition)ci).isEmptyRange(context))
                    result = true;
            }

            if (result)
                break;
        }

		return result;
	}

	/**
	 * Returns the milliseconds until lastActiveTime plus the cooldown. The value is negative once
	 * that moment has passed, and 0 when the clock reads earlier than lastActiveTime. Example: a
	 * 30 s cooldown last active 10 s ago gives 20000.
	 */
	public final long getRemainingCooldown (long lastActiveTime)
	{
        long remainingMs;

		long nowTime = System.currentTimeMillis();
        // 1000L makes the multiplication long, so large cooldowns do not overflow int.
        long offTime = lastActiveTime + cooldownSeconds * 1000L;
        if (nowTime < lastActiveTime)
        {
            // clock moved backwards: treat cooldown as over
            final long msInFuture = lastActiveTime - nowTime;
            // Only a gap of 2 seconds or more is logged.
            if (msInFuture >= 2000L)
                TaskerLog.logWarn("TaskerProfile", "prof " + getDisplayName() + " nowTime (" + nowTime + ") < lastActiveTime (" + lastActiveTime + ") (time set backwards ?), return 0 cooldown");
            remainingMs = 0;
        }
        else
        {
            remainingMs = offTime - nowTime;
        }

        return remainingMs;
	}

    public final void setPriority (int value)
    {
        priority = value;
    }

    /**
     * Writes 0, not the Integer.MIN_VALUE marker, into the slot. Does nothing while the array is
     * unallocated.
     */
    public final void clearOverride (int which, int to)
    {
        if (lastValues != null)
            lastValues[which] = 0;
    }

    /**
     * The value is in seconds; toPacked saves it as cldm.
     */
    public final void setCooldown (int value)
	{
        cooldownSeconds = value;
	}

    /**
     * which must be from 0 to 3, the four slots ensureLastValues allocates.
     */
    public final void setOverride (int which, int to)
    {
        ensureLastValues();
        lastValues[which] = to;
    }

	public final void setNotificationFlag (boolean value)
	{
		setFlag (NOTIFYING, value);
	}

	public final void setDoNotDisturb (boolean value)
	{
		setFlag (DND, value);
	}

	/**
	 * When to equals the stored value, returns Integer.MIN_VALUE and leaves the slot unchanged.
	 * Otherwise stores to and returns it. Example: with 3 stored, to 3 gives MIN_VALUE, and to 5
	 * stores and returns 5.
	 */
	public final int swapOverride(int which, int to)
	{
        ensureLastValues();

        if (to == lastValues[which])
            to = Integer.MIN_VALUE;
        else
            lastValues[which] = to;

        return to;
    }
    
    public final ContextBase getItem(int i)
    {
    	return (ContextBase)items.get(i);
    }

    /**
     * Example: prefix x on a profile named Home gives profile=x:Home. An unnamed profile gets anon
     * in place of the name.
     */
    public final String getDisplayKey(String prefix)
    {
        String key = "profile=" + prefix;
        key += ":" + (hasName() ? getName() : "anon");
        return key;
    }

	public final void setRestore(boolean r)
	{
		// The bit is inverted: setRestore(true) clears RESTORE.
		setFlag (RESTORE, !r);
	}

    /**
     * Returns the id that was in the slot, which is -1 if the slot was already empty.
     */
    public final int clearTaskId (int typeIndex)
    {
    	int oldId = taskIds[typeIndex];
        taskIds[typeIndex] = -1;
        return oldId;
    }

	public final void setEnforce(boolean r)
	{
		// The bit is inverted: setEnforce(true) clears ENFORCE.
		setFlag (ENFORCE, !r);
	}

	/**
	 * Empties every slot holding taskId, so both slots clear if both match.
	 */
	public final void clearTaskIdsOf (int taskId)
	{
		for (int i=0; i<taskIds.length; i++)
			if (taskIds[i] == taskId)
				clearTaskId(i);
	}

    // returns item removed, or null
    public final ContextBase removeItem(int type)
    {
        ContextBase result = null;

        // Only the first item of the type is removed.
        for (int i=0; i<items.size(); i++)
            if (((ContextBase)items.get(i)).getType() == type)
            {
                result = (ContextBase)items.remove(i);
                break;
            }

        return result;
    }

	public final int getItemType(int i)
	{
		return ((ContextBase)items.get(i)).getType();
	}

    public final void setLimited (boolean value)
    {
        // Stores false instead of removing the key. commit writes synchronously.
        getLimitPrefs().edit().putBoolean(Integer.toString(id), value).commit();
    }

    public final void setItemsEnabled (boolean aValue)
    {
        // set all items to given value
        for (ContextBase ci : (List<ContextBase>)items)
            ci.setFlagE(aValue);
    }


	public final boolean hasItemType (int type)
	{
		// Finds by type number through findItem.
		boolean present = findItem (type) != null;
		return present;
	}

    /**
     * Option bit 2 removes CLIPPING from the saved flags and writes it as clp, and writes dod when
     * DND is set; DND also stays in flags. Option bit 1 adds the limit and repeats preference
     * values. Defaults are omitted: flags 0, priority 5, cooldown 0 and empty task slots.
     */
    @Override
    public final PackedData toPacked(int options)
    {
        PackedData pd = new PackedData ("Profile", 2);

        super.save(pd, options);

        int saveFlags = flags;

        if ((options & 2) > 0)
        {
            saveFlags &= (~CLIPPING);
            if (isClipping())
                pd.putBoolean("clp", true);

            if (isDoNotDisturb())
                pd.putBoolean("dod", true);
        }

        if ( saveFlags > 0 )
            pd.putInt("flags", saveFlags);

        pd.putInt("id", id);

        if (priority != 5)
            pd.putInt("pri", priority);

        if (cooldownSeconds != 0)
            pd.putInt("cldm", cooldownSeconds);

        if ((options & 1) > 0)
        {
            if (isLimited())
                pd.putBoolean("limit", isLimited());

            if (getRepeatCount() > 0)
                pd.putInt("repeats", getRepeatCount());
        }

        for (int i=0; i<2; i++)
            if (taskIds[i] != -1)
                pd.putInt(PackedData.indexedKey("mid", i), taskIds[i]);

        pd.putList("con", items, options);

        return pd;
    }

    public final boolean isDoNotDisturb()
    {
        return (flags & DND) > 0;
    }

	/**
	 * Returns the first item of the type, or null when none exists.
	 */
	public final ContextBase findItem (int itemType)
	{
		ContextBase item = null;

		for (ContextBase ci : (List<ContextBase>)items)
		{
			if (ci.getType() == itemType)
			{
				item = ci;
				break;
			}
		}

		return item;
	}

	public final int getTaskId (int index)
	{
		return taskIds[index];
	}

	public final boolean isNotifying()
	{
		return (flags & NOTIFYING) > 0;
	}

    /**
     * A value of 0 removes the key instead of storing 0. getRepeatCount reads both as 0.
     */
    public final void setRepeatCount (int value)
    {
    	final SharedPreferences prefs = getCountPrefs();
        final SharedPreferences.Editor editor = prefs.edit();
        final String idStr = Integer.toString(id);

        if (value == 0)
            editor.remove(idStr);
        else
            editor.putInt (idStr, value);

        editor.commit();
    }

	public final int getOverride (int which)
	{
		// Returns Integer.MIN_VALUE while the array is unallocated.
		return lastValues == null ? Integer.MIN_VALUE : lastValues[which];
	}

	public final String getDisplayName()
	{
		// Falls back to the id as text when the profile has no name.
		return hasName() ? getName() : String.valueOf(id);
	}

    public final int getPriority() { return priority; }

    public final int getCooldown()
    {
        return cooldownSeconds;
    }

	public final boolean isRestoreEnabled()
	{
		// A clear bit means restore is on.
		return (flags & RESTORE) == 0;
	}

    public final boolean isEnforced()
	{
		// A clear bit means enforcement is on.
		return (flags & ENFORCE) == 0;
	}

	/**
	 * Counts items whose isFlagE is false. countSpecial counts the rest, so the two counts add up
	 * to the item total.
	 */
	public final int countActive()
	{
		int active = 0;

		for (int i=0; i<getItemTotal(); i++)
			if (!getItem(i).isFlagE())
				active++;

		return active;
	}

	public final int countSpecial()
	{
		int special = 0;

		for (int i=0; i<items.size(); i++)
			if (((ContextBase)items.get(i)).isFlagE())
				special++;

		return special;
	}

    /**
     * Also true for a profile with no items, since 0 equals 0.
     */
    public final boolean allItemsSpecial()
    {
        return countSpecial() == items.size();
    }

	public final void resetItems()
	{
		// Clears flag E on every item.
		for (int i=0; i<items.size(); i++)
			((ContextBase)items.get(i)).clearFlagE();
	}

	public final int getItemTotal()
	{
		return items.size();
	}

}
