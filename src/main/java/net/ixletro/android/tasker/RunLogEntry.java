package net.ixletro.android.tasker;

/**
 * Kinds of run log entry: the service's start and stop, a task queued or rejected (off, a copy
 * already queued, bad structure, queue full), and a task's exit (ok, error, replaced, killed).
 */
enum RunLogEntry
{
	Start, Stop, Running, RejOff, RejCopy, RejBad, RejMaxQ, ExitOK, ExitErr, ExitRep, ExitKill
}
