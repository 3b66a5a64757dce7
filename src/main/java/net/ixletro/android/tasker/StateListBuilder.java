package net.ixletro.android.tasker;

public class StateListBuilder {
}
