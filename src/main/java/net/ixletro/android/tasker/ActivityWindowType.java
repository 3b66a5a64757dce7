package net.ixletro.android.tasker;

/**
 * Window a scene is shown in. Action 47 stores the ordinal and Scene's name ids are indexed by
 * it; ActivityFullWindowNoTitle took the slot after ActivityFullWindow (see TaskAction).
 */
public enum ActivityWindowType
{
    Overlay, OverlayBlocking, Dialog, DialogBlurBehind, DialogDimBehind,
    ActivityFullWindow, ActivityFullWindowNoTitle, ActivityFullDisplay, ActivityFullDisplayNoTitle,
    OverlayBlockingFullDisplay
}
