/*
 * Runnable that calls animateSize with an element's content view, width and height, zero and the
 * stored duration, plus a TimedSceneCallback whose execute posts a refresh on the element.
 */
package net.ixletro.android.tasker;

import android.content.Context;

final class TimedSceneRunnable implements Runnable {

  final Context context;
  final TaskArgElement scene;
  final long duration;

  TimedSceneRunnable(Context ctx, TaskArgElement element,
                     long dur) {
    context = ctx;
    scene = element;
    duration = dur;
  }

  @Override
  public final void run() {
    DelayedTask.animateSize(
      scene.getContentView(), scene.getWidth(),
      scene.getHeight(),
      0, duration,
      new TimedSceneCallback(this));
  }
}
