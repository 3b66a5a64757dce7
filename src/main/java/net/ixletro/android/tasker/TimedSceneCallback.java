/*
 * Size-animation completion callback whose execute asks the owning runnable's element to post a
 * refresh.
 */
package net.ixletro.android.tasker;

final class TimedSceneCallback extends DelayedTask {

  final TimedSceneRunnable owner;

  TimedSceneCallback(TimedSceneRunnable timedScene) {
    owner = timedScene;
  }

  @Override
  public final void execute() {
    owner.scene.postRefresh();
  }
}
