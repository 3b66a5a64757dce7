package net.ixletro.android.tasker;

/**
 * Kinds of node in search and export lists: the user's own items and their parts, then built-in
 * features.
 */
public enum FeatureKind
{
    UserProject, UserProfile, UserTask, UserScene, UserSceneElement, UserSceneElementParam,
    UserAction, UserActionParam, UserState, UserEvent, UserTime, UserDay, UserLoc, UserApp,
    UserContextParam, UserListItem,
    FeatureState, FeatureStatePlugin, FeatureEvent, FeatureEventPlugin, FeatureVar
}
