package net.ixletro.android.tasker;

import android.content.Context;
import android.os.Bundle;

import java.util.Iterator;

/**
 * Bundle action argument (kind 5): a plugin's configuration with the summary it shows.
 */
public class BundleArg extends ActionArg
{
    // the plugin's summary of its settings, as the plugin API names it
    public static final String BLURB = "com.twofortyfouram.locale.intent.extra.BLURB";

    protected Bundle data;

    public BundleArg()
    {
        data = null;
    }

    public BundleArg(PackedData packed)
    {
        super(packed, "Bundle", 1);
        data = packed != null && packed.has("val") ? unpack(packed.getBundle("val")) : null;
    }

    public PackedData serialize(int flags)
    {
        PackedData packed = new PackedData("Bundle", 1);
        super.saveTo(packed);
        if (data != null)
            packed.put("val", new PackedData(data));
        return packed;
    }

    // the stored bundle without the type and version that packing adds
    private static Bundle unpack(PackedData packed)
    {
        Bundle b = packed.toBundle();
        b.remove(":type");
        b.remove(":ver");
        return b;
    }

    public final void setBundle(Bundle b)
    {
        data = b;
    }

    public final Bundle getData()
    {
        return data;
    }

    public final Bundle getBundle()
    {
        return data;
    }

    public final boolean hasExtras()
    {
        return data != null && !data.isEmpty();
    }

    /**
     * A copy of the bundle with the variables in its texts replaced by their values.
     */
    public final Bundle getExpandedBundle(Context context, String name, Bundle vars)
    {
        Bundle result = new Bundle(data);
        for (Iterator i = data.keySet().iterator(); i.hasNext(); )
        {
            String key = (String)i.next();
            Object v = data.get(key);
            if (v instanceof String)
                result.putString(key, VariableStore.getVariableValue(context, (String)v, vars));
        }
        TaskerLog.logInfo("BundleArg", name + ": expanded " + result.size() + " values");
        return result;
    }

    public final String getText()
    {
        return getSummary();
    }

    public final String getValue()
    {
        return getSummary();
    }

    public final boolean isValid()
    {
        return data != null;
    }

    public boolean isComplete()
    {
        return data != null;
    }

    /**
     * The summary that the plugin's edit screen left in the bundle, or "" without one.
     */
    public final String getSummary()
    {
        String s = data == null ? null : data.getString(BLURB);
        return s == null ? "" : s;
    }
}
