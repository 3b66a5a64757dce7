package net.ixletro.android.tasker;

/**
 * The bundle argument as actions, events and states build it; the behaviour is BundleArg's.
 */
public class DurationArg extends BundleArg
{
    public DurationArg()
    {
        super();
    }

    public DurationArg(PackedData data)
    {
        super(data);
    }
}
