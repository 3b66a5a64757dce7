package net.ixletro.android.tasker;

import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

/**
 * The application context (type 0): it matches while one of its apps is in front. Each item is an
 * AppArg, stored as the children "app0", "app1", ...; the context is named after its apps' labels
 * and shows the first one's icon.
 */
public class ItemList extends ContextBase implements ActionSerializable
{
    public static final String NAME = "App";

    private final List apps = new ArrayList();

    public ItemList(PackedData data)
    {
        super(0);
        data.checkName(NAME);
        for (int i = 0; ; i++)
        {
            PackedData app = data.getChild(PackedData.indexedKey("app", i));
            if (app == null)
                break;
            apps.add(new AppArg(app));
        }
        loadFrom(data);
    }

    public static String getTypeName()
    {
        return NAME;
    }

    public final int getItemCount()
    {
        return apps.size();
    }

    public final String getItemName(int index)
    {
        return ((AppArg) apps.get(index)).getLabel();
    }

    @Override
    public final String getDisplayName(Resources resources)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < getItemCount(); i++)
        {
            if (i > 0)
                sb.append(", ");
            sb.append(getItemName(i));
        }
        return sb.toString();
    }

    // null while the list is empty
    public final IconSource getIcon()
    {
        return apps.isEmpty() ? null : ((AppArg) apps.get(0)).toComponent();
    }

    public final ItemList copy()
    {
        return new ItemList(serialize(0));
    }

    @Override
    public final PackedData serialize(int version)
    {
        PackedData data = new PackedData(NAME, 1);
        data.putList("app", apps, version);
        saveTo(data);
        return data;
    }

    /**
     * Orders other app contexts by their app labels, ignoring case; any other context type
     * compares as equal.
     */
    @Override
    public int compareTo(Object other)
    {
        return (other instanceof ItemList) ?
                getDisplayName(null).compareToIgnoreCase(((ItemList) other).getDisplayName(null)) : 0;
    }
}
