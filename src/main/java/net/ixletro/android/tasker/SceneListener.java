package net.ixletro.android.tasker;

/**
 * Told of changes to a shown scene; Scene hands it on to its properties element, which tells
 * it which of its parts a changed variable shows in.
 */
public interface SceneListener extends MatchCallback
{
}
