package net.ixletro.android.tasker;

import java.util.List;

/**
 * The parameter table of a scene element type. The constructor takes the number of fields per
 * parameter, then for each parameter its kind (0 int, 1 text, 3 on/off, 4 icon, 6 scene), its
 * label string id, its value spec (see ParamBits) and a field that is not read.
 */
public final class ElementDefinition
{
	private final int[] kinds;
	private final int[] labelIds;
	private final String[] specs;

	public ElementDefinition(Object... def)
	{
		int per = (Integer) def[0];
		int count = (def.length - 1) / per;
		kinds = new int[count];
		labelIds = new int[count];
		specs = new String[count];
		for (int i = 0; i < count; i++)
		{
			int base = 1 + i * per;
			kinds[i] = (Integer) def[base];
			labelIds[i] = (Integer) def[base + 1];
			specs[i] = (String) def[base + 2];
		}
	}

	public int getCount() { return kinds.length; }

	public int getType(int id) { return kinds[id]; }

	public int getLabelResId(int id) { return labelIds[id]; }

	public String getPackedParam(int id) { return specs[id]; }

	/**
	 * Fills values with each parameter's default: a number's default from its spec, an empty
	 * text, off, an empty icon or no scene.
	 */
	public void initValues(List values)
	{
		for (int i = 0; i < getCount(); i++)
			values.add(create(i, null));
	}

	/**
	 * Sets parameter id from its packed form; a null data gives the default.
	 */
	public void loadParam(int id, PackedData data, List values)
	{
		Object value = create(id, data);
		if (id < values.size())
			values.set(id, value);
		else
			values.add(value);
	}

	public void savePacked(PackedData pd, List values, int flags)
	{
		for (int i = 0; i < getCount(); i++)
			pd.putPacked(PackedData.keyFor("arg", i), ((ActionArg) values.get(i)).toXmlNode(flags));
	}

	private Object create(int id, PackedData data)
	{
		switch (kinds[id])
		{
			case 0:
				return data == null ? new ActionVariable(ParamBits.getValueId(specs[id])) : new ActionVariable(data);
			case 1:
				return data == null ? new StringArg() : new StringArg(data, false);
			case 3:
				return data == null ? new NumberArg(false) : new NumberArg(data);
			case 4:
				return data == null ? new IconSource() : new IconSource(data);
			case 6:
				return data == null ? new SceneArg() : new SceneArg(data);
			default:
				throw new IllegalArgumentException("parameter " + id + ": unknown kind " + kinds[id]);
		}
	}
}
