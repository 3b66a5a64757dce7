package net.ixletro.android.tasker;

/**
 * Features that a project's scenes can use and that its exported app then needs.
 */
public enum ProjectFeature {
	MAP
}
