/*
 * Single-method callback through which a caller is told to show or hide something.
 */
package net.ixletro.android.tasker;

public interface VisibilityCallback
{

    public abstract void setVisible(boolean flag);
}
