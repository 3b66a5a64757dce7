/*
 * Passes a popup's choice to the event dialog's selectCode; a cancelled popup changes nothing.
 */
package net.ixletro.android.tasker;

final class EventSelectListener
    implements ChoiceListener
{

    final EventSelectDialog dialog;

    EventSelectListener(EventSelectDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public final void onChoice(AnchoredPopup popup)
    {
        if(!popup.isCancelled())
            dialog.selectCode(popup.getChoice());
    }
}
