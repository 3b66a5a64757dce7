package net.ixletro.android.tasker;

/**
 * Where a list or spinner element takes its items from: its own items, an array variable or a
 * comma-separated variable. Stored by ordinal.
 */
public enum SourceMode {
	Manual, VarArray, Var
}
