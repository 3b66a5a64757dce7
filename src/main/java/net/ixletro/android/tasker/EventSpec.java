package net.ixletro.android.tasker;

import java.util.List;

/**
 * Definition of one event: code, name, category and its args. The trailing constructor values are
 * read in groups of groupSize, one group per arg: kind, label string id, data type and privacy
 * (0 public, 1 private), then any values a subclass keeps. Arg kinds are 0 int, 1 string, 2 app,
 * 3 bool and 5 bundle.
 */
public abstract class EventSpec {
	public final int code;
	public final int category;
	private final int nameId;
	private final String name;
	private final Object[] argValues;
	private final int groupSize;
	private final ActionSpec argSpec;

	public EventSpec(int code, int nameId, int category, String name, int groupSize, Object... argValues) {
		this.code = code;
		this.nameId = nameId;
		this.category = category;
		this.name = name;
		this.groupSize = groupSize;
		this.argValues = argValues;
		argSpec = toActionSpec(code, nameId, category, groupSize, argValues);
	}

	// events that may run while the device is locked are those the spec enables
	public abstract boolean isEnabled();

	public final boolean allowsLocked() {
		return isEnabled();
	}

	public final String getName() {
		return name;
	}

	public final int getNameId() {
		return nameId;
	}

	public final int getArgCount() {
		return argValues.length / groupSize;
	}

	private Object getArgValue(int index, int field) {
		return argValues[index * groupSize + field];
	}

	public final int getArgKind(int index) {
		return ((Integer) getArgValue(index, 0)).intValue();
	}

	public final int getArgNameId(int index) {
		return ((Integer) getArgValue(index, 1)).intValue();
	}

	public final String getArgType(int index) {
		return (String) getArgValue(index, 2);
	}

	public final AccessLevel getAccessLevel(int index) {
		return toAccessLevel(((Integer) getArgValue(index, 3)).intValue());
	}

	static AccessLevel toAccessLevel(int privacy) {
		return privacy == 1 ? AccessLevel.Private : AccessLevel.Public;
	}

	public final void initArgs(List args) {
		argSpec.initArgs(args);
	}

	// a null item, from data that lacks the arg, gives a fresh default arg
	public final void readArg(int index, PackedData item, List args) {
		argSpec.readArg(index, item, args);
	}

	public final void writeArgs(PackedData data, List args, int version) {
		argSpec.writeArgs(data, args, version);
	}

	/**
	 * The args as an ActionSpec, which creates, reads and writes them: kind, label and value spec
	 * of each group, with no choices array.
	 */
	static ActionSpec toActionSpec(int code, int nameId, int category, int groupSize, Object[] values) {
		Object[] groups = new Object[values.length / groupSize * 4];
		for (int i = 0; i < groups.length / 4; i++) {
			System.arraycopy(values, i * groupSize, groups, i * 4, 3);
			groups[i * 4 + 3] = Integer.valueOf(0);
		}
		return new ActionSpec(code, nameId, category, groups);
	}
}
