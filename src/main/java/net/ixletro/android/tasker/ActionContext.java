package net.ixletro.android.tasker;

import java.util.HashMap;

/**
 * A task's named Java objects, kept while it runs and looked up by name.
 */
public final class ActionContext extends HashMap<String, Object>
{
    public final void clearAll()
    {
        clear();
    }
}
