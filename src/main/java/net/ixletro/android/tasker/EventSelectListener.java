package net.ixletro.android.tasker;

/**
 * Passes the code picked in the plugin popup to the dialog, unless the popup was cancelled.
 */
final class EventSelectListener
    implements TextListener
{

    final EventSelectDialog dialog;

    EventSelectListener(EventSelectDialog eventselectdialog)
    {
        dialog = eventselectdialog;
    }

    @Override
    public final void onChosen(AnchoredPopup anchoredpopup)
    {
        if(!anchoredpopup.isCancelled())
            dialog.selectCode(anchoredpopup.getSelectedCode());
    }
}
