/*
 * Acts on the choice from a profile's task popup by reading and changing the activity's selected
 * profile and its subMode, which picks the enter (0) or exit (1) task slot. A cancelled popup does
 * nothing. The choice index maps to a TaskMenuAction by ordinal, so the popup entries must follow
 * that enum's order.
 */
package net.ixletro.android.tasker;

import android.view.View;

final class ExitMenuListener implements ChoiceListener
{
    final Main activity;
    final View view;
    /**
     * item and index are used only by Name; every other action works on activity.selected.
     */
    final TaskerProfile item;
    final int index;
    final int flags;

    ExitMenuListener(final Main activity, final View view, final TaskerProfile item,
            final int index, final int flags)
    {
        this.activity = activity;
        this.view = view;
        this.item = item;
        this.index = index;
        this.flags = flags;
    }

    @Override
    public final void onChoice(final AnchoredPopup anchoredPopup)
    {
        if (!anchoredPopup.isCancelled())
            switch (TaskMenuAction.values()[anchoredPopup.getChoice()])
            {
                case Add:
                    // Add flips subMode between 0 and 1 before adding, so the new task goes into
                    // the opposite slot, and subMode stays flipped afterwards.
                    if (activity.subMode == 0)
                        activity.subMode = 1;
                    else
                        activity.subMode = 0;
                    activity.onAction(ProfileAction.ProfileAddOfType, view,
                            activity.selected, activity.subMode);
                    break;
                case AddEnter:
                    activity.onAction(ProfileAction.ProfileAddOfType, view,
                            activity.selected, 0);
                    break;
                case AddExit:
                    activity.onAction(ProfileAction.ProfileAddOfType, view,
                            activity.selected, 1);
                    break;
                case MoveToEnter:
                case MoveToExit:
                {
                    // move the task to the other (enter/exit) slot
                    final int toMode = (activity.subMode == 0) ? 1 : 0;
                    // The id is read before the slot is cleared. For example, with subMode 0 and
                    // enter task 5, slot 0 becomes -1 and slot 1 becomes 5, replacing any task
                    // already there; subMode itself is not changed.
                    final int id = activity.selected.getTaskId(activity.subMode);
                    activity.selected.setTaskId(activity.subMode, -1);
                    activity.selected.setTaskId(toMode, id);
                    activity.dataStore.touchEntity((Entity) activity.selected);
                    activity.refreshTypes(false, new EntityType[] { EntityType.Profile });
                    break;
                }
                case Reselect:
                    activity.onAction(ProfileAction.ProfileReselect, view,
                            activity.selected, activity.subMode);
                    break;
                case Name:
                {
                    activity.editTaskTitle(view, activity.dataStore.getTaskOfProfile(item, index),
                            false, flags);
                }
                    break;
                case Unlink:
                    activity.unlinkTask(activity.selected, activity.subMode);
                    break;
            }
    }
}
