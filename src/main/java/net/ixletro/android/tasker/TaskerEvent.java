/*
 * Represents one event condition: an event code, the arguments that EventSpecs defines for that
 * code, a priority that defaults to 2, and an abort flag. An instance is built either from a code,
 * letting the code's spec create default arguments, or from a PackedData record tagged Event,
 * including older argument layouts. matches tests an event that occurred against this one argument
 * by argument. describe, getBundle and getSearchValue turn the arguments into text. copy and
 * getParent round-trip through serialize, so copying and saving share one path.
 */
package net.ixletro.android.tasker;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class TaskerEvent extends ContextBase implements ActionData, ActionSerializable {
	private int priority;
	private int eventCode;
	/**
	 * One argument object per spec argument, in spec order. Index i always corresponds to
	 * EventSpecs argument i of eventCode.
	 */
	private List args;
	private boolean aborting;

	public TaskerEvent(int code)
	{
		super(7);
		this.args = new ArrayList();
		this.setCode(code);
	}

	public TaskerEvent(PackedData data) {
		super(7);
		this.args = new ArrayList();
		// An unknown, non-plugin code only sets flagC and leaves args empty. Priority and abort
		// then keep the field defaults 0 and false, not the usual 2.
		data.expectType("Event");

		this.setFlagC(false);

		this.eventCode = data.getInt("code");

		if (!EventSpecs.isPluginCode(eventCode) && !EventSpecs.isKnownCode(eventCode)) {
			this.setFlagC(true);
			TaskerLog.logWarn("TaskerContext", "found unknown event code: " + this.eventCode);
		} else {
			this.priority = data.getIntOr("pri", 2);
			this.aborting = data.getBoolOr("abort", false);

			int argCount = EventSpecs.getArgCount(this.eventCode);
			int argVerIndex;
			// When getCount() is at least 2, argument i is read from key arg i. Below that, it is
			// read from arg i+1, so arg1 feeds argument 0.
			if (data.getCount() >= 2)
				argVerIndex = 1;
			else
				argVerIndex = 0;

			for (int i = 0; i < argCount; i++) {
				PackedData item = null;
				// Older layouts are remapped first. For code 2000 without arg2, argument 0 becomes
				// an AppArg for this app's Main class labelled Tasker, and every later argument
				// reads arg1. For code 7 without arg3, argument 0 is a fresh ActionVariable(0),
				// and arguments 1 and 2 read arg1 and arg2.
				if (data.getCount() < 2) {
					if (this.eventCode == 2000) {
						if (data.getParam(PackedData.paramName("arg", 2)) == null) {
							if (i == 0)
								item = new AppArg(AppInfo.getPackageName(), Main.class.getName(), "Tasker").serialize(0);
							else
								item = data.getParam(PackedData.paramName("arg", 1));
						}
					} else if (this.eventCode == 7 && data.getParam(PackedData.paramName("arg", 3)) == null)
						switch (i) {
							case 0:
								item = new ActionVariable(0).serialize(0);
								break;
							case 1:
								item = data.getParam(PackedData.paramName("arg", 1));
								break;
							case 2:
								item = data.getParam(PackedData.paramName("arg", 2));
								break;
						}
				}

				// Any argument not remapped above uses the general key rule.
				if (item == null)
					item = data.getParam(PackedData.paramName("arg", argVerIndex != 0 ? i : i + 1));

				((EventSpec) EventSpecs.getSpec(this.eventCode)).readArg(i, item, this.args);
			}
		}

		// Base-class fields are loaded after the arguments.
		super.loadFrom(data);
	}

	static public String getTypeName() {
		return "Event";
	}

	static public int getVersion() {
		return 2;
	}

	/**
	 * Returns false and logs an error when the index is past the end of args or the spec's kind
	 * for that index differs. Callers then substitute a placeholder or skip the write.
	 */
	private boolean checkArgType(int index, int type) {
		boolean result = false;
		if (index >= this.args.size())
			TaskerLog.logError("TaskerContext", "event: " + this.eventCode + " arg: " + index + " " + "type: " + type + ": not that many args");
		else {
			int actualType = EventSpecs.getArgKind(this.eventCode, index);
			if (type != actualType)
				TaskerLog.logError("TaskerContext", "event: " + this.eventCode + " arg: " + index + " type: " + type + ": not that arg type");
			else
				result = true;
		}

		return result;
	}

	/**
	 * The spec fills the passed list. The constructors start with an empty list, and resetToCode
	 * clears the list first.
	 */
	private void setCode(int code) {
		this.eventCode = code;
		this.aborting = false;
		this.priority = 2;
		EventSpec spec = EventSpecs.getSpec(this.eventCode);
		spec.initArgs(this.args);
	}

	@Override
	public String getDisplayName(Resources resources) {
		return this.describe(resources, false);
	}

	public String getArgLabel(Resources resources, int index) {
		return EventSpecs.getArgName(resources, this.eventCode, index);
	}

	/**
	 * Builds the display text. For plugin codes the name comes from string argument 2 when it is
	 * non-empty, and only argument 0 is shown. Traced with two arguments a and b: compact gives
	 * Name a, b, and verbose gives Name [ L1:a L2:b ]. Empty values print as *. Code 3001 hides
	 * every argument after the first unless verbose. An exception in one argument appends an error
	 * marker and the loop moves on.
	 */
	public String describe(Resources resources, boolean verbose) {
		Resources resources1 = resources;
		String text = null;
		boolean managed = EventSpecs.isPluginCode(this.eventCode);
		if (managed)
			text = this.getStringArg(2).getValue();

		if (TextUtils.isEmpty(text))
			text = EventSpecs.getDisplayName(this.eventCode);

		if (this.getArgCount() > 0) {
			text += " ";
			if (verbose)
				text = text + "[ ";

			for (int i = 0; i < this.getArgCount(); i++)
				try {
					if (!managed || i == 0) {
						int type = EventSpecs.getArgKind(this.eventCode, i);
						String text1;
						switch (type) {
							case 0:
								ActionVariable intArg = this.getIntArg(i);
								int optionsId = EventSpecs.getOptionsResId(this.eventCode, i);
								// Without an options array, code 134 shows * for an absent value
								// or a value below 2. Code 8's argument 1 shows * when absent or
								// -1. With an options array, the value is an index into it; 5
								// against 3 entries shows index 5.
								if (optionsId == -1)
									if (this.eventCode == 134 && (!intArg.isPresent() || intArg.getValue() < 2))
										text1 = "*";
									else if (this.eventCode == 8 && i == 1 && (!intArg.isPresent() || intArg.getValue() == -1))
										text1 = "*";
									else
										text1 = this.getIntArg(i).getText();
								else {
									int integer = intArg.getValue();
									String[] stringArray = ResourceUtil.getStringArray(resources1, optionsId);
									if (integer >= stringArray.length)
										text1 = "index " + integer;
									else
										text1 = stringArray[integer];
								}
								break;
							case 1:
								if (EventSpecs.getArgDataType(this.eventCode, i).equals("acc"))
									text1 = "...";
								else
									text1 = this.getStringArg(i).getValue();
								break;
							case 2:
								text1 = this.getAppArg(i).getLabel();
								break;
							case 5:
								text1 = this.getTextArg(i).getText();
								break;
							default:
								TaskerLog.logError("TaskerContext", "getArgString: unknown arg type: ".concat(Integer.toString(type)));
								text1 = "???";
								break;
						}

						boolean show = true;
						if (!verbose && this.eventCode == 3001 && i != 0)
							show = false;
						else if (TextUtils.isEmpty(text1)) {
							show = true;
							text1 = "*";
						}

						if (show) {
							if (i > 0)
								text += verbose ? " " : ", ";

							if (verbose)
								text = text + this.getArgLabel(resources1, i) + ":";

							text += text1;
						}
					}
				} catch (Exception ex) {
					text += " !error getting description! ";
				}

			if (verbose)
				text += " ]";
		}

		return text;
	}

	public final void resetToCode(int code) {
		this.args.clear();
		this.setCode(code);
	}

	/**
	 * Casts without a kind check, so a wrong index or kind throws. setArgBundle, by contrast,
	 * checks and ignores a mismatch.
	 */
	public void setArgInt(int index, int value) {
		((ActionVariable) this.args.get(index)).setValue(value);
	}

	public void setArgBundle(int index, Bundle value) {
		if (this.checkArgType(index, 5))
			((DurationArg) this.args.get(index)).setBundle(value);
	}

	@Override
	public void setArgString(int index, String value) {
		((StringArg) this.args.get(index)).setValue(value);
	}

	public void setArgApp(int index, String pkg, String cls, String label) {
		((AppArg) this.args.get(index)).setApp(pkg, cls, label);
	}

	/**
	 * Each argument is told the event code and its own index. Any stale argument sets flagF, which
	 * this method never clears.
	 */
	@Override
	public void onPackageChanged(PackageManager packageManager, ProfileDataSource profileDataSource) {
		int index = 0;

		for (Object arg : this.args) {
			ActionArg actionArg = (ActionArg) arg;
			actionArg.onPackageChanged(packageManager, profileDataSource, this.eventCode, index);
			if (actionArg.isStale())
				this.flagF = true;

			index++;
		}
	}

	public void setAborted(boolean abort) {
		this.aborting = abort;
	}

	/**
	 * Tests whether an event that occurred fits this profile event; the result is also left in
	 * active.
	 */
	public boolean matches(TaskerEvent event, Context context, ContentResolver resolver) {
		// Codes 599, 3000, 3001 and 309, and any code in category 30, match at once without
		// comparing codes or arguments. The loop stops at the first argument that fails.
		this.active = true;
		int eventCode = event.eventCode;
		if (eventCode != 599 && eventCode != 3000 && eventCode != 3001 && eventCode != 309 && EventSpecs.getCategory(eventCode) != 30)
			if (eventCode == this.eventCode) {
				for (int i = 0; i < EventSpecs.getArgCount(this.eventCode) && this.active; i++) {
					int kind = EventSpecs.getArgKind(this.eventCode, i);
					switch (kind) {
						case 0:
							ActionVariable intArg = this.getIntArg(i);
							// Integer arguments count only when this side's value is present. For
							// code 134 the event value must be a multiple, so a profile value of 3
							// matches 6 but not 7, and 0 or 1 matches anything. Code 446's
							// argument 4 treats 4 as any. Codes 463 and 7, and arguments 1 to 3 of
							// 462, treat 0 as any, while 462's other arguments are not compared.
							// Code 8's argument 1 treats -1 as any. Everything else must be equal.
							if (intArg.isPresent()) {
								int value = event.getIntArg(i).getValue();
								int value1 = intArg.getValue();
								if (eventCode == 134) {
									if (value1 > 1 && value % value1 != 0)
										this.active = false;
								} else if (eventCode == 446 && i == 4) {
									if (value1 != value && value1 != 4)
										this.active = false;
								} else if (eventCode == 463) {
									if (value1 != 0 && value != value1)
										this.active = false;
								} else if (eventCode == 7) {
									if (value1 != 0 && value != value1)
										this.active = false;
								} else if (eventCode != 8 || i != 1 || value1 != -1)
									if (eventCode == 462) {
										if (i == 1) {
											if (value1 != 0 && value != value1)
												this.active = false;
										} else if (i == 2) {
											if (value1 != 0 && value != value1)
												this.active = false;
										} else if (i == 3)
											if (value1 != 0 && value != value1)
												this.active = false;
									} else if (value1 != value)
										this.active = false;
							}
							break;
						case 1:
							String str;
							// The stored value is first resolved through VariableStore, except
							// argument 0 of codes 3060 and 3050. An empty result matches anything.
							// Data types p and sms match by contact; all others use StringMatcher.
							if ((this.eventCode == 3060 || this.eventCode == 3050) && i == 0)
								str = this.getStringArg(i).getValue();
							else
								str = VariableStore.getVariable(context, this.getStringArg(i).getValue());

							if (this.eventCode == 3050 && i == 1)
								str = StringMatcher.localize(context.getResources(), str);

							if (TextUtils.isEmpty(str) == false) {
								String value2 = event.getStringArg(i).getValue();
								String dataType = EventSpecs.getArgDataType(this.eventCode, i);
								if (!dataType.equals("p") && !dataType.equals("sms")) {
									if (!StringMatcher.matches(str, value2))
										this.active = false;
								} else if (!ContactQuery.matchContact(resolver, str, value2))
									this.active = false;
							}
							break;
						case 2:
							AppArg appArg = this.getAppArg(i);
							// Only the package names are compared; an empty wanted package matches
							// any app.
							if (appArg.getPackageName().length() > 0) {
								String tag = appArg.getPackageName();
								String packageName = event.getAppArg(i).getPackageName();
								TaskerLog.logInfo("TaskerContext", "checkMatch wantedPkg " + tag + " occuredPackage " + packageName);
								if (!tag.equals(packageName)) {
									TaskerLog.logInfo("TaskerContext", "no match");
									this.active = false;
								}
							}
							break;
						default:
							TaskerLog.logError("TaskerContext", "checkMatch: unhandled arg type");
					}

					if (!this.active)
						break;
				}
			} else
				this.active = false;

		return this.active;
	}

	/**
	 * Returns null when there are no arguments. Otherwise argument i goes under %evtprm(i+1), with
	 * a null or empty value stored as an empty string; two arguments give %evtprm1 and %evtprm2.
	 */
	public Bundle getBundle(Resources resources) {
		Bundle bundle = null;
		if (this.getArgCount() > 0) {
			bundle = new Bundle();
			for (int i = 0; i < this.getArgCount(); i++) {
				String key = "%evtprm" + (i + 1);
				String value = this.getSearchValue(resources, i);
				if (TextUtils.isEmpty(value))
					value = "";

				bundle.putString(key, value);
			}
		}

		return bundle;
	}

	/**
	 * An out-of-range option index falls back to the number itself, unlike describe's index N.
	 * Argument kinds other than 0, 1 and 2 are logged and yield null.
	 */
	public String getSearchValue(Resources resources, int index) {
		String value = null;
		int type = EventSpecs.getArgKind(this.eventCode, index);
		switch (type) {
			case 0:
				ActionVariable intArg = this.getIntArg(index);
				int optionsId = EventSpecs.getOptionsResId(this.eventCode, index);
				if (optionsId == -1)
					value = this.getIntArg(index).getText();
				else {
					int integer = intArg.getValue();
					value = String.valueOf(integer);
					String[] stringArray = ResourceUtil.getStringArray(resources, optionsId);
					if (integer < stringArray.length)
						value = stringArray[integer];
				}
				break;
			case 1:
				value = this.getStringArg(index).getValue();
				break;
			case 2:
				value = this.getAppArg(index).getLabel();
				break;
			default:
				TaskerLog.logError("TaskerContext", "getSearchValue: unhandled arg type: " + Integer.toString(type));
		}

		return value;
	}

	@Override
	public IconSource getArg(int index) {
		return (IconSource) this.args.get(index);
	}

	public final int getCode() {
		return this.eventCode;
	}

	@Override
	public ActionVariable getIntArg(int index) {
		return (ActionVariable) this.args.get(index);
	}

	@Override
	public int compareTo(Object other) {
		// Non-event contexts compare as equal. Otherwise this event's name, meaning its connection
		// name if it has one or else the display name, is compared case-insensitively with the
		// other's.
		int result;
		ContextBase otherContext = (ContextBase) other;
		if (otherContext.getClass() == TaskerEvent.class) {
			TaskerEvent otherEvent = (TaskerEvent) otherContext;
			String name1;
			if (otherEvent.hasConnectionName())
				name1 = otherEvent.getConnectionName();
			else
				name1 = EventSpecs.getDisplayName(otherEvent.eventCode);

			String name2;
			if (this.hasConnectionName())
				name2 = this.getConnectionName();
			else
				name2 = EventSpecs.getDisplayName(this.eventCode);

			result = name2.compareToIgnoreCase(name1);
		} else
			result = 0;

		return result;
	}

	public final int getPriority() {
		return this.priority;
	}

	public final void setPriority(int priority) {
		this.priority = priority;
	}

	@Override
	public final int getArgCount() {
		return this.args.size();
	}

	public final ActionArg getRawArg(int index) {
		return (ActionArg) this.args.get(index);
	}

	@Override
	public final StringArg getStringArg(int index) {
		// On a failed kind check, returns a fresh placeholder rather than throwing.
		return this.checkArgType(index, 1) ? (StringArg) this.args.get(index) : new StringArg("error, see logs");
	}

	public final boolean isAborted() {
		return this.aborting;
	}

	public final String getName() {
		return EventSpecs.getDisplayName(this.eventCode);
	}

	public final AppArg getAppArg(int index) {
		return (AppArg) this.args.get(index);
	}

	public final DurationArg getTextArg(int index) {
		// On a failed kind check, returns an empty DurationArg.
		return this.checkArgType(index, 5) ? (DurationArg) this.args.get(index) : new DurationArg();
	}

	@Override
	public final boolean isTemporary() {
		return false;
	}

	@Override
	public final int getArgType(int index) {
		return EventSpecs.getArgKind(this.eventCode, index);
	}

	/**
	 * The copy holds only what serialize writes with version 0.
	 */
	public final TaskerEvent copy() {
		return new TaskerEvent(this.serialize(0));
	}

	@Override
	public final ConditionList getExtra() {
		return null;
	}

	@Override
	public final PackedData serialize(int version) {
		// abort and pri are written only when they differ from the false and 2 defaults that the
		// reading constructor assumes. The spec writes the arguments, then the base class saves
		// its fields.
		PackedData data = new PackedData("Event", 2);
		data.putInt("code", this.eventCode);
		if (this.aborting)
			data.putBool("abort", this.aborting);

		if (this.priority != 2)
			data.putInt("pri", this.priority);

		EventSpecs.getSpec(this.eventCode).writeArgs(data, this.args, version);
		super.saveTo(data);
		return data;
	}

	public final String getLongName() {
		return EventSpecs.getEventName(this.eventCode);
	}

	@Override
	public final ContextBase getParent() {
		// Each call returns a new copy.
		return this.copy();
	}
}
