package net.ixletro.android.tasker;

public class Variables {
}
