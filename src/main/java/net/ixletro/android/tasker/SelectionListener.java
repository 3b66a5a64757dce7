/*
 * Routes project-selector callbacks to the main activity; every callback except onResult clears
 * the selection first.
 */
package net.ixletro.android.tasker;

final class SelectionListener implements SelectionCallback
{
    final Main activity;

    SelectionListener(final Main activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onResult(final int code)
    {
        // A non-zero result asks for a new project, with the first flag true only for -1.
        if (code != 0)
            activity.askNewProject(code == -1, true, false);
    }

    @Override
    public final void onSelected(final int code)
    {
        activity.clearSelection();

        if (code == -1)
            activity.askNewProject(false, true, false);
        else
            if (activity.checkUnlocked(11,
                    new Object[]{new Integer(code)}))
                activity.showProject(code);
    }

    @Override
    public final boolean onCheck(final int code)
    {
        activity.clearSelection();
        return activity.hasItem(code);
    }

    @Override
    public final void onRequest(final int code)
    {
        activity.clearSelection();

        if (activity.checkUnlocked(11,
                new Object[]{new Integer(code)}))
            activity.showProject(code);
    }
}
