package net.ixletro.android.tasker;

/**
 * What the list-installed action lists, by its type code (AppInfo.fromCode), in the order that
 * ExecuteService tests them.
 */
public enum ComponentKind {
    Packages, Applications, Activities, Receivers, Providers, Services
}
