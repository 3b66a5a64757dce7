package net.ixletro.android.tasker;

/**
 * The int argument as actions, events and states build it; the behaviour is IntArg's.
 */
public class ActionVariable extends IntArg
{
    public ActionVariable()
    {
        super();
    }

    public ActionVariable(int v)
    {
        super(v);
    }

    public ActionVariable(PackedData data)
    {
        super(data);
    }
}
