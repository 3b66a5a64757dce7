package net.ixletro.android.tasker;

/**
 * Scene element parameter that holds a whole scene, such as the item layout of a list.
 */
public class SceneArg extends ActionArg
{
	private Scene scene = null;

	public SceneArg()
	{
	}

	public SceneArg(PackedData data)
	{
		super(data, "SceneArg", 1);
		if (data != null && data.hasKey("scene"))
			scene = new Scene(data.getPacked("scene"));
	}

	public PackedData serialize(int flags)
	{
		PackedData data = new PackedData("SceneArg", 1);
		super.saveTo(data);
		if (scene != null)
			data.putPacked("scene", scene.toStorable(flags));
		return data;
	}

	public final boolean isSet() { return scene != null; }

	public final Scene getScene() { return scene; }

	public final void setScene(Scene s) { scene = s; }

	public final String getName() { return scene == null ? "" : scene.getName(); }
}
