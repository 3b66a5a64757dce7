/*
 * Completion callback for a move animation that asks the owning runnable's element to post a
 * refresh.
 */
package net.ixletro.android.tasker;

final class DelayedSceneCallback extends DelayedTask {

  final DelayedSceneRunnable owner;

  DelayedSceneCallback(DelayedSceneRunnable dsr) {
    owner = dsr;
  }

  @Override
  public final void execute() {
    owner.scene.postRefresh();
  }
}
