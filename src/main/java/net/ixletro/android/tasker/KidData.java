/*
 * Holds the settings of a generated child app: package name, version number and name, minimum
 * version, launch id, map key, a flag word, named boolean features and extra permissions. It is
 * read from and written to a PackedData tagged "Kid", directly or as a child entry of a parent
 * through fromVo and storeKid. toBundle writes only values that differ from the defaults, and the
 * reading constructor falls back to those same defaults for absent keys. The feature map and
 * permission set stay null until their first entry is added, and the has* methods test for that.
 */
package net.ixletro.android.tasker;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public final class KidData implements Copyable
{


    private int launchId;
    private int minVersion;
    private int versionNumber;
    private String mapKey;
    private String packageName;
    private String versionName;
    /**
     * Null until addPerm first runs; hasPerms tests this.
     */
    private Set extraPerms;
    /**
     * Maps feature name to Boolean; null until the first feature is put.
     */
    private HashMap features;
    /**
     * Bit 0 is the enabled flag, read by isEnabled and changed by setEnabledFlag.
     */
    private int flags;

    public KidData()
    {
        packageName = null;
        versionNumber = 1;
        versionName = "1.0";
        launchId = -1;
        minVersion = 14;
        mapKey = null;
        flags = 0;
        features = null;
        extraPerms = null;
    }

    /**
     * The no-arg defaults are set first, then overwritten from params; vnme falls back to null
     * rather than "1.0", so an absent name makes getDisplayVersion show "v" plus the number.
     */
    public KidData(PackedData params)
    {
        packageName = null;
        versionNumber = 1;
        versionName = "1.0";
        launchId = -1;
        minVersion = 14;
        mapKey = null;
        flags = 0;
        features = null;
        extraPerms = null;
        packageName = params.optString("pkg", null);
        versionNumber = params.optInt("vnum", 1);
        versionName = params.optString("vnme", null);
        launchId = params.optInt("launchID", -1);
        minVersion = params.optInt("vMin", 14);
        flags = params.optInt("flgs", 0);
        mapKey = params.optString("mapKey", null);
        String s;
        // each feature is stored as its name followed by ":y" or ":n"
        for (int i = 0; params.has(s = PackedData.indexedKey("feat", i)); i++)
        {
            // Only runs once a feature entry exists, so features stays null when params holds
            // none.
            initFeatures();
            String s1 = params.getString(s);
            // The last two characters are the suffix and the rest the name, e.g. "wifi:y" gives
            // "wifi" and true; any suffix but ":y" reads as false. Each entry must be at least two
            // characters long for these substrings.
            String s2 = s1.substring(-2 + s1.length(), s1.length());
            String s3 = s1.substring(0, -2 + s1.length());
            boolean flag = s2.equals(":y");
            features.put(s3, Boolean.valueOf(flag));
        }

        String s4;
        // Indexed keys are read from index 0 up to the first missing one, so stored entries must
        // be contiguous; repeated permissions collapse in the set.
        for (int j = 0; params.has(s4 = PackedData.indexedKey("eperm", j)); j++)
            addPerm(params.getString(s4));

    }

    /**
     * Returns null when k has no "Kid" child, so callers must check the result.
     */
    public static KidData fromVo(PackedData k)
    {
        boolean hasKid = k.has("Kid");
        PackedData params = null;
        if(hasKid)
            params = k.getChild("Kid");
        return hasKid ? new KidData(params) : null;
    }

    public static void storeKid(PackedData k, KidData kid)
    {
        // A null kid writes nothing, which fromVo later reads back as null.
        if (kid != null)
            k.putChild("Kid", kid.toBundle(0));
    }

    @Override
    public final PackedData toBundle(int tagId)
    {
        PackedData k = new PackedData("Kid", 1);
        // tagId is not used here. Each field is written only when it differs from the fallback the
        // reading constructor uses, so absent keys read back as the same values.
        if (flags != 0)
            k.putInt("flgs", flags);
        if (minVersion != 14)
            k.putInt("vMin", minVersion);
        if (packageName != null)
            k.putString("pkg", packageName);
        if (mapKey != null)
            k.putString("mapKey", mapKey);
        if (hasVersionName())
            k.putString("vnme", versionName);
        if (versionNumber != 1)
            k.putInt("vnum", versionNumber);
        if (launchId != -1)
            k.putInt("launchID", launchId);
        if (features != null)
        {
            int i = 0;
            // Indices follow HashMap iteration order, so feature order is not kept across a round
            // trip; the counter keeps indices contiguous as the reader needs.
            for (Map.Entry entry : (Set<Map.Entry>) features.entrySet())
                k.putString(PackedData.indexedKey("feat", i++), (new StringBuilder()).append((String)entry.getKey()).append(((Boolean)entry.getValue()).booleanValue() ? ":y" : ":n").toString());

        }
        if (extraPerms != null)
        {
            int j = 0;
            for (String s : (Set<String>) extraPerms)
                k.putString(PackedData.indexedKey("eperm", j++), s);

        }
        return k;
    }

    private void initFeatures()
    {
        if (features == null)
            features = new HashMap();
    }

    /**
     * Builds three dot-joined groups of three random lowercase letters, e.g. "kqz.abf.mte"; 97 is
     * 'a' and nextInt(26) picks an offset up to 'z'.
     */
    public final void generateRandomName()
    {
        StringBuilder stringbuilder = new StringBuilder();
        for (int i = 0; i < 3; i++)
        {
            if (stringbuilder.length() > 0)
                stringbuilder.append('.');
            for (int j = 0; j < 3; j++)
                stringbuilder.append((char)(97 + (new Random()).nextInt(26)));

        }

        packageName = stringbuilder.toString();
    }

    public final void setLaunchId(int i)
    {
        launchId = i;
    }

    public final void addPerm(String s)
    {
        if (extraPerms == null)
            extraPerms = new HashSet();
        extraPerms.add(s);
    }

    public final void putFeature(String s, boolean flag)
    {
        initFeatures();
        features.put(s, Boolean.valueOf(flag));
    }

    public final void setEnabledFlag(boolean flag)
    {
        // Changes bit 0 only: -2 has every bit set but bit 0, so flags 3 with false gives 2.
        if (flag)
            flags = 1 | flags;
        else
            flags = -2 & flags;
    }

    public final Set getPerms()
    {
        // Returns the field itself, or null before any permission was added.
        return extraPerms;
    }

    public final void setMinVersion(int i)
    {
        minVersion = i;
    }

    public final void setMapKey(String s)
    {
        mapKey = s;
    }

    public final void setVersionNumber(int i)
    {
        versionNumber = i;
    }

    public final boolean hasPerms()
    {
        return extraPerms != null;
    }

    public final boolean hasFeature(String s)
    {
        return features != null && features.containsKey(s);
    }

    public final boolean hasFeatures()
    {
        return features != null;
    }

    public final boolean getFeature(String s)
    {
        // Unboxes the stored value, so the name must be present (see hasFeature); a missing name
        // or null map throws NullPointerException.
        return ((Boolean)features.get(s)).booleanValue();
    }

    public final Set getFeatureNames()
    {
        return features.keySet();
    }

    public final void setPackageName(String s)
    {
        packageName = s;
    }

    public final void setVersionName(String s)
    {
        versionName = s;
    }

    public final boolean isEnabled()
    {
        return (flags & 1) != 0;
    }

    public final String getMapKey()
    {
        return mapKey;
    }

    public final boolean hasMapKey()
    {
        return mapKey != null;
    }

    public final int getLaunchId()
    {
        return launchId;
    }

    public final String getPackageName()
    {
        return packageName;
    }

    public final int getVersionNumber()
    {
        return versionNumber;
    }

    public final int getMinVersion()
    {
        return minVersion;
    }

    /**
     * Uses versionName when non-empty, else "v" plus the number, e.g. number 4 gives "v4".
     */
    public final String getDisplayVersion()
    {
        if (TextUtils.isEmpty(versionName))
            return (new StringBuilder()).append("v").append(versionNumber).toString();
        else
            return versionName;
    }

    public final boolean hasVersionName()
    {
        return !TextUtils.isEmpty(versionName);
    }

    public final void incrementVersion()
    {
        versionNumber = 1 + versionNumber;
    }

    /**
     * Derives the name from the current number, so calling it after incrementVersion on 2 gives
     * "v3".
     */
    public final void resetVersionName()
    {
        versionName = (new StringBuilder()).append("v").append(versionNumber).toString();
    }

}
