package net.ixletro.android.tasker;

/**
 * How Clipboard.setText treats the text already there: replaced, or appended to.
 */
public enum ClipMode {
    None, Append
}
