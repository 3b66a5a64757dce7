package net.ixletro.android.tasker;

/**
 * Stand-in for the service intent actions of the task app that Kid names for code 371
 * (com.timsu.astrid): the code gives only its package, so each action is that package's
 * name and a plain word for what the service does.
 */
public final class ServiceActions {
    public static final String[] ACTIONS = {
        "com.timsu.astrid.SYNC",
        "com.timsu.astrid.REMIND"
    };
}
