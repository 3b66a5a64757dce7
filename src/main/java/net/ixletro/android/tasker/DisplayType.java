package net.ixletro.android.tasker;

/**
 * How a scene is displayed. Scene properties store the ordinal.
 */
public enum DisplayType
{
    Activity, Dialog, Overlay, OverlayBlocking, OverlayBlockingFullDisplay
}
