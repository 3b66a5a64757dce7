package net.ixletro.android.tasker;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

/**
 * A step run later, posted to a handler or a view, or run when an animation ends.
 */
public abstract class DelayedTask implements Runnable
{
	public abstract void execute();

	@Override
	public final void run()
	{
		execute();
	}

	/**
	 * Moves the view to x,y in its parent after delay ms, over duration ms, then runs onEnd.
	 */
	public static void animateMove(final View v, int x, int y, int delay, long duration, final DelayedTask onEnd)
	{
		v.animate().x(x).y(y).setStartDelay(delay).setDuration(duration).withEndAction(new Runnable() {
			@Override
			public void run()
			{
				// the layout takes over the position from the animation
				v.setTranslationX(0);
				v.setTranslationY(0);
				onEnd.run();
			}
		}).start();
	}

	/**
	 * Resizes the view to width x height after delay ms, over duration ms, then runs onEnd.
	 */
	public static void animateSize(final View v, final int width, final int height, int delay, long duration, final DelayedTask onEnd)
	{
		final int fromWidth = v.getWidth();
		final int fromHeight = v.getHeight();
		ValueAnimator a = ValueAnimator.ofFloat(0f, 1f);
		a.setStartDelay(delay);
		a.setDuration(duration);
		a.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator va)
			{
				float f = (Float) va.getAnimatedValue();
				ViewGroup.LayoutParams lp = v.getLayoutParams();
				lp.width = fromWidth + (int) ((width - fromWidth) * f);
				lp.height = fromHeight + (int) ((height - fromHeight) * f);
				v.setLayoutParams(lp);
			}
		});
		a.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator an)
			{
				onEnd.run();
			}
		});
		a.start();
	}
}
