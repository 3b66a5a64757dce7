/*
 * Acts on the choice from a profile's item popup: rename the item at the given position, start the
 * context menu, delete the selected profile, or clone it. The choice index maps to a
 * ProfileMenuAction by ordinal, and a cancelled popup does nothing.
 */
package net.ixletro.android.tasker;

import android.view.View;

final class ItemMenuListener implements ChoiceListener
{
    final Main activity;
    final View view;
    final TaskerProfile item;
    final int position;

    ItemMenuListener(final Main activity, final View view, final TaskerProfile item,
            final int position)
    {
        this.activity = activity;
        this.view = view;
        this.item = item;
        this.position = position;
    }

    @Override
    public final void onChoice(final AnchoredPopup anchoredPopup)
    {
        if (!anchoredPopup.isCancelled())
            switch (ProfileMenuAction.values()[anchoredPopup.getChoice()])
            {
                case Name:
                    activity.editProfileTitle(item, item.findItem(position), view);
                    break;
                case Add:
                    activity.startContextMenu(view);
                    break;
                case Delete:
                    // The list is told of a change only when the delete reports success.
                    if (activity.deleteSelectedProfile())
                        activity.onEntitiesChanged(new EntityType[] { EntityType.Profile });
                    break;
                case Clone:
                {
                    // The clone is built from item, not from activity.selected, with the current
                    // subMode passed to copyProfileExcept; its name is then set to null.
                    final TaskerProfile cloned = activity.dataStore.copyProfileExcept(item,
                            activity.subMode);
                    cloned.setName(null);
                    activity.onEntitiesChanged(new EntityType[] { EntityType.Profile });
                    // Both the selection and the stored selection for the current tab move to the
                    // clone before it is opened for editing.
                    activity.selected = cloned;
                    activity.setCurrentSelectionId(activity.currentTab(),
                            activity.selected.getId());
                    activity.editEntity(cloned, true);
                }
                    break;
            }
    }
}
