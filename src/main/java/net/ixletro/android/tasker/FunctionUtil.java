package net.ixletro.android.tasker;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

/**
 * Java calls from tasks. A function spec is "name {ReturnType} (ParamType, ...)", its signature
 * the part from the brace on. Named objects live in a task's ActionContext (local, lower case
 * names) or in the global store; a reference is a builtin, an object name, a class name or, for a
 * parameter, a literal of the parameter's type. A trailing "[]" per dimension marks an array.
 */
public final class FunctionUtil {

	public enum ObjectOp { Delete, None }

	// global named objects
	public static final ActionContext store = new ActionContext();
	public static final JavaObjectRegistry javaObjects = new JavaObjectRegistry(store);

	private static final String[] BUILTIN_NAMES = {"CONTEXT"};
	private static final Class[] BUILTIN_CLASSES = {Context.class};

	private static final String[] RESERVED = {"new", "assign", "null", "true", "false"};

	// short names that need no package
	private static final Class[] KNOWN_CLASSES = {
		String.class, Object.class, Integer.class, Long.class, Boolean.class, Double.class, Float.class,
		Void.class, Class.class, Math.class, System.class, List.class, ArrayList.class, HashMap.class,
		java.io.File.class, Context.class, Intent.class, Bundle.class, Uri.class
	};

	private static final Class[] PRIMITIVES = {
		int.class, long.class, boolean.class, double.class, float.class, short.class, byte.class, char.class, void.class
	};

	private static final String HELP_BASE = "https://developer.android.com/reference/";

	private static Context appContext;

	public static synchronized void init(Context context) {
		if (appContext == null && context != null)
			appContext = context.getApplicationContext();
	}

	public static ObjectOp fromCode(int code) {
		return code == 0 ? ObjectOp.Delete : ObjectOp.None;
	}

	public static String[] getBuiltinNames() {
		return BUILTIN_NAMES.clone();
	}

	public static Class[] getBuiltinClasses() {
		return BUILTIN_CLASSES.clone();
	}

	public static boolean isExcludedName(String name) {
		return Arrays.asList(RESERVED).contains(name);
	}

	// the fixed type of a builtin name, else null
	public static String getKnownType(String name) {
		int i = Arrays.asList(BUILTIN_NAMES).indexOf(name);
		return i == -1 ? null : BUILTIN_CLASSES[i].getName();
	}

	public static String shortClassName(String className) {
		if (className == null)
			return null;
		return className.substring(Math.max(className.lastIndexOf('.'), className.lastIndexOf('$')) + 1);
	}

	// class name and array suffix: "java.io.File[]" gives "java.io.File", "[]"
	public static String[] splitClassName(String className) {
		int i = className.indexOf('[');
		return i == -1 ? new String[] {className, ""} : new String[] {className.substring(0, i), className.substring(i)};
	}

	// the classes offered for picking: the known ones and those of stored objects
	public static String[] getClassNames(Context context) {
		TreeSet names = new TreeSet();
		for (Class k : KNOWN_CLASSES)
			names.add(k.getName());
		for (Object o : store.values())
			if (o != null)
				names.add(o.getClass().getName());
		return (String[]) names.toArray(new String[names.size()]);
	}

	// spec -> {name, signature}, null if it is no function spec
	public static String[] parseFunction(String spec) {
		if (spec == null)
			return null;
		int brace = spec.indexOf('{');
		int paren = spec.indexOf('(');
		int start = brace == -1 ? paren : (paren == -1 ? brace : Math.min(brace, paren));
		if (start < 1 || paren == -1 || !spec.trim().endsWith(")"))
			return null;
		String name = spec.substring(0, start).trim();
		return name.length() == 0 ? null : new String[] {name, spec.substring(start).trim()};
	}

	public static String[] parseFunctionSpec(String spec) {
		return parseFunction(spec);
	}

	public static String[] parseAssignment(String spec) {
		return parseFunction(spec);
	}

	public static String[] parseSignature(String spec) {
		return parseFunction(spec);
	}

	public static boolean isValidFunction(String spec) {
		return parseFunction(spec) != null;
	}

	// the type in braces, null if none; qualify gives known short names their package
	public static String getReturnType(String signature, boolean qualify) {
		if (signature == null)
			return null;
		int open = signature.indexOf('{');
		int close = signature.indexOf('}');
		if (open == -1 || close < open)
			return null;
		String type = signature.substring(open + 1, close).trim();
		return qualify ? qualify(type) : type;
	}

	public static String getReturnClassSpec(String signature, boolean qualify) {
		return getReturnType(signature, qualify);
	}

	// the types in parentheses, null if there are no parentheses
	public static String[] getArgTypes(String signature, boolean qualify) {
		if (signature == null)
			return null;
		int open = signature.indexOf('(');
		int close = signature.lastIndexOf(')');
		if (open == -1 || close < open)
			return null;
		String inner = signature.substring(open + 1, close).trim();
		if (inner.length() == 0)
			return new String[0];
		String[] types = inner.split(",");
		for (int i = 0; i < types.length; i++)
			types[i] = qualify ? qualify(types[i].trim()) : types[i].trim();
		return types;
	}

	public static String[] getParamTypes(String signature, boolean qualify) {
		return getArgTypes(signature, qualify);
	}

	// null if a type is unknown
	public static Class[] parseParamClasses(String signature) {
		String[] types = getArgTypes(signature, true);
		if (types == null)
			return null;
		Class[] classes = new Class[types.length];
		for (int i = 0; i < types.length; i++)
			if ((classes[i] = classFor(types[i])) == null)
				return null;
		return classes;
	}

	public static boolean isDisplayable(String type) {
		return type != null && type.length() > 0 && !type.equals("void") && !type.equals(Void.class.getName());
	}

	// a type whose values are objects rather than variable text
	public static boolean isObjectType(String type) {
		return isDisplayable(type) && classFor(type) != String.class && !isPrimitive(type);
	}

	public static String formatReturn(String type) {
		return "{" + type + "}";
	}

	public static String formatParam(String type) {
		return "(" + type + ")";
	}

	public static String describeMethod(Class returnClass, List paramTypes, String commentPrefix) {
		StringBuilder sb = new StringBuilder();
		if (commentPrefix != null)
			sb.append(commentPrefix).append(' ');
		sb.append(formatReturn(returnClass == null ? "" : shortClassName(returnClass.getName()))).append(" (");
		for (int i = 0; i < paramTypes.size(); i++)
			sb.append(i > 0 ? ", " : "").append(shortClassName((String) paramTypes.get(i)));
		return sb.append(')').toString();
	}

	public static Class toArrayClass(Class componentClass, int dimensions) {
		return Array.newInstance(componentClass, new int[dimensions]).getClass();
	}

	// className when it names a subclass of targetClass, else null
	public static Class refineClass(Class targetClass, String className) {
		Class k = className == null ? null : classFor(className);
		return (k != null && targetClass != null && targetClass.isAssignableFrom(k)) ? k : null;
	}

	// the items of an array or collection, null for anything else
	public static String[] toStringArray(Object value) {
		Object[] items;
		if (value instanceof Collection)
			items = ((Collection) value).toArray();
		else if (value != null && value.getClass().isArray()) {
			items = new Object[Array.getLength(value)];
			for (int i = 0; i < items.length; i++)
				items[i] = Array.get(value, i);
		} else
			return null;
		String[] result = new String[items.length];
		for (int i = 0; i < items.length; i++)
			result[i] = items[i] == null ? null : items[i].toString();
		return result;
	}

	// saved editor options: name, type, name, type ...
	public static HashMap parseOptions(String[] pairs) {
		HashMap options = new HashMap();
		for (int i = 0; i + 1 < pairs.length; i += 2)
			options.put(pairs[i], pairs[i + 1]);
		return options;
	}

	public static ReflectTarget evaluate(Context context, String expr, RefMode mode, ActionContext locals, Bundle vars,
			Class wantClass, HashMap namesTypes, TaskAction action) {
		return resolve(context, expr, mode, locals, vars, wantClass, namesTypes, "action " + action.getCode());
	}

	/**
	 * What expr stands for. namesTypes (name -> type) gives the types of objects that only exist
	 * when the task runs.
	 */
	public static ReflectTarget resolve(Context context, String expr, RefMode mode, ActionContext locals, Bundle vars,
			Class wantClass, HashMap namesTypes, String logTag) {
		ReflectTarget rt = new ReflectTarget();
		Context c = context != null ? context : appContext;
		String name = expr == null ? "" : expr.trim();
		if (c != null && name.indexOf('%') != -1)
			name = VariableStore.resolveVariables(c, name, false, false, false, vars);
		while (name.endsWith("[]")) {
			rt.arrayDimensions++;
			name = name.substring(0, name.length() - 2).trim();
		}
		rt.name = name;
		rt.rejected = isExcludedName(name);
		if (name.length() == 0 || rt.rejected) {
			rt.failed = true;
			return rt;
		}
		if (mode != RefMode.Cls) {
			boolean found = true;
			Object o = null;
			if (name.equals(BUILTIN_NAMES[0]) && c != null)
				o = c;
			else if (locals != null && locals.containsKey(name))
				o = locals.get(name);
			else if (store.containsKey(name))
				o = store.get(name);
			else
				found = false;
			if (found) {
				rt.object = rt.value = o;
				rt.typeName = rt.className = o == null ? null : o.getClass().getName();
				rt.resolved = true;
				return rt;
			}
			if (namesTypes != null && namesTypes.containsKey(name)) {
				rt.typeName = rt.className = qualify((String) namesTypes.get(name));
				rt.resolved = true;
				return rt;
			}
			if (getKnownType(name) != null) {
				rt.typeName = rt.className = getKnownType(name);
				rt.resolved = true;
				return rt;
			}
		}
		Class k = classFor(name);
		if (k != null && mode != RefMode.Obj || k != null && wantClass == null) {
			if (rt.isArray())
				k = toArrayClass(k, rt.arrayDimensions);
			rt.value = k;
			rt.isStatic = true;
			rt.name = rt.typeName = rt.className = k.getName();
			rt.resolved = true;
			return rt;
		}
		if (wantClass != null) {
			Object literal = literal(name, wantClass);
			if (literal != null || name.equals("null")) {
				rt.object = rt.value = literal;
				rt.typeName = rt.className = wantClass.getName();
				rt.resolved = true;
				return rt;
			}
		}
		TaskerLog.logWarn("Java", logTag + ": unresolved: " + expr);
		rt.failed = true;
		return rt;
	}

	// text as a value of the class, null if it is none
	private static Object literal(String text, Class k) {
		try {
			if (k == String.class || k == Object.class || k == CharSequence.class)
				return text;
			if (k == int.class || k == Integer.class)
				return Integer.valueOf(text);
			if (k == long.class || k == Long.class)
				return Long.valueOf(text);
			if (k == double.class || k == Double.class)
				return Double.valueOf(text);
			if (k == float.class || k == Float.class)
				return Float.valueOf(text);
			if (k == short.class || k == Short.class)
				return Short.valueOf(text);
			if (k == byte.class || k == Byte.class)
				return Byte.valueOf(text);
			if ((k == boolean.class || k == Boolean.class) && (text.equals("true") || text.equals("false")))
				return Boolean.valueOf(text);
			if ((k == char.class || k == Character.class) && text.length() == 1)
				return Character.valueOf(text.charAt(0));
		} catch (NumberFormatException e) {
			return null;
		}
		return null;
	}

	/**
	 * A %variable gets the value's text, any other name holds the object itself: lower case names
	 * in the task's context, the others in the global store.
	 */
	public static boolean storeReturnValue(Context context, String name, Class returnClass, Object value,
			ActionContext locals, Bundle vars) {
		if (name.length() == 0)
			return true;
		if (name.startsWith("%")) {
			VariableStore.storeVariable(context, name, value == null ? "" : value.toString(), true, vars, "java");
			return true;
		}
		if (value != null && !returnClass.isPrimitive() && !returnClass.isInstance(value)) {
			TaskerLog.logWarn("Java", name + ": " + value.getClass().getName() + " is no " + returnClass.getName());
			return false;
		}
		if (name.equals(name.toLowerCase()) && locals != null)
			locals.put(name, value);
		else
			store.put(name, value);
		return true;
	}

	/**
	 * One entry per constructor (named as the target) and method of the target's class; flag 1
	 * marks those that can be called on the target (on a class only constructors and static
	 * methods).
	 */
	public static void listMethods(ReflectTarget rt, List names, List classes, List templates, List flags) {
		Class k = rt.failed ? null : rt.getTargetClass("listMethods");
		if (k == null)
			return;
		for (Constructor con : k.getConstructors()) {
			names.add(rt.name);
			classes.add(k);
			templates.add(typeNames(con.getParameterTypes()));
			flags.add(Integer.valueOf(1));
		}
		for (Method m : k.getMethods()) {
			names.add(m.getName());
			classes.add(m.getReturnType());
			templates.add(typeNames(m.getParameterTypes()));
			flags.add(Integer.valueOf(!rt.isStatic || Modifier.isStatic(m.getModifiers()) ? 1 : 0));
		}
	}

	public static void listFields(ReflectTarget rt, List names, List classes) {
		Class k = rt.getTargetClass("listFields");
		if (k == null)
			return;
		for (Field f : k.getFields()) {
			names.add(f.getName());
			classes.add(f.getType());
		}
	}

	private static List typeNames(Class[] types) {
		List result = new ArrayList();
		for (Class t : types)
			result.add(t.getName());
		return result;
	}

	// the reference page of a class, the package index for none
	public static String getHelpSection(String className) {
		return className == null ? "packages" : className.replace('.', '/').replace('$', '.');
	}

	public static String getMethodHelp(String className, String methodName) {
		return getHelpSection(className) + "#" + methodName;
	}

	public static Intent helpIntent(String section) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(HELP_BASE + section));
	}

	private static boolean isPrimitive(String type) {
		for (Class p : PRIMITIVES)
			if (p.getName().equals(type))
				return true;
		return false;
	}

	private static String qualify(String type) {
		String[] parts = splitClassName(type);
		for (Class k : KNOWN_CLASSES)
			if (k.getSimpleName().equals(parts[0]))
				return k.getName() + parts[1];
		return type;
	}

	// the class of a type name (primitive, known short name or full name, with [] for arrays)
	private static Class classFor(String type) {
		String[] parts = splitClassName(qualify(type.trim()));
		Class k = null;
		for (Class p : PRIMITIVES)
			if (p.getName().equals(parts[0]))
				k = p;
		if (k == null) {
			try {
				k = Class.forName(parts[0]);
			} catch (ClassNotFoundException e) {
				return null;
			} catch (LinkageError e) {
				return null;
			}
		}
		int dims = parts[1].length() / 2;
		return dims == 0 ? k : toArrayClass(k, dims);
	}
}
