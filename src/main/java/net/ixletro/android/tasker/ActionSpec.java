package net.ixletro.android.tasker;

import java.util.List;

/**
 * Definition of one action: code, name string id, category and its args. The trailing constructor
 * values come in groups of four per arg: kind (0 int, 1 string, 2 app, 3 bool, 4 icon, 5 bundle,
 * 6 scene), label string id, value spec (see ParamBits) and the string array id of its choices
 * (0 for none).
 */
public final class ActionSpec
{
	public final int code;
	public final int nameId;
	public final int category;
	private final Object[] argValues;

	public ActionSpec(int code, int nameId, int category, Object... argValues)
	{
		this.code = code;
		this.nameId = nameId;
		this.category = category;
		this.argValues = argValues;
	}

	public int getArgCount()
	{
		return argValues.length / 4;
	}

	public int getArgType(int index)
	{
		return ((Integer)argValues[index * 4]).intValue();
	}

	public int getArgLabelId(int index)
	{
		return ((Integer)argValues[index * 4 + 1]).intValue();
	}

	public String getArgSpec(int index)
	{
		return (String)argValues[index * 4 + 2];
	}

	public int getOptionsId(int index)
	{
		return ((Integer)argValues[index * 4 + 3]).intValue();
	}

	public void initArgs(List args)
	{
		for (int i = 0; i < getArgCount(); i++)
			args.add(newArg(getArgType(i)));
	}

	// null data, from an action saved without this arg, gives a fresh default arg
	public void readArg(int index, PackedData data, List args)
	{
		int kind = getArgType(index);
		ActionArg arg;
		if (data == null)
			arg = newArg(kind);
		else if (kind == 0)
			arg = new ActionVariable(data);
		else if (kind == 1)
			arg = new StringArg(data, false);
		else if (kind == 2)
			arg = new AppArg(data);
		else if (kind == 3)
			arg = new NumberArg(data);
		else if (kind == 4)
			arg = new IconSource(data);
		else if (kind == 5)
			arg = new DurationArg(data);
		else
			arg = new ParamScene(data);
		args.add(arg);
	}

	// each arg under key "arg" + index, numbered from 0
	public void writeArgs(PackedData data, List args, int flags)
	{
		for (int i = 0; i < args.size(); i++)
			data.put(PackedData.makeKey("arg", i), ((ActionArg)args.get(i)).toXmlNode(flags));
	}

	private static ActionArg newArg(int kind)
	{
		switch (kind)
		{
			case 0:
				return new ActionVariable(0);
			case 1:
				return new StringArg("");
			case 2:
				return new AppArg();
			case 3:
				return new NumberArg(0);
			case 4:
				return new IconSource();
			case 5:
				return new DurationArg();
			default:
				return new ParamScene();
		}
	}
}
