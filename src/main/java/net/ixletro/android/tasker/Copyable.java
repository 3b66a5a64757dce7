package net.ixletro.android.tasker;

/**
 * An item that is copied by packing it and rebuilding it from the packed data.
 */
public interface Copyable extends ActionSerializable {
}
