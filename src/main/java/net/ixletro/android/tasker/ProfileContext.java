/*
 * Holds one profile state: a numeric code looked up in StateRegistry, a list of typed ActionArg
 * values built by that code's StateSpec, and an optional ConditionList. Loading from PackedData
 * rebuilds the args and upgrades older layouts. toXml writes them back, so duplicate works by
 * saving and reloading. checkMatch is the runtime path: callers pass up to four string arrays of
 * observed values, the branch for the code sets the active flag, and the return value reports
 * whether that flag flipped. Cell lists and referenced variable names are parsed lazily and
 * cached, and invalidateVar drops them when a referenced variable changes, which relies on
 * loadVarNames having run first.
 */
package net.ixletro.android.tasker;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Typed args are reached by index through getIntArg, getStringArg, getBoolArg and getBundleArg.
 * These check the registry's option type first and hand back a detached placeholder on mismatch,
 * so a write to a mismatched slot is lost and only logged.
 */
public class ProfileContext extends ContextBase implements ActionData, ActionSerializable
{
	/**
	 * Every arg lookup, type check and checkMatch branch is keyed on this code, so it should
	 * change only through setCode or resetCode, which rebuild the args to match.
	 */
	private int code;
	/**
	 * A non-null value makes hasCondition true; for the variable state (165) it carries the whole
	 * test that checkMatch evaluates.
	 */
	private ConditionList condition = null;
	/**
	 * Slot i must hold the ActionArg subclass matching StateRegistry.getOptionType(code, i),
	 * because the typed getters cast to it.
	 */
	private List<ActionArg> args = new ArrayList<ActionArg>();

	// cell lists for the mobile network state
	private List cells = null;
	/**
	 * True when string arg 0 holds a variable reference, so invalidateVar knows the parsed cells
	 * may be outdated when that variable changes.
	 */
	private boolean cellsVariable = false;
	/**
	 * Ignore list parsed from string arg 1; null makes the next mobile network check reparse it.
	 */
	private List ignoreCells = null;
	/**
	 * Same role as cellsVariable, but for string arg 1 and ignoreCells.
	 */
	private boolean ignoreVariable = false;

	// names of variables the args refer to
	private Set varNames = null;

	/**
	 * Set together with cacheTime by setCacheLimit; read back through getCacheLimit and the
	 * freshness log line.
	 */
	private int cacheLimit = Integer.MAX_VALUE;
	/**
	 * Epoch millis of the last setCacheLimit call; it stays -1 until then, which makes
	 * isCacheFresh compute an age larger than one hour and return false.
	 */
	private long cacheTime = -1;
	/**
	 * setCacheVars and copyCacheVars store the bundle reference itself, so states sharing it see
	 * each other's changes.
	 */
	private Bundle cacheVars = null;
	private boolean stale = false;

	/**
	 * Builds a state of the given code with the args that the spec's initArgs supplies.
	 */
	public ProfileContext(int newCode)
	{
		super(4);
		setCode(newCode);
	}

	/**
	 * Rebuilds a state from its packed form, which must start with the State tag. A saved
	 * condition replaces arg loading entirely. Otherwise each spec arg is read, with fallbacks and
	 * upgrades for legacy layouts, before the base class loads its own fields.
	 */
	public ProfileContext(PackedData xml)
	{
		super(4);

		xml.expectTag(getStateName());
		code = xml.getInt("code");
		
		// With a saved condition the args list stays empty, because no spec arg is loaded and
		// setCode is never called on this path.
		if (xml.has("if"))
			condition = new ConditionList(xml.get("if"));
		else
		{
			// The variable state is read with StateRegistry.variableState instead of the code
			// lookup, so its three arg slots can be loaded before they are turned into a condition
			// below.
			StateSpec spec = (code == 165) ? StateRegistry.variableState : StateRegistry.getStateSpec(code);
			int argTest = spec.getArgCount();
			for (int argIndex = 0; argIndex < argTest; argIndex++)
			{
				// The current key form is tried first; argKeyOld, the short a0, a1 form, is read
				// only when the current key is absent.
				final String argKey = PackedData.argKey("arg", argIndex);
				final String argKeyOld = "a" + Integer.toString(argIndex);
				// older versions used arg keys "a0", etc

				PackedData argData;

				// special case: call state saved without a type arg: insert type 0, shift the number arg
				if (code == 40 && xml.get(PackedData.argKey("arg", 1)) == null && xml.get("a1") == null)
					if (argIndex == 0)
						argData = new ActionVariable(0).toXmlNode(0);
					else if (argIndex == 1)
					{
						// Call state with no arg 1 under either key form: slot 0 gets a fresh type
						// 0 and slot 1 takes what was saved at slot 0, the number. Example: saved
						// [number] loads as [type 0, number]; any later slot gets null.
						argData = xml.get(PackedData.argKey("arg", 0));
						if (argData == null) argData = xml.get("a0");
					}
					else
						argData = null;
				else
				{
					// Normal case: current key first, then the short key form.
					argData = xml.get(argKey);
					if (argData == null)
					{
						// maybe old method
						argData = xml.get(argKeyOld);
					}

					// special case: usb: default device class arg
					if (argData == null && code == 150 && argIndex == 0)
						argData = new ActionVariable(USBHandler.indexOfDeviceClass(8)).toXmlNode(0);
				}

				// The spec parses the packed data into args. argData can be null here when neither
				// key was present, and loadArg decides how that is handled.
				spec.loadArg(argIndex, argData, args);

				// special case: mobile network: upgrade entry lacking subtype
				if ((code == 7) && (argIndex == 0) && (argData != null) && (argData.getCount() < 2))
				{
					// When arg 0's packed data has fewer than two entries, 'CDMA: ' is rewritten
					// to 'CDMA:' in the loaded cell text.
					StringArg sa = getStringArg(argIndex);
					sa.replaceInValue("CDMA: ", "CDMA:");
				}
			} // foreach arg

			// special case: upgrade variable
			if (code == 165 && args.size() > 0)
			{
				// Folds the three loaded args (lhs string, operator int, rhs string) into one
				// Condition. The operator int is 1-based, so a stored 1 picks
				// ConditionOp.values()[0].
				String lhs =((StringArg)args.get(0)).getValue();
				int opIndex = ((ActionVariable)args.get(1)).getValue() - 1;
				String rhs = ((StringArg)args.get(2)).getValue();
				condition = new ConditionList(new Condition(ConditionOp.values()[opIndex], lhs, rhs));
				// Leaves the variable state with no args and only the condition. toXml then writes
				// it under 'if', and reloading takes the condition branch.
				args.clear();
			}
			else
			{
				// plugin state saved without its second arg: fix up the args
				if(StateRegistry.isPluginState(code) && !xml.has(PackedData.argKey("arg", 1)))
					BundleUtil2.fixPluginArgs(this, code, ActionCategory.Condition);
			}
		} // !hasCondition

		// Runs last, so the base class reads its own fields from the same packed data once the
		// args are settled.
		super.loadFrom(xml);
	}

	public static String getStateName()
	{
		return "State";
	}

	/**
	 * Format version written by toXml next to the State tag.
	 */
	public static int getFormatVersion()
	{
		return 2;
	}

	/**
	 * Matches a against string arg 0 and b against string arg 1, after variable expansion; an
	 * empty pattern accepts anything. It returns true only when both fields pass. Example: both
	 * patterns empty gives true; a non-empty arg 1 that rejects b gives false and logs field 1.
	 */
	private boolean matchFields(Context ctx, String a, String b)
	{
		boolean result = false;

		final String[] vals = {a, b};
		for (int matchIndex = 0; matchIndex < 2; matchIndex++)
		{
			String matchString = getIconAttr(ctx, matchIndex);
			if ((matchString.length() > 0) &&
			    (!StringMatcher.matches(matchString, vals[matchIndex]))
			    )
			{
				TaskerLog.logInfo("TaskerContext", "reject " + a + ": failed on field " + matchIndex + " match " + matchString);
				result = false;
				break;
			}
			else result = true;
		}
		return result;
	}

	/**
	 * Splits on newlines and keeps the trimmed text before the first '/' of each line, appending
	 * non-empty pieces to results (nothing is added when results is null). Example: 'a/1\n b/2'
	 * adds 'a' and 'b'. It returns false when FileUtil.isEmptyArray reports the line split or any
	 * '/' split empty, but parsing continues past such a line.
	 */
	public static boolean parseValueList(String listString, List results)
	{
		boolean ok = false;

		// one entry per line, only the part before the first '/' is kept
		String[] locationEntries = listString.split("\n");
		if (!FileUtil.isEmptyArray(locationEntries))
		{
			ok = true;
			for (int i = 0; i < locationEntries.length; i++)
			{
				String[] pair = locationEntries[i].trim().split("/");
				if (FileUtil.isEmptyArray(pair))
					ok = false;
				else
				{
					String lac = pair[0].trim();

					if (results != null && !TextUtils.isEmpty(lac))
					{
						results.add(lac);
					}
				}
			}
		}

		return ok;
	}

	/**
	 * Accepts a classic device when bool arg 3 is checked, or an LE device when bool arg 4 is
	 * checked; a device flagged as neither is rejected. Example: an LE-only device with arg 4
	 * unchecked gives false.
	 */
	private boolean flagsMatch(boolean classMatchA, boolean classMatchB)
	{
		boolean result = false;

		if (classMatchA && getBoolArg(3).isChecked())
			result = true;
		else
		if (classMatchB && getBoolArg(4).isChecked())
			result = true;

		return result;
	}

	@Override
	public final String getDisplayName(Resources res)
	{
		return describe(res, false);
	}

	/**
	 * Guards every typed getter and setter. It returns false, with an error log, when index is
	 * past the end of args or the registry type for this code and slot differs from argType. The
	 * type ids used here are 0 int, 1 string, 3 bool, 4 icon and 5 bundle.
	 */
	private boolean checkArgType(int index, int argType)
	{
		boolean ok = false;
		if (index >= args.size())
			TaskerLog.logError("TaskerContext", "state: " + code + " arg: "
			           + index + " type: " + argType + ": not that many args");
		else if (argType != StateRegistry.getOptionType(code, index))
			TaskerLog.logError("TaskerContext", "state: " + code + " arg: "
			           + index + " type: " + argType + ": not that arg type");
		else
			ok = true;
		return ok;
	}

	public final String getArgName(Resources res, int argNo)
	{
		return StateRegistry.getOptionLabel(res, code, argNo);
	}

	/**
	 * Renders one arg as text for describe, choosing the form by the registry option type.
	 */
	public final String getArgString(Resources res, int argNo)
	{
		String result;

		switch (StateRegistry.getOptionType(code, argNo))
		{
			case 0: // int
				// Local int options print their own text, except that the sound level end arg
				// (106, slot 2) shows the registry's value label while unset.
				if (StateRegistry.isOptionLocal(code, argNo))
				{
					ActionVariable av =  getIntArg(argNo);
					if (code == 106 && argNo == 2 && !av.isSet())
						// special case: unset end arg shows its value label
						result = StateRegistry.getOptionValueLabel(res, code, argNo, av.getValue());
					else
						result = av.getText();
				}
				else
				{
					// find string corresponding to int
					String[] names = StateRegistry.getOptionNames(res, code, argNo);
					// Non-local ints index the option name array, and an out-of-range value prints
					// as 'index N' instead of throwing. Example: 3 names and a value of 5 give
					// 'index 5'.
					if (names == null)
						result = getIntArg(argNo).getText();
					else
					{
						int val = getIntArg(argNo).getValue();
						result = (val >= names.length) ? ("index " + val) : names[val];
					}
				}
				break;
			case 1: // string
				result = getStringArg(argNo).getValue();
				break;
			case 3: // bool
				result = getBoolArg(argNo).describe(res);
				break;
			case 4: // icon
				result = ((IconSource)getArgObject(argNo)).getName();
				break;
			case 5: // bundle
				result = getBundleArg(argNo).getValue();
				break;
			// Unknown types log and yield '???', so describe can still finish.
			default:
				TaskerLog.logError("TaskerContext", "getArgString: unknown arg type: " + Integer.toString(StateRegistry.getOptionType(code, argNo)));
				result = "???";
		}
		return result;
	}

	@Override
	public final IconSource getArgObject(int argNo)
	{
		IconSource result = null;

		return result;
	}

	/**
	 * Builds 'state arg, arg' text, or 'state [ name:val name:val ]' when verbose. Plugin states
	 * take their name from string arg 2 when it is non-empty and show only arg 0. Empty values
	 * show as '*', an arg that throws adds an error marker instead of aborting, and any
	 * condition's description is appended last.
	 */
	public final String describe(Resources res, boolean verbose)
	{
		String result;

		boolean isPlugin = StateRegistry.isPluginState(this.code);

		String state;
		if (isPlugin)
			state = getStringArg(2).getValue();
		else
			state = null;
		if (TextUtils.isEmpty(state))
			state = StateRegistry.getStateNameById(this.code);

		// Pinned states get a resource string as a prefix.
		result =  (isPinned() ? ResourceUtil.getString(res, 381, new Object[0]) + " " : "") + state;
		final int ac = getArgCount();
		if (ac > 0)
		{
			result += " ";
			if (verbose)
				result += "[ ";

			for (int argNo = 0; argNo < getArgCount(); argNo++)
			{
				try
				{
					if ((!isPlugin) || (argNo == 0)) // only first string for plugin
					{
						if (argNo > 0)
							result += (verbose ? " " : ", ");
						if (verbose)
							// display arg as s1: val s2: val
							result += getArgName(res, argNo) + ":";
						String value = getArgString(res, argNo);
						if (TextUtils.isEmpty(value))
							value = "*";
						result += value;
					}
				}
				catch (Exception e)
				{
					result += " !error getting description! ";
				}
			}

			if (verbose)
				result += " ]";
		}

		if (hasCondition())
		{
			if (verbose)
				result += " [";
			result += " " + condition.describe(res);
			if (verbose)
				result += " ]";
		}
		return result;
	}

	/**
	 * Clears args before setCode, so the new spec starts from an empty list, and drops any
	 * condition, which belonged to the old code.
	 */
	public final void resetCode(int newCode)
	{
		args.clear();
		setCode(newCode);
		condition = null;
	}

	/**
	 * initArgs fills the given list, so callers hand it an empty one: the constructor gets one
	 * from the field initializer, and resetCode clears it first.
	 */
	private void setCode(int newCode)
	{
		code = newCode;

		StateRegistry.getStateSpec(code).initArgs(args);
	}

	/**
	 * Int arg 2 is converted through BluetoothHelper.toMajorClass; a converted value of 9999
	 * accepts any device class.
	 */
	private boolean matchDeviceClass(int deviceClass)
	{
		int classWanted = BluetoothHelper.toMajorClass(getIntArg(2).getValue());
		return (classWanted == 9999) || (classWanted == deviceClass);
	}

	/**
	 * A write to a slot that is not an int is dropped, apart from the error log.
	 */
	public final void setIntArg(int argNo, int value)
	{
		if (checkArgType(argNo, 0))
			getIntArg(argNo).setValue(value);
	}

	public final void setBundleArg(int argNo, Bundle value)
	{
		if (checkArgType(argNo, 5))
			((DurationArg)args.get(argNo)).setBundle(value);
	}

	@Override
	public final void setStringArg(int argNo, String value)
	{
		if (checkArgType(argNo, 1))
			getStringArg(argNo).setValue(value);
	}

	/**
	 * All matchers read their patterns through this method, so patterns can contain variable
	 * references resolved at match time.
	 */
	public final String getIconAttr(Context ctx, int attrNo)
	{
		// string arg with variables replaced
		return VariableStore.getVariable(ctx, getStringArg(attrNo).getValue());
	}

	public final void setBoolArg(int argNo, boolean value)
	{
		if (checkArgType(argNo, 3))
			getBoolArg(argNo).setChecked(value);
	}

	/**
	 * Each arg reacts to the package change with its slot index. Any stale arg marks the whole
	 * state stale, and this method never clears that flag.
	 */
	@Override
	public final void onPackageChanged(PackageManager pm, ProfileDataSource pds)
	{
		int argNo = 0;
		for (ActionArg arg : args)
		{
			arg.onPackageChanged(pm, pds, this.code, argNo);
			if (arg.isStale())
				stale = true;
			argNo++;
		}
	}

	/**
	 * Applies three gates in order: the name and address patterns, the major class from int arg 2,
	 * then the classic and LE flags. When BluetoothCompat cannot report a type, the flag gate is
	 * skipped and a name and class match alone succeeds.
	 */
	public final boolean btDeviceMatch(Context ctx, BluetoothDevice device)
	{
		boolean result = false;

		String name = device.getName();
		String address = device.getAddress();
		BluetoothHelper.describeMajorClass(ctx.getResources(), device.getBluetoothClass().getMajorDeviceClass());

		boolean match = matchFields(ctx, name, address);
		if (match)
		{
			int majorClass = device.getBluetoothClass().getMajorDeviceClass();
			if (!matchDeviceClass(majorClass))
			{
				TaskerLog.logInfo("TaskerContext", "btDeviceMatch: reject " + device.getName() + ": non-matching class " + majorClass);
				match = false;
			}
		}

		if (match)
		{
			if (BluetoothCompat.hasGetType())
			{
				int type = BluetoothCompat.getType(device);
				if (!flagsMatch(BluetoothData.isClassicType(type), BluetoothData.isLeType(type)))
					TaskerLog.logInfo("TaskerContext", "btDeviceMatch: reject: " + device.getName() + " device: type " + type + " doesn't match");
				else
					result = match;
				// Copies the flag gate's outcome into match, which is the value returned.
				match = result;
			}
			else
				TaskerLog.logInfo("TaskerContext", "btDeviceMatch: no get type");
		}
		return match;
	}

	/**
	 * Applies the same gates as btDeviceMatch, but the classic and LE flags come from the data
	 * itself, so the flag gate always applies.
	 */
	public final boolean btDataMatch(Context ctx, BluetoothData data)
	{
		boolean result = false;

		String name = data.getName();
		String address = data.getAddress();
		data.describeClass(ctx.getResources());

		boolean match = matchFields(ctx, name, address);
		if (match)
		{
			int majorClass = data.getMajorClass();
			if (!matchDeviceClass(majorClass))
			{
				TaskerLog.logInfo("TaskerContext", "btDataMatch: reject " + data.getName() + ": non-matching class " + majorClass);
				match = false;
			}
		}

		// This line is also reached when match is already false, and result then stays false.
		if (match && !flagsMatch(data.isClassic(), data.isLe()))
			TaskerLog.logInfo("TaskerContext", "btDataMatch: reject: " + data.getName() + ": device type " + data.getDeviceType() + " doesn't match");
		else
			result = match;
		return result;
	}

	public final int getCode()
	{
		return code;
	}

	/**
	 * On a type mismatch this returns a detached ActionVariable(1), so callers never get null, but
	 * changes made to it are lost.
	 */
	@Override
	public final ActionVariable getIntArg(int index)
	{
		return checkArgType(index, 0) ?
				(ActionVariable) args.get(index) :
				new ActionVariable(1);
	}
	public final DurationArg getBundleArg(int index)
	{
		return checkArgType(index, 5) ?
				(DurationArg) args.get(index) :
				new DurationArg();
	}

	@Override
	public final StringArg getStringArg(int index)
	{
		// A mismatch yields a detached StringArg whose value is placeholder text, which then shows
		// up in descriptions and patterns.
		return checkArgType(index, 1) ?
				(StringArg) args.get(index) :
				new StringArg("error, see logs");
	}

	public final NumberArg getBoolArg(int index)
	{
		return checkArgType(index, 3) ?
				(NumberArg) args.get(index) :
				new NumberArg(0);
	}

	@Override
	public final int getArgCount()
	{
		return args.size();
	}

	/**
	 * Unlike the typed getters, this has no type or range check, so an out-of-range index throws.
	 */
	public final ActionArg getArgItem(int index)
	{
		return args.get(index);
	}

	@Override
	public final int getArgType(int index)
	{
		return StateRegistry.getOptionType(code, index);
	}

	/**
	 * Evaluates this state against values reported by a caller, dispatching on code. The four
	 * arrays mean different things per branch; for SMS they hold names, texts and ids, and for a
	 * call they hold incoming and outgoing numbers. Branches that read element 0 without a null
	 * check expect data to be present. A true match stamps touchLastTime, pinning inverts the
	 * flag, and the method returns true only when active differs from its value at entry.
	 */
	public final boolean checkMatch(Context ctx, String[] cellLacs, String[] cellCids, String[] cellMncs, String[] cellMccs)
	{
		// Snapshot of the flag before evaluation, compared at the end to report a change.
		boolean prevOnE = active;

		if (this.code == 150) // "usb"
		{ // usb connected
			// Index 0 means any device; otherwise the index is mapped to a device code and looked
			// up among the reported ids. No reported ids means inactive, even for index 0.
			int currIndex = getIntArg(0).getValue();
			String deviceID = String.valueOf(USBHandler.codeForIndex(currIndex));
			TaskerLog.logInfo("TaskerContext", "usb: wanted: " + deviceID + " wantedindex: " + currIndex + " seen: " + FileUtil.arrayToString(cellLacs));
			if (FileUtil.isEmptyArray(cellLacs))
				active = false;
			else if (currIndex == 0)
				// all
				active = true;
			else
				active = FileUtil.containsItem(deviceID, cellLacs);
		}
		else if (this.code == 50 || this.code == 100 || this.code == 12 || this.code == 5 ||
			   this.code == 170 || this.code == 4 || this.code == 125 || this.code == 175)
		{ // simple on/off states
			// A Boolean built from a String is true only for 'true' ignoring case; a null array
			// gives false.
			active = (cellLacs != null) && new Boolean(cellLacs[0]);
		}
		else if (this.code == 154)
		{
			// A reported id of -1 never matches, even if int arg 0 were -1.
			long wantedId = getIntArg(0).getValue();
			long seenId = Long.parseLong(cellLacs[0]);
			active = (seenId != -1) && (wantedId == seenId);
		}
		else if (this.code == 2 || this.code == 195)
		{
			// Int arg 0 equal to 1 wants the reported flag true, and any other value wants it
			// false; the state is active when the wish and the report agree.
			active = (getIntArg(0).getValue() == 1) ==
			        ((cellLacs != null) && new Boolean(cellLacs[0]).booleanValue());
		}
		else if (this.code == 147)
		{ // sms received
			// Message i has sender cellLacs[i], text cellCids[i] and id cellMncs[i], and an id arg
			// of 0 accepts any id. The text must fuzzy-match string arg 2, and when arg 1 is
			// non-empty the sender must match it as a contact. One matching message is enough to
			// activate.
			int idWanted = getIntArg(0).getValue();

			active = false;
			for (int msgIndex = 0; msgIndex < cellLacs.length; msgIndex++)
			{
				int idFound = FileUtil.parseIntSafe(cellMncs[msgIndex]);

				if ((idWanted == 0) || (idWanted == idFound))
				{
					String matchName = getIconAttr(ctx, 1);
					String matchText = getIconAttr(ctx, 2);

					String name = cellLacs[msgIndex];
					String text = cellCids[msgIndex];

					if (StringMatcher.matchesFuzzy(matchText, text) &&
					        (TextUtils.isEmpty(matchName) || ContactQuery.matchContact(ctx.getContentResolver(), matchName, name)))
						active = true;
				}
			}

		}
		else if (this.code == 3)
		{ // near bt device
			// Each entry is a packed BluetoothData string. Name and address are parsed out and
			// fuzzy-matched against args 1 and 0, the first entry passing both activates the
			// state, and empty entries are skipped.
			active = false;

			if (cellLacs != null && cellLacs.length > 0)
			{
				String wantedAddr = getIconAttr(ctx, 0);
				String wantedName = getIconAttr(ctx, 1);

				for (int devIndex = 0; devIndex < cellLacs.length; devIndex++)
				{
					String btData = cellLacs[devIndex];
					boolean match = true;

					if (TextUtils.isEmpty(btData))
					{
						TaskerLog.logInfo("TaskerContext", "ignoring empty BTData");
						continue;
					}

					String name = BluetoothData.parseName(btData);
					String addr = BluetoothData.parseAddress(btData);

					TaskerLog.logInfo("TaskerContext", "comp: " + wantedName + "/" + wantedAddr + " - " + name + "/" + addr);

					if (!StringMatcher.matchesFuzzy(wantedName, name))
						match = false;

					if (match && !StringMatcher.matchesFuzzy(wantedAddr, addr))
						 match = false;

					if (match)
					{
						active = true;
						break;
					}
				} // for each data value
			} // valid
		} // bt device
		else if (this.code == 120)
		{ // orientation
			active = new Integer(cellLacs[0]).intValue() == getIntArg(0).getValue();
		} // orientation
		else if (this.code == 105)
		{ // key
			// cellLacs holds click counts indexed by key. When held is required (bool arg 1) more
			// than one click is needed, otherwise any click will do. Example: a count of 1
			// activates only when held is unchecked.
			int keyIndex = getIntArg(0).getValue();
			int keyClicks = FileUtil.parseIntSafe(cellLacs[keyIndex]);
			boolean wantHeld = getBoolArg(1).isChecked();
			TaskerLog.logInfo("TaskerContext", "button: " + keyIndex + " count: " + keyClicks + " need held: " + wantHeld);
			active = ((keyClicks > 0) && !wantHeld) ||
			        ((keyClicks > 1) && wantHeld);
		}
		else if (this.code == 165)
		{ // variable
			// Delegates the whole test to the condition list.
			active = condition.evaluate(ctx, true, null, null, "stateVarVal");
		}
		else if (this.code == 7)
		{ // mobile network
			// Only the first reported cell is checked. If there is no current cell, the ignore
			// list failed to parse, or the cell is in the ignore list, active keeps its previous
			// value instead of being reset. Otherwise the wanted list from arg 0 is parsed if
			// needed, and the cell must match one of its patterns.
			String matchCell;
			if (FileUtil.isEmptyArray(cellLacs))
				matchCell = null;
			else
				matchCell = cellLacs[0];

			boolean ok = true;
			if (ignoreCells == null)
			{
				TaskerLog.logInfo("TaskerContext", "null ignore cells, reparse");
				ignoreCells = new ArrayList();
				// Records, before expansion, whether the raw arg holds a variable, so
				// invalidateVar can later drop this parsed list.
				ignoreVariable = VariableStore.hasVarRef(getStringArg(1).getValue(), true);

				ok = parseValueList(getIconAttr(ctx, 1), ignoreCells);
			}

			if (matchCell == null)
			{
				TaskerLog.logInfo("TaskerContext", "no current cell, skip match");
			}
			else if (!ok)
			{
				TaskerLog.logInfo("TaskerContext", "problem parsing ignore cells, skip match");
			}
			else if (containsMatch(matchCell, ignoreCells))
			{
				TaskerLog.logInfo("TaskerContext", "cell seen " + matchCell + " in ignore set, skip match");
			}
			else
			{
				active = false;
				if (cells == null)
				{
					TaskerLog.logInfo("TaskerContext", "null cells, reparse");
					cells = new ArrayList();

					cellsVariable = VariableStore.hasVarRef(getStringArg(0).getValue(), true);

					parseValueList(getIconAttr(ctx, 0), cells);
				}

				TaskerLog.logInfo("TaskerContext",
					"cell seen: " + matchCell + " wanted: " + FileUtil.listToString(cells));

				if (containsMatch(matchCell, cells))
				{
					TaskerLog.logInfo("TaskerContext", "match cell ID: " + matchCell);
					active = true;
				}
			}
		} // mobile network
		else if (this.code == 107)
		{ // phone num match
			active = false;
			if ( !(FileUtil.isEmptyArray(cellLacs)))
			{
				// Any reported number that matches string arg 0 as a contact activates the state;
				// an empty pattern accepts any non-empty report.
				String match = getIconAttr(ctx, 0);
				if (!TextUtils.isEmpty(match))
				{
					for (String n : cellLacs)
						if (ContactQuery.matchContact(ctx.getContentResolver(), match, n))
						{
							active = true;
							break;
						}
				}
				else
					active = true;
			}
		} // phone num match
		else if (this.code == 142 || this.code == 143)
		{ // net change, phone state change
			// The first reported value that StringMatcher accepts for pattern arg 0 activates the
			// state; null data leaves it inactive.
			String match = getIconAttr(ctx, 0);
			active = false;
			if (cellLacs != null)
			{
				for (String n : cellLacs)
				{
					if (StringMatcher.matches(match, n))
					{
						active = true;
						break;
					}
				}
			}
		}
		else if (this.code == 123)
		{ // state: bg data
			// A non-zero int arg 0 wants the flag on. Null data counts as off, so wanting off with
			// no data is active.
			boolean wanted = getIntArg(0).getValue() != 0;
			boolean has = (cellLacs == null) ? false : new Boolean(cellLacs[0]).booleanValue();

			active = wanted == has;
		}
		else if (this.code == 161)
		{ // state: ethernet connected

			active = false;
			if (cellLacs != null)
			{
				TaskerLog.logInfo("TaskerContext", "ethernet: have bool: " + cellLacs[0]);
				active = new Boolean(cellLacs[0]);
			}
		}
		else if (this.code == 122)
		{ // screen change

			// Arg 0 value 0 wants portrait and anything else landscape. Null data gives 0, which
			// equals ORIENTATION_UNDEFINED, and an undefined orientation is replaced by comparing
			// display width with height.
			int wanted = (getIntArg(0).getValue() == 0) ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
			int have = (cellLacs == null) ? 0 : FileUtil.parseIntSafe(cellLacs[0]);
			if (have == Configuration.ORIENTATION_UNDEFINED)
			{
				// infer from screen dims
				DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
				have = metrics.widthPixels > metrics.heightPixels ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
			}
			TaskerLog.logInfo("TaskerContext", "stc: wanted: " + wanted + " have " + have);
			active = wanted == have;
		}
		else if (this.code == 40)
		{ // call
			// Type 0 wants incoming, 1 outgoing and 2 either. A non-empty cellLacs[0] is an
			// incoming number and a non-empty cellCids[0] an outgoing one. An empty string arg 1
			// accepts any number; otherwise the number must match it as a contact. Example: type 2
			// with only an outgoing call to a matching contact is active.
			int callType = getIntArg(0).getValue();
			String wantedNumber = getIconAttr(ctx, 1);

			String haveIn  = (cellLacs == null) ? null : cellLacs[0];
			String haveOut = (cellCids == null) ? null : cellCids[0];

			boolean wantIn  = (callType == 0) || (callType == 2);
			boolean wantOut = (callType == 1) || (callType == 2);

			boolean isIn = !TextUtils.isEmpty(haveIn);
			boolean isOut = !TextUtils.isEmpty(haveOut);

			TaskerLog.logInfo("TaskerContext", "call: wantednum: " + wantedNumber +
			  " wantin: " + wantIn + " wantout: " + wantOut + " havein: " + haveIn + " haveout: " + haveOut);

			active = false;
			if (wantIn)
				if (isIn)
					if (TextUtils.isEmpty(wantedNumber) ||
					    ContactQuery.matchContact(ctx.getContentResolver(), wantedNumber, haveIn))
						active = true;
			if (wantOut)
				if (isOut &&
				    (TextUtils.isEmpty(wantedNumber) ||
				      ContactQuery.matchContact(ctx.getContentResolver(), wantedNumber, haveOut)))
						active = true;
		}

		else if (this.code == 160)
		{ // wifi connected

			// Args 0 to 2 are matched against cellLacs[0..2]. Empty patterns are skipped, and a
			// null reported value fails a non-empty pattern. For slot 0 on API 17 and up,
			// surrounding double quotes are stripped first, so a report of '"abc"' is compared as
			// 'abc'.
			if (cellLacs != null)
			{
				active = true;
				for (int i = 0; i < 3; i++)
				{
					String match = getIconAttr(ctx, i);
					String info = cellLacs[i];
					TaskerLog.logInfo("TaskerContext", "wificon: arg: " + i + " val: " + info + " match " + match);

					if (match.length() > 0)
						if ((i == 0) ?
							(info == null || !StringMatcher.matches(match,
							   (FileUtil.getApiLevel() >= 17) && (info != null) && (info.length() > 2) && info.startsWith("\"") && (info.endsWith("\"")) ?
									// quoted result from API 17+
									info.substring(1, info.length() - 1) :
									info
							)) :
						    (info == null || !StringMatcher.matches(match, info)))
						{
							active = false;
							break;

						}
				}
			}
			else
				active = false;
		}
		else if (this.code == 106)
		{ // sound level
			// sum of the three levels
			if (cellLacs == null)
				active = false;
			else
			{
				// Sums the three reported levels as floats and truncates to int, then requires
				// start (arg 1) <= sum <= end (arg 2). Example: 2.5 + 3.0 + 4.0 gives 9. When the
				// end arg equals the registry value id for slot 2, the upper bound is removed.
				int numSum = (int) (Float.parseFloat(cellLacs[0]) + Float.parseFloat(cellLacs[1]) + Float.parseFloat(cellLacs[2]));

				int onValue = StateRegistry.getOptionValueId(106, 2);

				int endIndex = getIntArg(2).getValue();

				if (endIndex == onValue)
					endIndex = Integer.MAX_VALUE;

				active = (numSum >= getIntArg(1).getValue()) &&
				       (numSum <= endIndex);
			}
		}
		else if (this.code == 103 ||
			   this.code == 104 ||
			   this.code == 140 ||
			   this.code == 145 ||
			   this.code == 180 ||
			   this.code == 185)
		{ // num between
			// Inclusive range check of the first reported integer against int args 0 and 1; with
			// 10 and 20, a report of 20 is active.
			active = false;
			if (cellLacs == null)
				active = false;
			else
			{
				int i = new Integer(cellLacs[0]);
				active = (i >= getIntArg(0).getValue()) &&
					  (i <= getIntArg(1).getValue());
			}

		}
		else if (this.code == 110)
		{ // day of month
			// Day d reads bool arg d-1, so day 1 checks slot 0.
			int day = new Integer(cellLacs[0]);
			if (day == 0) active = false; // none recognised
			else active = getBoolArg(day - 1).isChecked();
		}
		else if (this.code == 10)
		{ // 5 way

			// Arg 0 picks which reported flag counts: 0 any, 1 to 3 the first three arrays, and 4
			// the fourth array. Any other value logs and gives false.
			int wanted = getIntArg(0).getValue();

			boolean line1 = (cellLacs != null) &&
			          new Boolean(cellLacs[0]);

			boolean line2 = (cellCids != null) &&
			          new Boolean(cellCids[0]);

			boolean line3 = (cellMncs != null) &&
			          new Boolean(cellMncs[0]);

			boolean vibrate = (cellMccs != null) &&
			          new Boolean(cellMccs[0]);

			boolean clicked;
			TaskerLog.logInfo("TaskerContext", "5way val " + wanted +
					"1: " + line1 + " 2: " + line2 + " 3: " + line3 + " 4: " + vibrate);
			if (wanted == 0)
				// any
				clicked = line1 || line2 || line3 || vibrate;
			else if (wanted == 1)
				// side 1
				clicked = line1;
			else if (wanted == 2)
				// side 2
				clicked = line2;
			else if (wanted == 3)
				// side 3
				clicked = line3;
			else if (wanted == 4)
				clicked = vibrate;
			else
			{
				TaskerLog.logError("TaskerContext", "fourWayCheck: bad sel value: " + wanted);
				clicked = false;
			}

			active = clicked;
		}
		else if (this.code == 30 || this.code == 80)
		{ // 4 way

			// Arg 0 selects among three flags: 0 any, 1 and 2 the first two arrays, and 3 the
			// third array. Any other value logs and gives false.
			int wanted = getIntArg(0).getValue();

			// which side(s) should be on?
			boolean line1 = (cellLacs != null) &&
					  new Boolean(cellLacs[0]);

			boolean line2 = (cellCids != null) &&
					  new Boolean(cellCids[0]);

			boolean vibrate = (cellMncs != null) &&
					  new Boolean(cellMncs[0]);

			boolean clicked;
			TaskerLog.logInfo("TaskerContext", "4way val " + wanted +
						"1: " + line1 + " 2: " + line2 + " 3: " + vibrate);
			if (wanted == 0)
				// any
				clicked = line1 || line2 || vibrate;
			else if (wanted == 1)
				// side 1
				clicked = line1;
			else if (wanted == 2)
				// side 2
				clicked = line2;
			else if (wanted == 3)
				clicked = vibrate;
			else
			{
				TaskerLog.logError("TaskerContext", "fourWayCheck: bad sel value: " + wanted);
				clicked = false;
			}

			active = clicked;
		} // 4way
		else
			TaskerLog.logError("TaskerContext", "checkMatch: unhandled state code: " + this.code);

		// Stamped on the raw match, before pin inversion.
		if (active)
			touchLastTime();

		// From here on active holds the inverted value, which is also what the next call snapshots
		// in prevOnE.
		if (isPinned())
			active = !active;

		if (prevOnE != active)
			TaskerLog.logInfo("State", "checkMatch: code " + this.code + ": " + prevOnE + " -> " + this.active);
		return (prevOnE != active);
	}

	/**
	 * Each list entry is used as the pattern and wanted as the text. It returns true on the first
	 * entry that accepts wanted, and false for an empty list.
	 */
	private static boolean containsMatch(String wanted, List<String> wantedValues)
	{
		boolean res = false;
		for (String v : wantedValues)
		{
			if (StringMatcher.matches(v, wanted))
			{
				res = true;
				break;
			}
		}
		return res;
	} // containsMatch

	/**
	 * Returns true when varName is among the names collected by loadVarNames, telling the caller
	 * to re-evaluate. If the cell or ignore arg references that variable, the matching parsed list
	 * is dropped so the next mobile network check reparses it. When loadVarNames has not run or
	 * found nothing, varNames is null and this always returns false.
	 */
	public final boolean invalidateVar(String varName)
	{
		boolean invalidate = false;

		if (this.varNames != null)
		{
			// has state vars
			if (this.varNames.contains(varName))
			{
				invalidate = true;

				if (cellsVariable && VariableStore.containsVarRef(getStringArg(0).getValue(), varName, false))
				{
					TaskerLog.logInfo("TaskerContext", "var " + varName + " changed, reset cell set");
					this.cells = null;
				}
				if (ignoreVariable && VariableStore.containsVarRef(getStringArg(1).getValue(), varName, false))
				{
					TaskerLog.logInfo("TaskerContext", "var " + varName + " changed, reset ignore cell set");
					this.ignoreCells = null;
				}
			} // contains
		}

		return invalidate;
	}

	/**
	 * Setting a limit also restarts the cache clock.
	 */
	public final void setCacheLimit(int value)
	{
		cacheLimit = value;
		cacheTime = System.currentTimeMillis();
	}

	public final void setCacheVars(String who, Bundle vars)
	{
		TaskerLog.logInfo("TaskerContext", who + ": cache vars, keys: " + ((vars == null) ? "null" : vars.size()));
		cacheVars = vars;
	}

	public final Bundle getCacheVars()
	{
		return cacheVars;
	}

	/**
	 * Fresh while less than an hour has passed since setCacheLimit; cacheLimit only appears in the
	 * log. Before any setCacheLimit call the age is huge, so this returns false.
	 */
	public final boolean isCacheFresh()
	{
		long age = System.currentTimeMillis() - cacheTime;
		TaskerLog.logInfo("TaskerContext", "cache age: " + age + " value " + cacheLimit);
		return age <= (60 * 60 * 1000); // max 1 hour
	}

	public final int getCacheLimit()
	{
		return cacheLimit;
	}

	/**
	 * Shares the source's bundle reference rather than copying its contents.
	 */
	public final void copyCacheVars(ProfileContext source)
	{
		this.cacheVars = source.cacheVars;
		TaskerLog.logBundle("COPY VARS", this.cacheVars);
	}
	public final void copyCacheTiming(ProfileContext source)
	{
		this.cacheLimit = source.cacheLimit;
		this.cacheTime = source.cacheTime;
	}

	/**
	 * Copies by a toXml and reload round trip. Anything toXml does not write, such as cache
	 * fields, parsed cells and varNames, starts fresh in the copy.
	 */
	public final ProfileContext duplicate()
	{
		ProfileContext newState = new ProfileContext(this.toXml(0));
		return newState;
	}

	public final void setCondition(ConditionList condition)
	{
		this.condition = condition;
	}

	@Override
	public final ConditionList getCondition()
	{
		return this.condition;
	}

	@Override
	public final boolean hasCondition()
	{
		return this.condition != null;
	}

	/**
	 * Returns a new copy on every call, so changes to it never reach this state.
	 */
	@Override
	public final ContextBase getParent()
	{
		return duplicate();
	}

	/**
	 * Only orders against other ProfileContext instances and returns 0 for any other ContextBase
	 * type. It compares connection names, falling back to toString, ignoring case, in ascending
	 * order.
	 */
	@Override
	public int compareTo(Object o2)
	{
		int compareResult = 0;

		ContextBase p2 = (ContextBase)o2;

		if (p2.getClass() == ProfileContext.class)
		{
			ProfileContext cond2 = (ProfileContext) p2;
			// sort by name
			String other = cond2.hasConnectionName() ? cond2.getConnectionName() : cond2.toString();
			String me = hasConnectionName() ? getConnectionName() : this.toString();
			compareResult = me.compareToIgnoreCase(other);
		}
		return compareResult;
	}

	/**
	 * Writes the tag with format version, the code, the spec's args, any condition under 'if',
	 * then base fields. The PackedData constructor reads the same keys, so the two must change
	 * together.
	 */
	@Override
	public final PackedData toXml(int depth)
	{
		final PackedData xml = new PackedData(getStateName(), getFormatVersion());

		xml.putInt("code", code);

		StateRegistry.getStateSpec(code).saveArgs(xml, args, depth);

		if (hasCondition())
		{
			xml.put("if", condition.toXmlNode(depth));
		}

		super.saveTo(xml);

		return xml;
	}

	public final String getLabel()
	{
		return StateRegistry.getStateDetail(code);
	}

	/**
	 * Collects the variable names the args reference via VariableStore.scanActionArgs. An empty
	 * set is stored as null so invalidateVar skips the lookup. It needs rerunning after args
	 * change, or invalidateVar works from stale names.
	 */
	public final void loadVarNames()
	{
		// set of variable names to check for match on change
		varNames = new HashSet<String>();
		VariableStore.scanActionArgs(this, varNames, false, true);

		if (varNames.size() == 0)
			varNames = null;
	}


}
