/*
 * Handles a pick from the list of shared type-3 entries. One special choice value adds a new
 * type-3 context to the selected profile, and any other value opens the named entry for editing.
 */
package net.ixletro.android.tasker;

import java.util.List;

final class SelectTaskListener implements ChoiceListener
{
    final Main activity;
    final List<String> names;

    SelectTaskListener(final Main activity, final List<String> names)
    {
        this.activity = activity;
        this.names = names;
    }

    @Override
    public final void onChoice(final AnchoredPopup anchoredPopup)
    {
        if (!anchoredPopup.isCancelled())
        {
            final int newSel = anchoredPopup.getChoice();
            if (newSel == 9535435)
                activity.addProfileContext(activity.selected, 3, true);
            else
            {
                // The choice is used as an index into names, so names must match the popup's
                // order.
                final ContextBase entry = activity.dataStore.getSharedParam(names.get(newSel), 3);
                activity.editLocation(entry);
            }

        }
    }
}
