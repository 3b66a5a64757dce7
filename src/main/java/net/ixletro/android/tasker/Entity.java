/*
 * Base class for stored items with a name, optional description, lock and selection flags, edit
 * and creation times, per-field privacy levels and an optional bundle of string variables. load
 * and save move these fields to and from PackedData under fixed keys, and save leaves out unset
 * values. getDependencies follows references, through subclass listEntities and the DataStore, to
 * every reachable entity.
 */
package net.ixletro.android.tasker;

import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public abstract class Entity
{

    private boolean locked;
    private boolean selected;
    private String name;
    private long editDate;
    private long createDate;
    /**
     * Null until putVariable, getBundle, setBundle or mergeVars supplies one. hasBundle checks for
     * it without creating it.
     */
    private Bundle vars;
    private AccessLevel namePrivacy;
    private AccessLevel descriptionPrivacy;
    private String description;
    /**
     * Indexed by EntityType ordinal, so its four entries must follow the enum's declaration order.
     */
    private static int typeNameIds[] = {
        1865, 1272, 1215, 478
    };

    public Entity()
    {
        vars = null;
        selected = false;
        description = null;
        namePrivacy = AccessLevel.Unset;
        descriptionPrivacy = AccessLevel.Unset;
        name = null;
        locked = false;
        editDate = System.currentTimeMillis();
        createDate = System.currentTimeMillis();
    }

    public static int getTypeNameId(EntityType type)
    {
        return typeNameIds[type.ordinal()];
    }

    /**
     * Walks depth-first. Each reference not yet in the set is added before its entity is resolved
     * and walked, so reference cycles end rather than recursing forever. A null entity ends that
     * branch.
     */
    private static void collectEntities(PackageManager packagemanager, DataStore dataStore, Entity entity, Set set)
    {
        if(entity == null)
            return;
        Iterator iterator = entity.listEntities(packagemanager).iterator();
        do
        {
            if(!iterator.hasNext())
                break;
            EntityRef ref = (EntityRef)iterator.next();
            boolean flag = false;
            Iterator seen = set.iterator();
            do
            {
                if(!seen.hasNext())
                    break;
                // Matches by scanning with EntityRef.equals instead of relying on hashCode through
                // set.contains.
                if(((EntityRef)seen.next()).equals(ref))
                    flag = true;
            } while(true);
            if(!flag)
            {
                set.add(ref);
                if(ref.canResolve())
                    collectEntities(packagemanager, dataStore, dataStore.resolveEntity(ref), set);
            }
        } while(true);
    }

    public static void putLocalValue(Bundle bundle, String s, String s1)
    {
        bundle.putString(s, s1);
    }

    public abstract Set listEntities(PackageManager packagemanager);

    /**
     * The result holds every reachable reference. This entity's own reference appears only if some
     * chain leads back to it.
     */
    public final Set getDependencies(PackageManager packagemanager, DataStore dataStore)
    {
        HashSet dependencies = new HashSet();
        collectEntities(packagemanager, dataStore, this, dependencies);
        return dependencies;
    }

    public abstract EntityType getType();

    /**
     * With no bundle, the argument itself becomes this entity's bundle. Passing the current bundle
     * does nothing. Otherwise each non-null getString value is copied in, overwriting a same-named
     * variable, and the other keys are logged.
     */
    public final void mergeVars(Bundle bundle)
    {
        if(hasBundle())
        {
            if(bundle == getBundle())
                TaskerLog.debug("Entity", "not copying, same bundle");
            else
            {
                for(String s : bundle.keySet())
                {
                    String value = bundle.getString(s);
                    if(value != null && value.getClass() == String.class)
                    {
                        vars.putString(s, value);
                        continue;
                    }
                    TaskerLog.error("Entity", "mergeVars: non-string: " + value);
                }
            }
        } else
        {
            vars = bundle;
        }
    }

    public final void setName(String s)
    {
        name = s;
    }

    public final void putVariable(String s, String s1)
    {
        if(vars == null)
            vars = new Bundle();
        vars.putString(s, s1);
    }

    /**
     * Missing dates fall back to the current time and a missing lock to false. Each privacy level
     * keeps its current value unless its attribute is present.
     */
    public final void load(PackedData data)
    {
        name = data.getString("nme");
        description = data.optString("descr", null);
        locked = data.getBoolean("lk", false);
        editDate = data.getLong("edate", System.currentTimeMillis());
        createDate = data.getLong("cdate", System.currentTimeMillis());
        String s = data.getAttribute("nme", "privacy");
        if(s != null)
            namePrivacy = VisibilityIcons.parse(s);
        String s1 = data.getAttribute("descr", "privacy");
        if(s1 != null)
            descriptionPrivacy = VisibilityIcons.parse(s1);
    }

    protected final void save(PackedData data, int i)
    {
        if(name != null)
            data.putString("nme", name);
        if(description != null)
            data.putString("descr", description);
        // Flag bit 2 suppresses the lock, and an unlocked entity writes no lk key: flags 2 never
        // write it, and flags 0 write it only when locked.
        if((i & 2) == 0 && locked)
            data.putBoolean("lk", locked);
        data.putLong("edate", editDate);
        data.putLong("cdate", createDate);
        if(namePrivacy != AccessLevel.Unset)
            data.putAttribute("nme", "privacy", namePrivacy.toString());
        if(descriptionPrivacy != AccessLevel.Unset)
            data.putAttribute("descr", "privacy", descriptionPrivacy.toString());
    }

    public final void setSelected(boolean flag)
    {
        selected = flag;
    }

    public final void setBundle(Bundle bundle)
    {
        vars = bundle;
    }

    public final void removeVariable(String s)
    {
        if(vars != null)
            vars.remove(s);
    }

    public final void setLocked(boolean flag)
    {
        locked = flag;
    }

    public final boolean isSelected()
    {
        return selected;
    }

    public final boolean isLocked()
    {
        return locked;
    }

    public final boolean hasVariable(String s)
    {
        return vars != null && vars.containsKey(s);
    }

    /**
     * Unlike getBundle, this never creates a bundle; without one it logs an error and returns
     * null.
     */
    public final String getVariable(String s)
    {
        if(vars == null)
        {
            TaskerLog.error("Entity", "getVariable: no bundle");
            return null;
        } else
        {
            return vars.getString(s);
        }
    }

    /**
     * Being selected protects an entity just as being locked does.
     */
    public final boolean isProtected()
    {
        return locked || selected;
    }

    public final long getCreateDate()
    {
        return createDate;
    }

    public final void touchCreateDate()
    {
        createDate = System.currentTimeMillis();
    }

    /**
     * Logs and returns "???" when no name is set; use hasName to tell the two cases apart.
     */
    public final String getName()
    {
        if(hasName())
        {
            return name;
        } else
        {
            TaskerLog.error("Entity", "getName: " + getType().toString() + ": not set");
            return "???";
        }
    }

    public final boolean hasName()
    {
        return name != null;
    }

    public final long getEditDate()
    {
        return editDate;
    }

    public final void touchEditDate()
    {
        editDate = System.currentTimeMillis();
    }

    public final boolean hasBundle()
    {
        return vars != null;
    }

    public final Bundle getBundle()
    {
        if(vars == null)
            vars = new Bundle();
        return vars;
    }
}
