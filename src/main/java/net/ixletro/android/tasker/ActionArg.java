package net.ixletro.android.tasker;

import android.content.pm.PackageManager;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Base of every action argument kind. It packs to and from PackedData; the one field every kind
 * shares is an optional variable name that stands in for the value at run time.
 */
public abstract class ActionArg implements ActionSerializable
{
    protected String varName = null;
    private boolean stale = false;

    public ActionArg()
    {
    }

    /**
     * Reads the shared fields; a null data leaves the defaults, as the kinds' own constructors do.
     */
    public ActionArg(PackedData data, String type, int version)
    {
        if (data == null)
            TaskerLog.logWarn("ActionArg", type + " v" + version + ": no stored data, using defaults");
        else
            varName = data.getString("var");
    }

    public final void saveTo(PackedData data)
    {
        if (varName != null)
            data.putString("var", varName);
    }

    public final PackedData toXmlNode(int flags)
    {
        return serialize(flags);
    }

    /**
     * Kinds override one of toBundle and serialize with their packing.
     */
    public PackedData toBundle(int flags)
    {
        return serialize(flags);
    }

    public PackedData serialize(int flags)
    {
        return toBundle(flags);
    }

    public final boolean isVariable()
    {
        return varName != null;
    }

    public final String getVarName()
    {
        return varName;
    }

    public final String getVariable()
    {
        return varName;
    }

    public final void setVariable(String name)
    {
        varName = name;
    }

    /**
     * Complete means that the argument holds something an action can run on: text, an app, or a
     * variable; the other kinds say for themselves.
     */
    public boolean isComplete()
    {
        if (this instanceof StringArg)
            return ((StringArg)this).hasValue() && ((StringArg)this).getValue().length() > 0;
        if (this instanceof AppArg)
            return ((AppArg)this).hasPackage();
        return varName != null;
    }

    /**
     * Adds the tasks, scenes and profiles that the argument names to set; the kinds that name none
     * add nothing.
     */
    public void collectReferences(Set set, int code, int index, String scene)
    {
    }

    public final boolean isStale()
    {
        return stale;
    }

    /**
     * Marks the argument stale when the app it names is no longer installed or a task, scene or
     * profile it names is gone from ds.
     */
    public final void onPackageChanged(PackageManager pm, ProfileDataSource ds, int code, int index)
    {
        stale = false;
        if (this instanceof AppArg && ((AppArg)this).hasPackage())
        {
            try
            {
                pm.getPackageInfo(((AppArg)this).getPackageName(), 0);
            }
            catch (PackageManager.NameNotFoundException e)
            {
                stale = true;
            }
        }
        Set refs = new HashSet();
        collectReferences(refs, code, index, null);
        for (Iterator i = refs.iterator(); i.hasNext(); )
        {
            EntityRef ref = (EntityRef)i.next();
            if (!ds.hasEntityRef(ref))
                stale = true;
        }
    }

    public final void execute(PackageManager pm, ProfileDataSource ds, int code, int index, String scene, String projectId, Task parentTask)
    {
        onPackageChanged(pm, ds, code, index);
        if (stale)
            TaskerLog.logWarn("ActionArg", "project " + projectId + " action " + code + " arg " + index + ": refers to something missing");
    }
}
