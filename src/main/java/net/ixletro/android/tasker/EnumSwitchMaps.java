/*
 * Declares an empty package-private final class with no members.
 */
package net.ixletro.android.tasker;

final class EnumSwitchMaps {
}
