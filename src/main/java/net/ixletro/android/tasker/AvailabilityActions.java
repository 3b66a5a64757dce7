package net.ixletro.android.tasker;

/**
 * Stand-in for the broadcast actions and availability states of the office chat app that Kid
 * names for code 643 (ocs.android.pro): the code gives only its package and the extra
 * EXTRA_AVAILABILITY, so each action is that package's name and a plain word.
 */
public final class AvailabilityActions {
    public static final String[] ACTIONS = {
        "ocs.android.pro.SET_AVAILABILITY",
        "ocs.android.pro.SIGN_IN",
        "ocs.android.pro.SIGN_OUT"
    };

    public static final String[] STATES = {
        "available", "busy", "away", "offline"
    };
}
