package net.ixletro.android.tasker;

import java.util.List;

/**
 * Definition of one state: id, name string id, category, the intent actions that report it on
 * and off, its key and its args. The trailing constructor values come in groups of five per arg:
 * type (0 int, 1 string, 3 bool, 5 bundle), label string id, value spec, privacy (0 public,
 * 1 private) and a fifth value that no caller reads.
 */
public final class StateSpec {
	public final int id;
	public final int categoryId;
	private final int nameResId;
	private final String onAction;
	private final String offAction;
	private final String key;
	private final Object[] argValues;
	private final ActionSpec argSpec;

	public StateSpec(int id, int nameResId, int categoryId, String onAction, String offAction, String key, Object... argValues) {
		this.id = id;
		this.nameResId = nameResId;
		this.categoryId = categoryId;
		this.onAction = onAction;
		this.offAction = offAction;
		this.key = key;
		this.argValues = argValues;
		argSpec = EventSpec.toActionSpec(id, nameResId, categoryId, 5, argValues);
	}

	public int getNameResId() {
		return nameResId;
	}

	public String getKey() {
		return key;
	}

	public String getDescription() {
		return onAction;
	}

	public String getDetail() {
		return offAction;
	}

	public int getArgCount() {
		return argValues.length / 5;
	}

	public int getArgType(int index) {
		return ((Integer) argValues[index * 5]).intValue();
	}

	public int getArgLabelResId(int index) {
		return ((Integer) argValues[index * 5 + 1]).intValue();
	}

	public String getArgSpec(int index) {
		return (String) argValues[index * 5 + 2];
	}

	public AccessLevel getArgDefault(int index) {
		return EventSpec.toAccessLevel(((Integer) argValues[index * 5 + 3]).intValue());
	}

	public void initArgs(List args) {
		argSpec.initArgs(args);
	}

	// null data, from a state saved without this arg, gives a fresh default arg
	public void loadArg(int index, PackedData data, List args) {
		argSpec.readArg(index, data, args);
	}

	public void saveArgs(PackedData data, List args, int depth) {
		argSpec.writeArgs(data, args, depth);
	}
}
