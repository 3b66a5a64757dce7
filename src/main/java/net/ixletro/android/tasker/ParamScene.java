/*
 * Holds the scene name of a scene argument (kind 6), reading it from and writing it to a
 * PackedData record tagged "Scene", and reports it as a scene reference once it is set.
 */
package net.ixletro.android.tasker;

import java.util.Set;

/**
 * Scene action argument (kind 6): names the scene that the action works on.
 */
public class ParamScene extends ActionArg
{
    private String name;

    public ParamScene()
    {
        name = "";
    }

    public ParamScene(PackedData data)
    {
        super(data, "Scene", 1);
        // A null record or one with no "name" key gives the empty name, which is how serialize
        // stores an unnamed argument.
        name = data != null && data.has("name") ? data.getString("name") : "";
    }

    public PackedData serialize(int flags)
    {
        PackedData data = new PackedData("Scene", 1);
        super.saveTo(data);
        if (name.length() > 0)
            data.putString("name", name);
        return data;
    }

    public final String getName()
    {
        return name;
    }

    public boolean isComplete()
    {
        return name.length() > 0;
    }

    public void collectReferences(Set set, int code, int index, String scene)
    {
        if (name.length() > 0)
            set.add(new EntityRef(EntityType2.Scene, name));
    }
}
