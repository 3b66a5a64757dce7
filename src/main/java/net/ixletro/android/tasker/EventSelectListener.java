package net.ixletro.android.tasker;

/**
 * Passes the code picked in the plugin popup to the dialog, unless the popup was cancelled.
 */
final class EventSelectListener
    implements ChoiceListener
{

    final EventSelectDialog dialog;

    EventSelectListener(EventSelectDialog eventselectdialog)
    {
        dialog = eventselectdialog;
    }

    @Override
    public final void onChoice(AnchoredPopup anchoredpopup)
    {
        if(!anchoredpopup.isCancelled())
            dialog.selectCode(anchoredpopup.getChoice());
    }
}
