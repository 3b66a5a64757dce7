/*
 * Holds an app reference made of a package name, an activity class name and a display label. It is
 * written to and read from a PackedData record tagged App, version 1, under the keys appPkg,
 * appClass and label. The constructors that take values go through setApp, which runs the package
 * name through FileUtil.normalizeName. Icon loading depends on hasPackage, which checks only the
 * package name.
 */
package net.ixletro.android.tasker;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

public class AppArg extends ActionArg {
	private String label;
	private String packageName;
	private String className;

	public AppArg()
	{
		super();
	}

	public AppArg(String packageName, String className, String label)
	{
		super();
		setApp(packageName, className, label);
	}

	/**
	 * Passes App and 1 to the superclass, then restores the fields through setApp, so a loaded
	 * package name is normalized the same way as one set in code.
	 */
	public AppArg(PackedData data) {
		super(data, "App", 1);
		this.setApp(data.getString("appPkg"), data.getString("appClass"), data.getString("label"));
	}

	static public String getTypeName() {
		return "AppArg";
	}

	static public String getBaseName() {
		return "Arg";
	}

	static public String getShortName() {
		return "App";
	}

	static public int getTypeCode() {
		return 1;
	}

	/**
	 * Returns null in two cases: no package is set, which logs a warning, or the package manager
	 * cannot find the activity, which is swallowed without logging.
	 */
	public Drawable loadIcon(PackageManager packageManager) {
		if (this.hasPackage())
			try {
				return packageManager.getActivityIcon(new ComponentName(this.packageName, this.className));
			} catch (PackageManager.NameNotFoundException e) {
			}
		else
			TaskerLog.logWarn("ActionArgApp", "no icon specified yet");

		return null;
	}

	/**
	 * The version argument is not read. The superclass fields are saved first, then the three
	 * keys.
	 */
	public PackedData serialize(int version) {
		PackedData data = new PackedData("App", 1);
		super.saveTo(data);
		data.putString("appPkg", this.packageName);
		data.putString("appClass", this.className);
		data.putString("label", this.label);
		return data;
	}

	public void clear() {
		this.packageName = this.className = this.label = null;
	}

	public void setApp(String pkg, String cls, String label) {
		this.packageName = FileUtil.normalizeName(pkg);
		this.className = cls;
		this.label = label;
	}

	public String getClassName() {
		return this.className;
	}

	public boolean hasPackage() {
		return this.packageName != null;
	}

	/**
	 * Never returns null, because an unset label reads as ???. toString, by contrast, returns the
	 * raw label and can yield null.
	 */
	public String getLabel() {
		return this.label == null ? "???" : this.label;
	}

	public String getPackageName() {
		return this.packageName;
	}

	public IconSource toComponent() {
		IconSource component = new IconSource();
		component.setPackageAndClass(this.packageName, this.className);
		return component;
	}

	@Override
	public String toString() {
		return this.label;
	}
}
