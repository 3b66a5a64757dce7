package net.ixletro.android.tasker;

/**
 * Item layout of a list: plain rows or a grid of icons.
 */
public enum LayoutStyle
{
    Standard, IconGrid
}
