package net.ixletro.android.tasker;

/**
 * Told when an AnchoredPopup closes, picked or cancelled.
 */
public interface ChoiceListener {
    void onChoice(AnchoredPopup popup);
}
