package net.ixletro.android.tasker;

/**
 * The on/off argument as actions, states and scene elements build it; the behaviour is BoolArg's.
 */
public class NumberArg extends BoolArg
{
    public NumberArg(int v)
    {
        super(v);
    }

    public NumberArg(boolean on)
    {
        super(on ? 1 : 0);
    }

    public NumberArg(PackedData data)
    {
        super(data);
    }
}
