package net.ixletro.android.tasker;

/**
 * An element whose image argument the element editor shows scaled and at the element's alpha.
 */
public interface ImageArgHolder
{
	IconSource getImageHolder();
}
