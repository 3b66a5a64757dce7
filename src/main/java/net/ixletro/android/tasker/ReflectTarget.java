package net.ixletro.android.tasker;

/**
 * What FunctionUtil resolved a Java reference to: the name and type it stands for, the value
 * found (an object or a Class), the instance to call methods on (null for a class) and how the
 * lookup went.
 */
public final class ReflectTarget {
	public String name;
	public String typeName;
	public String className;
	public Object value;
	public Object object;
	public boolean resolved;
	public boolean failed;
	public boolean rejected;
	public boolean isStatic;
	public int arrayDimensions;

	public final boolean isArray() {
		return arrayDimensions > 0;
	}

	/**
	 * The class to call on: the value itself when it is a Class, else the value's class, else
	 * the class named by typeName; null, logged under label, when none can be had.
	 */
	public final Class getTargetClass(String label) {
		if (value instanceof Class)
			return (Class) value;
		if (value != null)
			return value.getClass();
		if (typeName != null) {
			try {
				return Class.forName(typeName);
			} catch (ClassNotFoundException e) {
				TaskerLog.logWarn("Reflect", label + ": no class " + typeName);
			}
		}
		return null;
	}
}
