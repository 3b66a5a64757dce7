package net.ixletro.android.tasker;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The scenes that tasks have created and not yet destroyed, by name, with when each was created.
 * A task waiting on a scene waits until it is destroyed, or until it has been hidden a while.
 * It is also the event source of the scenes it holds: an element's event runs the element's task,
 * or the actions the scene made for it, through ExecuteService.
 */
final class SceneManager implements SceneEventSource
{
	private final Context context;

	private SceneManager(Context context)
	{
		this.context = context.getApplicationContext();
	}

	@Override
	public final void runSceneEvent(Scene scene, EventType eventType, int taskId, TaskAction[] actions, ArrayList vars)
	{
		// the task sees the scene's variables and the event's own
		Bundle bundle = scene.hasBundle() ? new Bundle(scene.getBundle()) : new Bundle();
		for (Object o : vars)
			bundle.putString(((NameValuePair) o).key, ((NameValuePair) o).value);
		String source = Scene.sceneName(scene.getName(), eventType.toString());

		if (actions != null)
			ExecuteService.runActionsWithOptions(context, actions, scene.getTaskCode(), true, null, source, bundle, scene.getName());
		else
		{
			DataStore data = DataStore.getCurrent(context);
			if (!data.hasTask(taskId))
			{
				TaskerLog.logWarn("SM", scene.getName() + ": " + eventType + ": no task " + taskId);
				return;
			}
			Task task = data.getTask(taskId).copy();
			task.setPriority(scene.getTaskCode());
			ExecuteService.runTask(context, task, 1, -1, -1, scene.getName(), null, source, bundle);
		}
	}

	// binds the events of the scene's element displays to a source that runs their tasks
	static void attachEvents(Context context, Scene scene)
	{
		scene.attachEventSource(new SceneManager(context));
	}
	private static final class Live
	{
		final Scene scene;
		final long created = System.currentTimeMillis();

		Live(Scene scene) { this.scene = scene; }
	}

	private static final Map scenes = new HashMap();

	private static Live find(String name)
	{
		synchronized (scenes) { return (Live) scenes.get(name); }
	}

	static boolean exists(String name)
	{
		return find(name) != null;
	}

	static Scene getScene(String name)
	{
		Live live = find(name);
		return (live == null) ? null : live.scene;
	}

	static boolean isVisible(String name)
	{
		Live live = find(name);
		return live != null && live.scene.hasParentLayout() && live.scene.getParentLayout().isShown();
	}

	static long getAgeMillis(String name)
	{
		Live live = find(name);
		return (live == null) ? 0L : System.currentTimeMillis() - live.created;
	}

	// adds the scene unless one of its name exists already
	static boolean create(Context context, Scene scene)
	{
		synchronized (scenes) {
			if (scenes.containsKey(scene.getName()))
				return true;
			scenes.put(scene.getName(), new Live(scene));
		}
		attachEvents(context, scene);
		return true;
	}

	static boolean destroy(Context context, String name, boolean byTask)
	{
		Live live;
		synchronized (scenes) { live = (Live) scenes.remove(name); }
		if (live == null)
			return false;
		TaskerLog.logInfo("SM", "destroy " + name + (byTask ? " (task)" : ""));
		live.scene.destroyDisplays();
		return true;
	}
}
