package net.ixletro.android.tasker;

/**
 * Animation of a scene shown or hidden by a task. Scene indexes its animation tables by ordinal.
 */
public enum ShowSceneMode
{
	None, System, Fade, FadeSlide, SlideFromRight, SlideFromLeft, SlideFromTop, SlideFromBottom,
	RollFromLeft, RollFromRight, Scale
}
