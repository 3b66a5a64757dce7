/*
 * Acts on the choice from a tab's popup menu: set the tab's sort, clear all for the current type,
 * or import entities of that type. The choice maps to a TabMenuAction by ordinal, and a cancelled
 * popup does nothing.
 */
package net.ixletro.android.tasker;

import android.app.ActionBar;

final class TabMenuListener implements ChoiceListener
{
    final Main activity;
    final ActionBar.Tab tab;
    final int position;

    TabMenuListener(final Main activity, final ActionBar.Tab tab, final int position)
    {
        this.activity = activity;
        this.tab = tab;
        this.position = position;
    }

    @Override
    public final void onChoice(final AnchoredPopup anchoredPopup)
    {
        if (!anchoredPopup.isCancelled())
            switch (TabMenuAction.values()[anchoredPopup.getChoice()])
            {
                case SetSort:
                    activity.setTabSort(tab, position);
                    break;

                case ClearAll:

                    // For tasks, clearing stops ExecuteService and releases its media; for any
                    // other current type, it clears the variables and updates the Variable tab
                    // badge.
                    if (activity.currentType == EntityType.Task)
                    {
                        FileUtil.stopService(activity, ExecuteService.class);
                        ExecuteService.releaseMedia(activity);
                    }
                    else
                    {
                        VariableStore.clearVariable(activity, "", false, false, true, null);
                        activity.setTabBadgeForType(EntityType.Variable);
                    }
                    break;

                case Import:
                    activity.importEntities(activity.currentType);
                    break;
            }
    }
}
