package net.ixletro.android.tasker;

/**
 * The camera settings whose supported values the action editor offers.
 */
public enum CameraParam
{
	Flash, Focus, White, Scene
}
