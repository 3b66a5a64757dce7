package net.ixletro.android.tasker;

import java.util.ArrayList;

/**
 * Whatever shows a scene and runs the tasks its element events ask for.
 */
public interface SceneEventSource
{
	void runSceneEvent(Scene scene, EventType eventType, int taskId, TaskAction[] actions, ArrayList vars);
}
