package net.ixletro.android.tasker;

/**
 * The photo activity started as proxy 3, for a discreet photo: the same work as CameraProxy
 * under its own name, so it can be declared without a visible window.
 */
public final class CameraProxyDiscrete extends CameraProxy {
}
