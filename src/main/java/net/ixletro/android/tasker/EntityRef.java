package net.ixletro.android.tasker;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * A reference to an item by type and either name or id; a scene element is named
 * "scene:::element".
 */
public final class EntityRef
{
    private final EntityType2 type;
    private final String name;
    private final int id;

    public EntityRef(EntityType2 type, String name)
    {
        this.type = type;
        this.name = name;
        this.id = -1;
    }

    public EntityRef(EntityType2 type, int id)
    {
        this.type = type;
        this.name = null;
        this.id = id;
    }

    public EntityRef(EntityType type, int id)
    {
        this(EntityType2.valueOf(type.name()), id);
    }

    public EntityType2 getType()
    {
        return type;
    }

    /**
     * Null when the item is referred to by id.
     */
    public String getName()
    {
        return name;
    }

    public int getId()
    {
        return id;
    }

    /**
     * Profiles, tasks and scenes are entities that a data store can look up.
     */
    public boolean canResolve()
    {
        return type == EntityType2.Profile || type == EntityType2.Task || type == EntityType2.Scene;
    }

    /**
     * Tasks and scenes refer to further items.
     */
    public boolean hasDependencies()
    {
        return type == EntityType2.Task || type == EntityType2.Scene;
    }

    public boolean isValid(PackageManager pm, ProfileDataSource pds, Context context)
    {
        return pds.hasEntityRef(this);
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof EntityRef))
            return false;
        EntityRef other = (EntityRef) o;
        return type == other.type && id == other.id && (name == null ? other.name == null : name.equals(other.name));
    }

    @Override
    public int hashCode()
    {
        return type.hashCode() * 31 + (name == null ? id : name.hashCode());
    }
}
