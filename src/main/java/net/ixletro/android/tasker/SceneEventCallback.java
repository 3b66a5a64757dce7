package net.ixletro.android.tasker;

import java.util.ArrayList;

/**
 * Element callback of a shown scene: the app's own scenes turn their events into actions, then
 * the event goes to the source that shows the scene.
 */
final class SceneEventCallback implements ElementCallback
{
	final Scene scene;
	final SceneEventSource source;

	SceneEventCallback(Scene scene, SceneEventSource source)
	{
		this.scene = scene;
		this.source = source;
	}

	@Override
	public final void dispatch(EventType eventType, int taskId, TaskAction[] actions, ArrayList vars)
	{
		String name = scene.getName();
		TaskAction[] own = null;
		if (name.equals("Lock"))
			own = Scene.handleCodeEntryEvent(scene, eventType, vars);
		else if (name.equals("Enter Key"))
			own = Scene.handlePasswordEntryEvent(scene, eventType, vars);
		else if (name.equals("Variable Query"))
			own = Scene.handleTextEntryEvent(scene, eventType, vars);
		else if (name.equals("Popup"))
			own = Scene.handleTextClickEvent(scene, eventType, vars);
		else if (name.equals("Popup Task Buttons"))
			own = Scene.handleButtonEvent(scene, eventType, vars);
		else if (name.equals("Menu") && actions != null)
			own = Scene.handleMenuEvent(scene, eventType, vars, actions);

		if (own != null)
			actions = own;
		if (taskId != -1 || actions != null)
			source.runSceneEvent(scene, eventType, taskId, actions, vars);
	}
}
