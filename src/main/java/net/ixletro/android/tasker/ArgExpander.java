package net.ixletro.android.tasker;

import android.os.Bundle;

/**
 * Expands one side of a condition against the task's Java objects: text that evaluates to an
 * object in the action context gives that object's text, other text is returned as it is. Without
 * an action context, as for states, nothing is evaluated.
 */
public final class ArgExpander {

	public static String expand(String text, ActionContext ac, Bundle extras) {
		if (text == null || ac == null)
			return text;
		ReflectTarget target = FunctionUtil.resolve(null, text, RefMode.Obj, ac, extras, null, null, "condition");
		return (target != null && target.value != null) ? target.value.toString() : text;
	}
}
