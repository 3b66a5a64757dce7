package net.ixletro.android.tasker;

/**
 * Scene test properties, in the order ExecuteService.testSceneProperty handles them.
 */
public enum SceneProperty {
    Width, Height, HorizontalOffset, VerticalOffset, Status
}
