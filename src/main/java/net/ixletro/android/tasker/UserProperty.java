package net.ixletro.android.tasker;

/**
 * User test properties, in the order of UserTests' name list.
 */
public enum UserProperty {
    UserID
}
