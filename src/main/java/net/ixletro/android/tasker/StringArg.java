/*
 * Wraps a single string action argument and converts it to and from a PackedData tagged "Str" at
 * version 3. The value can be stored encrypted with StreamCrypt, and checkKey runs before each
 * encrypt or decrypt call. collectReferences inspects the value to record which scenes, scene
 * elements, tasks or profiles an action names.
 */
package net.ixletro.android.tasker;

import android.text.TextUtils;

import java.util.Set;

public class StringArg extends ActionArg implements Copyable
{

    String value;

    public StringArg()
    {
        value = "";
    }

    /**
     * flag marks the stored value as encrypted; a missing value becomes "", and data older than
     * version 3 has its variable references passed through toCamelCaseRefs.
     */
    public StringArg(PackedData params, boolean flag)
    {
        super(params, "Str", 3);
        if (params == null)
        {
            value = "";
        } else
        {
            value = params.getString("val");
            if (value != null && flag)
            {
                checkKey();
                value = StreamCrypt.decryptString("!(%)(DJJJ!!", value);
            }
            if (value == null)
                value = "";
            else
            if (params.getVersion() < 3)
                value = VariableStore.toCamelCaseRefs(value);
        }
    }

    public StringArg(String s)
    {
        value = "";
        value = s;
    }

    private PackedData buildVo(int version, boolean flag)
    {
        // version is not used; output is always built at version 3. An empty value is left out,
        // and the reading constructor turns it back into "".
        PackedData params = new PackedData("Str", 3);
        super.saveTo(params);
        params.declareKey("val");
        String s;
        if (flag)
        {
            checkKey();
            s = StreamCrypt.encryptString("!(%)(DJJJ!!", value);
        } else
        {
            s = value;
        }
        if (s != null && s.length() > 0)
        {
            params.putString("val", s);
        }
        return params;
    }

    private static void checkKey() {
        
        // Has DataStore verify the cipher key when StreamCrypt does not hold it yet.
        if(!StreamCrypt.hasKey("!(%)(DJJJ!!"))
            DataStore.verifyCipherKey();
    }

    public static int getVersion() {
        return 3;
    }

    public static boolean isSupportedType(String s) {
        return s.equals("c") || s.equals("pp");
    }

    public static String getTypeName() {
        return "Str";
    }

    public final PackedData toVo(int version, boolean flag)
    {
        return buildVo(version, flag);
    }

    public final void setValue(String s)
    {
        value = s;
    }

    @Override
    public final PackedData toBundle(int tagId)
    {
        return buildVo(tagId, false);
    }

    public final void replaceInValue(String s, String s1)
    {
        // s is a regular expression and s1 a replacement string, so characters such as '.' or '$'
        // in them are special.
        if (!TextUtils.isEmpty(value))
            value = value.replaceAll(s, s1);
    }

    public final void collectReferences(Set set, int i, int j, String s1)
    {
        if (value != null && value.length() > 0)
        {
            String s = value;
            // Empty values and values starting with the variable prefix are skipped.
            if (s.charAt(0) != VariableStore.prefixChar)
            {
                String s2 = ActionSpecs.getOptionLabel(i, j);
                if (s2.equals("sname"))
                    set.add(new EntityRef(EntityType2.Scene, s));
                else
                if (s2.equals("sename"))
                {
                    // Scene elements are keyed as scene name, ":::" and element name, e.g.
                    // "Main:::Button1"; s1 must be non-empty and not a variable, the value must
                    // hold no "%", and action 65 argument 1 is excluded.
                    if ((i != 65 || j != 1) && !s1.isEmpty() && s1.charAt(0) != VariableStore.prefixChar && !s.contains("%"))
                        set.add(new EntityRef(EntityType2.SceneElement, (new StringBuilder()).append(s1).append(":::").append(s).toString()));
                } else
                if (s2.equals("m"))
                    set.add(new EntityRef(EntityType2.Task, s));
                else
                if (s2.equals("prof"))
                    set.add(new EntityRef(EntityType2.Profile, s));
            }
        }
    }

    public final boolean hasValue()
    {
        return value != null;
    }

    public final String getValue()
    {
        return value;
    }

}
