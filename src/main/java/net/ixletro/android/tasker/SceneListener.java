package net.ixletro.android.tasker;

/**
 * Told of changes to a shown scene; Scene hands it on to its properties element.
 */
public interface SceneListener
{
}
