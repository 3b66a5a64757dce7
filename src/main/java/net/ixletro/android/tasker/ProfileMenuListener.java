/*
 * Turns the chosen context type into a new context on the selected profile; the choice index is
 * stored directly as subMode.
 */
package net.ixletro.android.tasker;

import android.view.View;

final class ProfileMenuListener implements ChoiceListener
{
    final Main activity;
    final View view;

    ProfileMenuListener(final Main activity, final View view)
    {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public final void onChoice(final AnchoredPopup anchoredPopup)
    {
        if (!anchoredPopup.isCancelled())
        {
            activity.subMode = anchoredPopup.getChoice();

            // Type 3 shows a picker of the existing shared entries when any are named; when there
            // are none, it falls through and adds a new context.
            if (activity.subMode == 3 && activity.dataStore.collectUniqueNames(3).size() > 0)
                activity.showSelectConfigurableTask(view);
            else
            {
                if (activity.selected != null)
                {
                    // State types move to the first of types 4 to 6 that the profile does not yet
                    // hold. For example, a profile that has 4 and 5 gets 6, and one that has all
                    // three keeps the chosen type.
                    if (ContextBase.isStateType(activity.subMode))
                        for (int j = 4; j <= 6; j++)
                        {
                            // find first state type which is free
                            if (!activity.selected.hasItemType(j))
                            {
                                activity.subMode = j;
                                break;
                            }
                        }
                }

                activity.addProfileContext(activity.selected, activity.subMode, true);
            }
        }
    }

}
