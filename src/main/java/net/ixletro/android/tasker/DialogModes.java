package net.ixletro.android.tasker;

/**
 * Stand-in for the activity actions of the recorder app that Kid names for code 568
 * (com.dailyroads.v): the code gives only its package, so each action is that package's name
 * and a plain word for the mode it opens.
 */
public final class DialogModes {
    public static final String[] modes = {
        "com.dailyroads.v.START",
        "com.dailyroads.v.STOP"
    };
}
