package net.ixletro.android.tasker;

/**
 * Stand-in for the broadcast actions of the news reader that Kid names for code 556
 * (com.grazerss): the code gives only its package, so each action is that package's name and
 * a plain word for what the receiver does.
 */
public final class BroadcastActions {
    public static final String[] ACTIONS = {
        "com.grazerss.UPDATE",
        "com.grazerss.CANCEL_UPDATE"
    };
}
