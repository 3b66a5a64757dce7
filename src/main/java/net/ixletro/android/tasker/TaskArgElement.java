package net.ixletro.android.tasker;

/**
 * Base of scene elements whose views are moved and resized by animations, which refresh the
 * element when they end.
 */
public abstract class TaskArgElement extends SceneElementBase
{
	public TaskArgElement(ElementType type)
	{
		super(type);
	}

	public TaskArgElement(ElementType type, PackedData pd, String id, int version)
	{
		super(type, pd, id, version);
	}

	// lays the element out again at its stored geometry
	public final void postRefresh()
	{
		postLayoutUpdate();
	}
}
