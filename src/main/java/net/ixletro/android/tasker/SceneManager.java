package net.ixletro.android.tasker;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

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

		if (actions != null && actions.length > 0)
			ExecuteService.runActionsWithOptions(context, actions, scene.getTaskPriority(), true, null, source, bundle, scene.getName());
		else
		{
			DataStore data = scene.isPassive() ? DataStore.getForEditing(context) : DataStore.getInstance(context);
			if (!data.hasTask(taskId))
			{
				TaskerLog.logWarn("SM", scene.getName() + ": " + eventType + ": no task " + taskId);
				return;
			}
			Task task = data.getTask(taskId).copy();
			task.setPriority(scene.getTaskPriority());
			ExecuteService.runTask(context, task, 1, -1, -1, scene.getName(), null, source, bundle);
		}
	}

	/**
	 * Makes the scene's layout with its element views placed in it, filled from the data their
	 * tasks come from, and their events bound.
	 */
	static View buildDisplay(Context context, Scene scene)
	{
		View layout = scene.createParentLayout(context);
		scene.createDisplays(context, 0);
		scene.addElementDisplays();
		scene.updateDisplays(context, scene.isPassive() ? DataStore.getForEditing(context) : DataStore.getInstance(context), 0);
		scene.updateElements();
		attachEvents(context, scene);
		return layout;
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

	// the variables of the scene destroyed last under each name
	private static final Map ended = new HashMap();

	// the variables of a created scene, or of the one destroyed last, which the tasks it starts
	// and waits on read
	static Bundle getVariables(String name)
	{
		Live live = find(name);
		if (live == null)
			synchronized (scenes) { return (Bundle) ended.get(name); }
		return live.scene.hasBundle() ? live.scene.getBundle() : null;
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

	// creates the scene if need be; false while one of its name is on show
	static boolean canShow(Context context, Scene scene)
	{
		return !isVisible(scene.getName()) && create(context, scene);
	}

	/**
	 * Draws a created scene's elements in a window of its own over other apps, at the given
	 * percentages of the scene's size. Only a plain overlay lets touches and keys pass to what is
	 * below it; a full display overlay fills the screen.
	 */
	static boolean showOverlay(Context context, String name, ActivityWindowType type, int widthPercent, int heightPercent)
	{
		Live live = find(name);
		if (live == null)
			return false;
		final Scene scene = live.scene;
		scene.setSceneType(type);
		onMainThread(new Runnable() { public void run() {
		View layout = buildDisplay(context, scene);

		boolean full = type == ActivityWindowType.OverlayBlockingFullDisplay;
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				full ? WindowManager.LayoutParams.MATCH_PARENT : scene.getWidth() * widthPercent / 100,
				full ? WindowManager.LayoutParams.MATCH_PARENT : scene.getHeight() * heightPercent / 100,
				WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
				type == ActivityWindowType.Overlay ?
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL : 0,
				PixelFormat.TRANSLUCENT);
		if (type != ActivityWindowType.Overlay)
			layout.setOnKeyListener(new View.OnKeyListener() {
				public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {
					return event.getAction() == android.view.KeyEvent.ACTION_UP && live.scene.handleKeyEvent(event);
				}
			});
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).addView(layout, params);
		} });
		return true;
	}

	// windows are added and removed on the main thread, whose looper delivers their touches and keys
	private static void onMainThread(Runnable r)
	{
		if (Looper.myLooper() == Looper.getMainLooper())
			r.run();
		else
			new Handler(Looper.getMainLooper()).post(r);
	}

	// takes a shown overlay scene off the screen; the scene stays created
	static boolean hide(Context context, String name, ShowSceneMode mode, String caller)
	{
		Live live = find(name);
		if (live == null || !live.scene.hasParentLayout() || !live.scene.getParentLayout().isAttachedToWindow())
			return false;
		TaskerLog.logInfo("SM", caller + ": hide " + name + " " + mode);
		// the app's own scenes end when hidden, which ends the wait of the action that shows one
		if (ColorUtil.isBuiltin(name))
			return destroy(context, name, false);
		if (!SceneActivity.close(name))
			removeWindow(context, live.scene.getParentLayout());
		return true;
	}

	private static void removeWindow(final Context context, final View layout)
	{
		onMainThread(new Runnable() { public void run() {
			((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).removeView(layout);
		} });
	}

	static boolean destroy(Context context, String name, boolean byTask)
	{
		Live live;
		synchronized (scenes) {
			live = (Live) scenes.remove(name);
			if (live != null)
				ended.put(name, live.scene.hasBundle() ? live.scene.getBundle() : null);
		}
		if (live == null)
			return false;
		TaskerLog.logInfo("SM", "destroy " + name + (byTask ? " (task)" : ""));
		if (live.scene.hasParentLayout() && live.scene.getParentLayout().isAttachedToWindow())
			if (!SceneActivity.close(name))
				removeWindow(context, live.scene.getParentLayout());
		final Scene scene = live.scene;
		// its views belong to the main thread, as the window's removal does; the Menu fires the
		// events of the items still selected before its views go
		onMainThread(new Runnable() { public void run() { scene.onDestroy(); scene.destroyDisplays(); } });
		return true;
	}
}
