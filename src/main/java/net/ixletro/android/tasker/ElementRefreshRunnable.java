/*
 * Runnable that, when run, calls destroyDisplays on the scene it holds.
 */
package net.ixletro.android.tasker;

final class ElementRefreshRunnable implements Runnable {

  final Scene task;

  ElementRefreshRunnable(Scene t) {
    task = t;
  }

  @Override
  public final void run() {
    task.destroyDisplays();
  }
}
