package net.ixletro.android.tasker;

/**
 * String test properties, in the order of StringTests' name list.
 */
public enum StringProperty {
    Length
}
