package net.ixletro.android.tasker;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * The scenes that tasks have created and not yet destroyed, by name, with when each was created.
 * A task waiting on a scene waits until it is destroyed, or until it has been hidden a while.
 */
final class SceneManager
{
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
			if (!scenes.containsKey(scene.getName()))
				scenes.put(scene.getName(), new Live(scene));
		}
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
