package net.ixletro.android.tasker;

/**
 * The argument rows of a settings screen such as KidConfig: a code, then six values per arg: kind
 * (0 number, 1 text, 3 check box), label string id, value spec (see ParamBits), choices array id
 * (0 for none), a value left at -1, and the help text id (-1 for none).
 */
public final class ArgDefinition {

	private static final int STRIDE = 6;

	public final int code;
	private final Object[] argValues;

	public ArgDefinition(int code, Object... argValues) {
		this.code = code;
		this.argValues = argValues;
	}

	public int count() {
		return argValues.length / STRIDE;
	}

	public int getType(int index) {
		return ((Integer) argValues[index * STRIDE]).intValue();
	}

	public int getLabel(int index) {
		return ((Integer) argValues[index * STRIDE + 1]).intValue();
	}

	public String getSpec(int index) {
		return (String) argValues[index * STRIDE + 2];
	}
}
