package net.ixletro.android.tasker;

/**
 * Controls for a task widget's timer: pause, resume, reset to the initial time, or set a new time.
 */
public enum TimerUnit {
    Pause, Resume, Reset, SetTime
}
