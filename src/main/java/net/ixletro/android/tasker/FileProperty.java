package net.ixletro.android.tasker;

/**
 * File test properties, in the order of FileTests' name list.
 */
public enum FileProperty {
    ParentDir, Modified, Name, Size, Type
}
