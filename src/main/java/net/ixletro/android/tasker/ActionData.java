package net.ixletro.android.tasker;

import java.util.List;

/**
 * An item holding typed args and an optional condition: actions, states, events and scene
 * elements. Implementors name the same accessor differently; the names of one accessor call each
 * other in a ring, so an implementor overrides at least one name of each ring.
 */
public interface ActionData extends ActionSerializable {

	default int getArgCount() { return getParamCount(); }

	default int getParamCount() { return getArgCount(); }

	default int getArgType(int index) { return getParamType(index); }

	default int getParamType(int index) { return getArgType(index); }

	default StringArg getStringArg(int index) { return getParamText(index); }

	default StringArg getParamText(int index) { return getStringArg(index); }

	default ActionVariable getVariableArg(int index) { return getIntArg(index); }

	default ActionVariable getIntArg(int index) { return getParamInfo(index); }

	default ActionVariable getParamInfo(int index) { return getVariableArg(index); }

	// TaskAction's getArg returns any arg, so the ring reaches getArg only from getLocationArg.
	default Object getArg(int index) { return getArgObject(index); }

	default IconSource getArgObject(int index) { return getParam(index); }

	default IconSource getParam(int index) { return getLocationArg(index); }

	default IconSource getLocationArg(int index) { return (IconSource) getArg(index); }

	default void setStringArg(int index, String value) { setArgString(index, value); }

	default void setArgString(int index, String value) { setParamValue(index, value); }

	default void setParamValue(int index, String value) { setStringArg(index, value); }

	default Object getCondition() { return getExtra(); }

	default Object getExtra() { return getConditions(); }

	default List getConditions() { return (List) getCondition(); }

	default boolean hasCondition() { return getCondition() != null; }

	default boolean hasConditions() { return hasCondition(); }

	default boolean isTemporary() { return false; }
}
