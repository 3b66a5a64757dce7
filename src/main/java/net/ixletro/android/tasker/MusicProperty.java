package net.ixletro.android.tasker;

/**
 * Music test properties, in the order of MusicTests' name list.
 */
public enum MusicProperty {
    MusicArtist, MusicDuration, MusicTitle
}
