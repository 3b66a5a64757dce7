/*
 * Runnable that calls animateMove on an element's content view with the element's position minus
 * the stored offsets, zero and the stored duration, plus a DelayedSceneCallback whose execute
 * posts a refresh on the element.
 */
package net.ixletro.android.tasker;

import android.content.Context;

final class DelayedSceneRunnable implements Runnable {

  final Context context;
  final TaskArgElement scene;
  final int offsetX;
  final int offsetY;
  final long duration;

  DelayedSceneRunnable(Context ctx, TaskArgElement saea,
                       int x, int y, long d) {
    context = ctx;
    scene = saea;
    offsetX = x;
    offsetY = y;
    duration = d;
  }

  @Override
  public final void run() {
    DelayedTask.animateMove(
      scene.getContentView(),
      scene.getX() - offsetX,
      scene.getY() - offsetY, 0,
      duration,
      new DelayedSceneCallback(this));
  }
}
