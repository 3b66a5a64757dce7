package net.ixletro.android.tasker;

/**
 * Scene element event kinds. The order must match SceneElementBase.eventArgNames, which is
 * indexed by ordinal.
 */
public enum EventType
{
    Click, LongClick, ValueSelected, LinkClick, PageLoaded, Stroke, MapClick, MapLongClick,
    ItemClick, ItemLongClick, CheckChange, Key, IconClick, ItemSelected
}
