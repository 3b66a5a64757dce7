/*
 * Models one step of a task: an action code, a list of typed arguments by position, and optional
 * label, condition and sub-tasks, plus per-run state. The stored form is a PackedData node. The
 * PackedData constructor reads it and upgrades older layouts by moving argument slots, filling in
 * defaults and sometimes changing the code; toXmlNode writes it back, and copy relies on that
 * round trip. Argument kinds come from ActionSpecs by code and index, and the typed getters and
 * setters check them through checkArgType, which logs a mismatch instead of throwing. Display,
 * search, variable and reference walks visit the args first and then go into each sub-task.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class TaskAction implements ActionData, Copyable
{
	/**
	 * Action code that picks the ActionSpec defining how many args there are and of which kinds.
	 * The no-arg constructor leaves it at -1, which getCode reports as unset. The PackedData
	 * constructor can rewrite it while upgrading old nodes.
	 */
	private int code;
	/**
	 * One ActionArg per spec slot. Kind numbers 0 to 6 are cast by the typed accessors to
	 * ActionVariable, StringArg, AppArg, NumberArg, IconSource, DurationArg and ParamScene.
	 */
	private List args = new ArrayList();
	/**
	 * Raw label text that may contain variables; setLabel stores null for empty text, so hasLabel
	 * and toXmlNode only see non-empty labels.
	 */
	private String label;
	/**
	 * Saved as "se" and written only when false; the PackedData constructor defaults a missing
	 * entry to true.
	 */
	private boolean reportErrors;
	/**
	 * Saved as "on" only when false; a disabled action gets the "[X] " prefix in getDescription.
	 */
	private boolean enabled;
	/**
	 * Set only through setFlag and read by isFlagged; toXmlNode does not write it.
	 */
	private boolean flagged = false;
    /**
     * Built by initListHelper, which links its item list with subTasks.
     */
    private ListElement2 listHelper = null;
	/**
	 * Null means no sub-tasks; hasSubTasks tests only this reference, so an empty list still
	 * counts as having sub-tasks.
	 */
	private List subTasks  = null;
    /**
     * Per-run counter; counter, elapsed and active are not saved by toXmlNode and are cleared
     * together by reset.
     */
    private int counter = 0;
    private long elapsed = 0;
    private boolean active = false;
    /**
     * Set by setOwner and not written by toXmlNode, so copy leaves it null.
     */
    private ActionStatus owner = null;
    private String tag = null;
    /**
     * Null means checkCondition passes without evaluating anything.
     */
    private ConditionList condition = null;

    /**
     * Gives arg 0's text only when the spec kind of arg 0 is string and its option label is
     * "sname"; otherwise null. collectNames and updateReferences pass this value to every arg as
     * the scene context.
     */
    private String getSceneName()
    {
        String s = null;

        if (getArgCount() > 0)
        {
            int at = getArgType(0);
            if (at == 1)
            {
                if (ActionSpecs.getOptionLabel(code, 0).equals("sname"))
                    s = getStringArg(0).getValue();
            }
        }
        return s;
    }

    private ListNode newUserActionItem()
    {
        // Node carrying this action's name but not marked as a match; matchSearch uses it as the
        // parent when only an arg, sub-task or condition matched.
        return new ListNode(FeatureKind.UserAction, getName(), false, this);
    }

	public static int readCode(PackedData tp)
	{
		// Reads only the "code" field without parsing args or upgrading, so an old stored code
		// such as 878 comes back unchanged, while the constructor would turn it into 877.
		return tp.getInt("code");
	}

    /**
     * Renders one arg for display. With suppressInferred false, only slots where isArgUsed holds
     * are rendered and the rest give ""; with true, every slot is rendered. Code 812 with
     * isEndOfDay gives "*". Slot 1 is blanked when ArgVisibility applies to the code and does not
     * show it for arg 0's value. Otherwise the spec kind picks the rendering below.
     */
    private String getArgString(Resources res, int index, boolean suppressInferred)
    {
        String val = "";

        if (suppressInferred || isArgUsed(index))
        {
            if (code == 812 && ActionSpecs.isEndOfDay(this))
                val = "*";
            else
            {
                boolean skipDuration = false;

                if (index == 1)
                    skipDuration = ArgVisibility.appliesTo(code) && !ArgVisibility.isShown(code, getIntArg(0).getValue());

                if (!skipDuration)
                {
                    int type = getArgType(index);
                    switch (type)
                    {
                        case 4:
                            val = getLocationArg(index).getIconName();
                            break;
                        case 0:
                        {
                            // For code 133, slot 1 is blanked when arg 0's value is a special
                            // code, while the kind 3 branch below blanks in the opposite case, so
                            // only one of the two kinds of slot shows text for a given arg 0.
                            boolean nullType = ((code == 133) && (index == 1) && ActionSpecs.isSpecialCode(getIntArg(0).getValue()));

                            if (nullType)
                                val = "";
                            else
                            {
                                if (ActionSpecs.isNumericOption(code, index))
                                    val = getIntArg(index).getValueText();
                                else
                                {
                                    // A named option uses the value as an index into names. A
                                    // value outside the table shows as its number: with three
                                    // names, 5 gives "5" and -1 gives "-1".
                                    String[] names = ActionSpecs.getOptionValues(res, code, index, this);
                                    if (names != null)
                                    {
                                        int vi = getIntArg(index).getValue();
                                        if ((vi >= names.length) || (vi < 0))
                                            val = String.valueOf(vi);
                                        else
                                            val = names[vi];
                                    }
                                    else
                                        val = getIntArg(index).getValueText();
                                }
                            }
                            break;
                        }
                        case 5:
                            val = getDurationArg(index).getSummary();
                            break;
                        case 1:
                            val = getStringArg(index).getValue();
                            break;
                        case 2:
                            val = getPackageArg(index).getLabel();
                            break;
                        case 3:
                            boolean nullType = ((code == 133) && !ActionSpecs.isSpecialCode(getIntArg(0).getValue()));
                            if (nullType)
                                val = "";
                            else
                                val = getNumberArg(index).getDisplayText(res, code, index);
                            break;
                        case 6:
                        {
                            ParamScene scene;

                            // The spec kind already equals 6 here, so the check fails only when
                            // the index is past the end of args; a blank ParamScene then supplies
                            // the name.
                            if (checkArgType(index, 6))
                                scene = (ParamScene)args.get(index);
                            else
                                scene = new ParamScene();

                            val = scene.getName();
                            break;
                        }
                        default:
                            // An unknown kind is logged and shown as "???" so that one bad slot
                            // does not break the whole summary.
                            TaskerLog.logError("Task", "getArgString: unknown arg type: " + Integer.toString(type));
                            val = "???";
                            break;
                   }
                }
            }
        }
        return val;
    }

	public static String getTagName()
	{
		return "Action";
	}

    public static int getXmlVersion()
    {
        // Version stamped on every node toXmlNode writes. The constructor upgrades nodes below
        // versions 3, 4, 5, 6 and 7, so a node written here skips all of those upgrades when read
        // back.
        return 7;
    }

	/**
	 * True only when the index is inside args and the spec kind for that slot equals type; the
	 * stored object's class is not consulted. On failure it logs, getters return a new placeholder
	 * that is not in args, and setters do nothing.
	 */
	private boolean checkArgType(int index, int type)
	{
		boolean ok = false;

		if (index >= args.size())
			TaskerLog.logError("Task", "action: " + code + " arg: " + index + " requested type: " + ParamBits.typeName(type) +
			": not that many args");
		else
		{
			int actualType = getArgType(index);
			if (type == actualType)
				ok = true;
			else
				TaskerLog.logError("Task", "action: " + code + " arg: " + index + " type: " + ParamBits.typeName(actualType) +
					" requested type: " + ParamBits.typeName(type));
		}

		return ok;
	}

	private void reserveArgs(int nArgs)
	{
		// Appends null slots so the conversion code can fill them by index in any order; it
		// appends after whatever args already holds, so it is only called while args is still
		// empty.
		for (int c=0; c < nArgs; c++)
			args.add(null);
	}

    public final boolean isActive()
    {
        return active;
    }

    public final void reset()
    {
        // Clears all three runtime fields; the saved settings are left alone.
        active = false;
        counter = 0;
        elapsed = 0;
    }

    /**
     * Builds a Java-like statement from string args: arg 2 holds the function spec, which
     * FunctionUtil splits into a name and a signature; arg 0 is the result variable, arg 1 the
     * target, and args 3 onward the call arguments, one per parameter type. Returns null when
     * parsing fails or does not give exactly two parts.
     */
    public final String toJavaStatement()
    {
        String s = null;

        String[] fdata = FunctionUtil.parseFunction(getStringArg(2).getValue());

        if (fdata != null && fdata.length == 2)
        {
            // may be a pseudo-function
            boolean isAssign = fdata[0].equals("assign");
            boolean isNew = fdata[0].equals("new");

            // Example: name "put", non-void return type, arg 0 "res", arg 1 "map", two parameter
            // types, arg 3 "k" and arg 4 empty give "res = map.put( k, null );". Name "new" gives
            // "res = new map( k, null );", and "assign" gives "res = map;" with no parentheses.
            StringBuilder sb = new StringBuilder();

            String[] fargsa = FunctionUtil.getArgTypes(fdata[1], false);
            String fcls = FunctionUtil.getReturnType(fdata[1], false);

            // not void?
            if (!TextUtils.isEmpty(fcls) && !fcls.equals(Void.class.getCanonicalName()))
            {
                String res = getStringArg(0).getValue();
                if (!TextUtils.isEmpty(res))
                    sb.append(res).append(' ').append("= ");
            }

            String cref = getStringArg(1).getValue();

            if (isAssign)
                sb.append(cref);
            else
            {
                if (isNew)
                    sb.append(fdata[0]).append(' ').append(cref);
                else
                    sb.append(cref).append('.').append(fdata[0]);
                sb.append('(');
                // args
                if (fargsa.length > 0)
                {
                    sb.append(' ');
                    for (int i = 0; i < fargsa.length; i++)
                    {
                        // Parameter i is read from slot i + 3. If the signature lists more
                        // parameters than there are string slots, getStringArg logs and returns
                        // its placeholder text instead.
                        String arg = getStringArg(i + 3).getValue();

                        if (i > 0)
                            sb.append(", ");
                        if (arg.length() == 0)
                            sb.append("null");
                        else
                            sb.append(arg);
                    }
                    sb.append(' ');
                }
                sb.append(')');
            }

            sb.append(';');
            s = sb.toString();
        }
        return s;
    }

    public final String getLabelText(Context c, android.os.Bundle vbundle)
    {
        String s = "";
        // Label variables are resolved through VariableStore against vbundle; having no label, or
        // a null result, gives "".
        if (!TextUtils.isEmpty(label))
            s = VariableStore.getVariableValue(c, label, vbundle);
        return (s == null) ? "" : s;
    }

    public final String getDisplayText(Resources res)
    {
        return getDescription(res, false);
    }

    public final String getArgDisplay(Resources res, int argIndex)
    {
        return getArgString(res, argIndex, false);
    }

    /**
     * One-line summary: "[X] " when disabled, the name, then for actions with args a bracketed
     * list of name:value pairs, the sub-task count, and an entry when errors are not reported. A
     * disabled action with two args reads like "[X] Name [ A:1 B:x ]". The count and the error
     * entry sit inside the bracket block, so an action with no args shows neither.
     */
    public final String getDescription(Resources res, boolean suppressInferred)
    {
        StringBuilder sb = new StringBuilder();

        if (!enabled)
            sb.append("[X] ");

        sb.append(getName());

        if (args.size() > 0)
        {
            sb.append(" [ ");

            for (int i=0; i<args.size(); i++)
            {
                if (i > 0)
                    sb.append(' ');

                String argName = getArgName(res, i);
                String argStr  = getArgString(res, i, suppressInferred);

                sb.append(argName).append(':').append(argStr);
            }

            if (hasSubTasks())
            {
                if (args.size() > 0)
                    sb.append(' ');

                // Resource id of the heading before the sub-task count; notification actions use a
                // different string.
                int label = 99;
                if (ActionSpecs.isNotificationAction(getCode()))
                    label = 1154;

                sb.append(ResourceUtil.getString(res, label)).
                   append(":(").
                   append(subTasks.size()).
                   append(')');
            }

            if (!reportErrors)
            {
                // Appended only when reportErrors is false; the value shown is entry 1 of string
                // array 70.
                sb.append(' ').append(ResourceUtil.getString(res, 820)).append(':').append(ResourceUtil.getStringArray(res, 70)[1]);
            }

            sb.append(" ]");
        }
        return sb.toString();
    }

    public final Set collectNames(PackageManager pm, Set ss)
    {
        // A null set gets replaced by a new HashSet; the set actually filled is returned, so
        // callers must use the return value when they passed null.
        if (ss == null)
            ss = new HashSet();

        String scene = getSceneName();

        for (int i=0; i<args.size(); i++)
        {
            ActionArg arg = (ActionArg)args.get(i);
            // Each arg adds its own references, given the code, its index and the scene name from
            // getSceneName.
            arg.collectReferences(ss, code, i, scene);
        }

        if (hasSubTasks())
        {
            Iterator it = subTasks.iterator();
            while (it.hasNext())
            {
                ListItem task = (ListItem)it.next();
                task.collectNames(pm, ss);
            }
        }
        return ss;
    }

    /**
     * Returns a tree node for this action when anything matches the search, else null. The action
     * node is created at once when the name matches or when the search matches the general
     * user-action kind label. Args are rendered with suppressInferred true, so every slot is
     * searched, and each matching arg becomes a child shown as "name: value".
     */
    public final ListNode matchSearch(Resources res, ExportSpec searchSpec)
    {
        ListNode aItem = null;
        String aName = getName();

        boolean nameMatched = searchSpec.matches(ListNode.getKindLabel(res, FeatureKind.UserAction));
        boolean nameMatches = searchSpec.matches(aName);

        if (nameMatches || nameMatched)
            aItem = new ListNode(FeatureKind.UserAction, aName, nameMatches, this);

        for (int argix=0; argix<getArgCount(); argix++)
        {
            String argName = getArgName(res, argix);
            String argVal  = getArgString(res, argix, true);

            if (searchSpec.matches(argName) ||
                searchSpec.matches(argVal))
            {
                if (aItem == null)
                    aItem = newUserActionItem();

                String s = argName + ": " + argVal;
                aItem.addChild(new ListNode(FeatureKind.UserActionParam, s, true, getArg(argix)));
            }
        }

        if (hasSubTasks())
        {
            // Matching sub-task items are attached under this action, which creates the parent
            // node if nothing else has.
            List newOnes = ListElement.buildItems(res, searchSpec, subTasks);
            if (newOnes != null)
            {
                if (aItem == null)
                    aItem = newUserActionItem();

                aItem.addChildren(newOnes);
            }
        }

        if (hasCondition())
        {
            if (condition.anyMatches(searchSpec))
            {
                if (aItem == null)
                    aItem = newUserActionItem();

                aItem.addChild(new ListNode(FeatureKind.UserActionParam, condition.describe(res), true, condition));
            }
        }

        // aItem is never null here when nameMatched is true, because the node was created above in
        // that case; a kind-label match expands the whole subtree.
        if (nameMatched)
            aItem.expandAll = true;

        return aItem;
    }

    public final ActionArg getArg(int index)
    {
        // Returns the raw slot without any kind check; an index outside args throws from the list.
        return (ActionArg)args.get(index);
    }

    public final ActionStatus getOwner()
    {
        return owner;
    }

	public final void setIntArg(int index, int newVal)
	{
		 // Typed setters change a slot only when its spec kind matches; on a mismatch or a bad
		 // index checkArgType logs and the value is dropped.
		 if (checkArgType(index, 0))
		 	((ActionVariable)args.get(index)).setValue(newVal);
	}

	public final void setBundleArg(int index, Bundle b)
	{
		 if (checkArgType(index, 5))
		 	((DurationArg)args.get(index)).setBundle(b);
	}

    @Override
    public final void setStringArg(int index, String newVal)
    {
        if (checkArgType(index, 1))
            ((StringArg)args.get(index)).setValue(newVal);
    }

    public final void setIntentArg(int argIndex, String packageName, String className, String label)
    {
        if (checkArgType(argIndex, 2))
            ((AppArg)args.get(argIndex)).setApp(packageName, className, label);
    }

	public final void setArg(int index, ActionArg arg)
	{
		// Replaces a slot without checking its kind, so the new object must fit the spec kind or
		// later typed getters will fail their cast; the index must already exist.
		args.set(index, arg);
	}

	public final void setBoolArg(int index, boolean newVal)
	{
		 if (checkArgType(index, 3))
		 	((NumberArg)args.get(index)).setBoolValue(newVal);
	}

	/**
	 * Adds to the running total; reset and resetElapsed set it back to zero.
	 */
	public final void addElapsed(long seconds) { elapsed += seconds; }
	public final void initListHelper(Context con, LayoutStyle listStyle)
    {
        // Existing sub-tasks are handed to the helper; otherwise subTasks takes the list the
        // helper returns from getItems.
        listHelper = new ListElement2(con, listStyle);

        if (hasSubTasks())
            listHelper.setItems(subTasks);
        else
            subTasks = listHelper.getItems();
    }
	public final void updateReferences(PackageManager pm, ProfileDataSource ds, String projectId, Task parentTask)
	{
        // Each arg updates itself through execute with the code, its index, the scene name,
        // project id and parent task; sub-tasks then get only pm and ds.
        String scene = getSceneName();

        {
            int index = 0;
            for (Iterator i = args.iterator(); i.hasNext(); )
            {
                ActionArg arg = (ActionArg)i.next();
                arg.execute(pm, ds, code, index, scene, projectId, parentTask);
                index++;
            }
        }

        if (hasSubTasks())
        {
            Iterator it = subTasks.iterator();
            while (it.hasNext())
            {
                ListItem task = (ListItem)it.next();
                task.execute(pm, ds);
            }
        }
	}

	public final void setLabel(String newLabel)
	{
		// Empty or null text clears the label, so hasLabel stays false and toXmlNode writes no
		// "label" entry.
		if (TextUtils.isEmpty(newLabel))
			label = null;
		else
			label = newLabel;
	}

    // called for action args of type text to replace scene names
    public final void replaceVariable(String oldName, String newName)
    {
        int index = 0;
        for (Iterator i = args.iterator(); i.hasNext(); )
        {
            ActionArg arg = (ActionArg)i.next();

            // Compares the exact class, so subclasses of StringArg are skipped. A slot is renamed
            // only when its spec option label is "sname", it has a value and that value equals
            // oldName exactly; sub-tasks are visited whenever the list exists.
            if ((arg.getClass() == StringArg.class))
            {
                StringArg sarg = (StringArg)arg;

                if (ActionSpecs.getOptionLabel(code, index).equals("sname") && sarg.hasValue() && sarg.getValue().equals(oldName))
                    sarg.setValue(newName);
            }
            index++;
        }

        if (subTasks != null)
        {
            Iterator it = subTasks.iterator();
            while (it.hasNext())
            {
                ListItem task = (ListItem)it.next();
                task.replaceVariable(oldName, newName);
            }
        }
    }

	public final void setSubTasks(List newSubTasks)
	{
		// Stores the reference as given; null removes the sub-tasks.
		subTasks = newSubTasks;
	}
    public final void copyStateFrom(TaskAction action)
    {
        // Copies only runtime state. copy() rebuilds from the saved node and drops these fields,
        // so this is how they carry over.
        this.active  = action.active;
        this.counter = action.counter;
        this.elapsed = action.elapsed;
    }

    public final void setCondition(ConditionList cl)
    {
        condition = cl;
    }

    public final void setOwner(ActionStatus as)
    {
        owner = as;
    }

    public final void setEnabled(boolean enabled) { this.enabled = enabled; }

	public final void collectVariables(boolean clear, Set nameSet, boolean includeEvents, boolean includeRuntimes, boolean includeInternal)
	{
        // VariableStore either collects names from the args or clears them, depending on clear.
        // Code 129 also scans the script text in arg 0 through JsInterpreter.
        VariableStore.scanActionsOrClear(this, clear, nameSet, includeEvents, includeRuntimes);

        if (code == 129)
            JsInterpreter.scanCodeForVariables(getStringArg(0).getValue(), nameSet, clear, includeEvents, includeRuntimes);

    	if (hasSubTasks())
    	{
    		Iterator it = subTasks.iterator();
    		while (it.hasNext())
    		{
    			ListItem lei = (ListItem)it.next();
    			lei.collectVariables(clear, nameSet, includeEvents, includeRuntimes);
    		}
    	}

        // collect from plugins
        if (includeEvents && includeInternal && ActionSpecs.isPluginCode(getCode()))
        {
            DurationArg arg = getDurationArg(0); // bundle

            String[] keys = PluginExtras.getRelevantVariables(arg.getData());

            for (String k : keys)
            {
                String vName = PluginIds.getVariableName(this.getName(), k);
                if (vName != null)
                    nameSet.add(vName);
            }
        }
	}

    public final boolean canRun(Context con)
    {
        boolean ok = true;

        if (con != null && (code == 16) && !MyDeviceAdminReceiver.isActive(con))
        {
        }
        else
        {
            // The action can run when any arg reports complete, or failing that when any sub-task
            // can run; an action with no complete args and no runnable sub-task gives false.
            ok = false;

            for (Iterator i = args.iterator(); i.hasNext(); )
            {
                ActionArg aarg = (ActionArg)i.next();
                if (aarg.isComplete())
                {
                    ok = true;
                    break;
                }
            }

            if (!ok && hasSubTasks())
            {
                Iterator it = subTasks.iterator();
                while (it.hasNext())
                {
                    ListItem lei = (ListItem)it.next();
                    if (lei.canRun())
                    {
                        ok = true;
                        break;
                    }
                }
            }
        }

        return ok;
    }

    public final boolean checkCondition(Context context, boolean secure, ActionContext actionContext, android.os.Bundle vbundle, String projectId)
    {
        // A missing condition counts as met; otherwise evaluation gets a log tag made of
        // "condMatches: " and the project id.
        if (condition == null)
            return true;
        else
            return condition.evaluate(context, secure, actionContext, vbundle, "condMatches: " + projectId);
    }

    public final String getArgName(Resources res, int index)
    {
        // Slot names come from ActionSpecs by code and index, not from the stored arg.
        return ActionSpecs.getActionLabel(res, code, index);
    }

    @Override
    public final IconSource getLocationArg(int index)
    {
        // On a kind mismatch a new empty IconSource is returned, and changes to it do not reach
        // args.
        return checkArgType(index, 4) ? (IconSource)args.get(index) : new IconSource();
    }

    public final void setNumberArg(int index, int val)
    {
        if (checkArgType(index, 3))
            ((NumberArg)args.get(index)).setIntValue(val);
    }

	public final void setTag(String tagName)
	{
		tag = tagName;
	}

	public final void setReportErrors(boolean flag)
	{
		reportErrors = flag;
	}

    public final void setActive(boolean on)
    {
        active = on;
    }

	public TaskAction()
	{
		// The code is set to -1, no args are created, and enabled and reportErrors keep Java's
		// default of false, unlike the other constructors.
		code = -1;
	}

	public TaskAction(int actionCode)
	{
        code = actionCode;
		label=null;
		reportErrors=true;
		enabled=true;

		// The spec fills args with its default values for each slot; the label is unset and the
		// action is enabled with errors reported.
		ActionSpecs.getActionSpec(code).initArgs(args);
	}

	/**
	 * Reads a saved action and upgrades old layouts. A few old codes are rebuilt by hand and
	 * marked converted. Everything else goes through a loop over the spec's slots, where
	 * code-specific rules may provide a substitute node for a slot before readArg parses it.
	 * Sub-tasks and the plugin set-up are handled at the end.
	 */
	public TaskAction(PackedData tp)
	{
        boolean converted = false;

        int xmlVersion = tp.getVersion(TaskAction.getTagName());
        code = tp.getInt("code");

        // Missing "se" and "on" default to true, matching toXmlNode, which leaves them out when
        // they are true.
        reportErrors = tp.getBoolean("se", true);
        enabled      = tp.getBoolean("on", true);

        // Below version 5 the condition was read from the node itself by fromStorage; from version
        // 5 on it is an optional "if" child.
        if (xmlVersion < 5)
            condition = ConditionList.fromStorage(tp);
        else
        {
            if (tp.has("if"))
                condition = new ConditionList(tp.getNode("if"));
        }

		if (tp.has("label"))
	    	label = tp.getString("label");

        // Below version 3 these codes used other slot layouts. Each case builds every slot by
        // hand, fills new slots with fixed text or defaults, and sets converted so the generic
        // loop is skipped.
        if (xmlVersion < 3)
        {
            switch (code)
            {
                case 15:
                {
                    converted = true;

                    reserveArgs(7);

                    args.set(0, new StringArg());
                    // Stored args are read in a new order: slot 1 from stored 0, slot 2 from 1,
                    // slot 3 from 3, slot 4 from 2 and slot 5 from 4.
                    args.set(1, new StringArg(tp.getNode(PackedData.makeKey("arg", 0)), true));
                    args.set(2, new NumberArg(tp.getNode(PackedData.makeKey("arg", 1))));
                    args.set(3, new NumberArg(tp.getNode(PackedData.makeKey("arg", 3))));
                    args.set(4, new NumberArg(tp.getNode(PackedData.makeKey("arg", 2))));
                    args.set(5, new StringArg(tp.getNode(PackedData.makeKey("arg", 4)), false));
                    args.set(6, new StringArg("Lock"));

                    break;
                }
                case 436:
                {
                    converted = true;

                    reserveArgs(7);

                    args.set(0, new StringArg());
                    args.set(1, new StringArg(tp.getNode(PackedData.makeKey("arg", 0)), false));
                    args.set(2, new NumberArg(tp.getNode(PackedData.makeKey("arg", 1))));
                    args.set(3, new StringArg(tp.getNode(PackedData.makeKey("arg", 2)), false));
                    args.set(4, new StringArg("Enter Key"));
                    ActionVariable v = new ActionVariable();
                    // Slot 5 gets the highest value of its option range for this code.
                    v.setValue(ActionSpecs.getOptionMax(code, 5));
                    args.set(5, v);
                    args.set(6, new NumberArg(1));

                    break;
                }
                case 550:
                {
                    converted = true;

                    reserveArgs(6);

                    args.set(0, new StringArg(tp.getNode(PackedData.makeKey("arg", 0)), false));
                    args.set(1, new StringArg(tp.getNode(PackedData.makeKey("arg", 1)), false));
                    args.set(2, new StringArg(tp.getNode(PackedData.makeKey("arg", 5)), false));
                    args.set(3, new StringArg("Popup"));

                    ActionVariable v = new ActionVariable(tp.getNode(PackedData.makeKey("arg", 2)));
                    args.set(4, v);

                    args.set(5, new NumberArg(1));

                    break;
                }
                case 560:
                case 565:
                {
                    // Codes 560 and 565 both become 552, and slot 1 records which one it was: 0
                    // for 560, 1 for 565. The code is changed first, so the getOptionMax call for
                    // slot 7 reads code 552's spec.
                    int oldCode = code;
                    code = 552;
                    converted = true;

                    reserveArgs(9);

                    args.set(0, new StringArg(tp.getNode(PackedData.makeKey("arg", 0)), false));
                    ActionVariable v = new ActionVariable();
                    v.setValue((oldCode == 560) ? 0 : 1);
                    args.set(1, v);
                    args.set(2, new StringArg(tp.getNode(PackedData.makeKey("arg", 1)), false));
                    args.set(3, new StringArg(tp.getNode(PackedData.makeKey("arg", 2)), false));
                    args.set(4, new StringArg(""));
                    args.set(5, new StringArg(tp.getNode(PackedData.makeKey("arg", 5)), false));
                    args.set(6, new StringArg("Popup Task Buttons"));
                    v = new ActionVariable();
                    v.setValue(ActionSpecs.getOptionMax(code, 7));
                    args.set(7, v);
                    args.set(8, new NumberArg(1));

                    break;
                }
                case 595:
                {
                    converted = true;

                    reserveArgs(8);

                    // Slots 0 and 1 take stored args 1 and 0, swapped.
                    args.set(1, new StringArg(tp.getNode(PackedData.makeKey("arg", 0)), false));
                    args.set(0, new StringArg(tp.getNode(PackedData.makeKey("arg", 1)), false));
                    args.set(2, new ActionVariable(tp.getNode(PackedData.makeKey("arg", 2))));
                    args.set(3, new StringArg(tp.getNode(PackedData.makeKey("arg", 3)), false));
                    args.set(4, new StringArg(tp.getNode(PackedData.makeKey("arg", 4)), false));
                    args.set(5, new StringArg("Variable Query"));
                    ActionVariable v = new ActionVariable();
                    v.setValue(ActionSpecs.getOptionMax(code, 6));
                    args.set(6, v);
                    args.set(7, new NumberArg(1));

                    break;
                }
                default:
                    break;
            }
        }

        // Codes 10, 11 and 12 all become 101. A stored arg 3 marks the layout with a leading
        // number: with it, slot 0 reads stored 0 and the others shift by one (slot 1 from stored
        // 1, slot 3 from 3, slot 4 from 2); without it, slot 0 is zero, slot 1 reads stored 0,
        // slot 3 stored 2 and slot 4 stored 1.
        if (!converted && ((code == 12) || (code == 11) || (code == 10)))
        {
            boolean isNullModel = !tp.has(PackedData.makeKey("arg", 3));
            int argOffset = (isNullModel ? 0 : 1);

            reserveArgs(ActionSpecs.getArgCount(101));

            {
                // number/name
                if (isNullModel)
                    args.set(0, new ActionVariable(0));
                else
                    args.set(0, new ActionVariable(tp.getNode(PackedData.makeKey("arg", 0))));
                args.set(1,  new StringArg(tp.getNode(PackedData.makeKey("arg", argOffset)), false));
            }

            {
                // Slot 2 records the old code: 12 gives 2, 11 gives 1, 10 gives 0.
                int ty = 0;
                if (code == 12)
                    ty = 2;
                else if (code == 11)
                    ty = 1;

                args.set(2, new ActionVariable(ty));
            }

            {
                args.set(3, new NumberArg(tp.getNode(PackedData.makeKey("arg", argOffset + 2))));
                args.set(4, new NumberArg(tp.getNode(PackedData.makeKey("arg", argOffset + 1))));
            }

            {
                args.set(5, new StringArg());
            }

            {
                // Slots 6 to 9 are set to zero; args.set needs code 101's spec to give at least
                // ten slots.
                int a = 6;
                args.set(a++, new ActionVariable(0));
                args.set(a++, new ActionVariable(0));
                args.set(a++, new ActionVariable(0));
                args.set(a, new ActionVariable(0));
            }

            code      = 101;
            converted = true;
        }

        // Codes 878 and 879 become 877. For 878, slot 1 reads stored 1, slot 3 stored 2, slot 4
        // stored 3 and slot 5 stored 4. For 879 these shift up by one, and slots 6 and 7 take
        // stored 1 and 0; slot 8 reads stored 5 in both.
        if (!converted && ((code == 879) || (code == 878)))
        {
            boolean isOld = (code == 878);
            int argOffset = (isOld ? 0 : 1);

            reserveArgs(9);

            args.set(0, isOld ? new StringArg(tp.getNode(PackedData.makeKey("arg", 0)), false) : new StringArg());
            args.set(1, new ActionVariable(tp.getNode(PackedData.makeKey("arg", argOffset + 1))));
            args.set(2, new StringArg());
            args.set(3, new StringArg(tp.getNode(PackedData.makeKey("arg", argOffset + 2)), false));
            args.set(4, new StringArg(tp.getNode(PackedData.makeKey("arg", argOffset + 3)), false));
            args.set(5, isOld ? new StringArg(tp.getNode(PackedData.makeKey("arg", 4)), false) : new StringArg());
            args.set(6, isOld ? new StringArg() : new StringArg(tp.getNode(PackedData.makeKey("arg", 1)), false));
            args.set(7, isOld ? new StringArg() : new StringArg(tp.getNode(PackedData.makeKey("arg", 0)), false));
            args.set(8, new ActionVariable(tp.getNode(PackedData.makeKey("arg", 5))));

            code      = 877;
            converted = true;
        }

        if (!converted)
        {
            boolean convertShowSceneArg = false;

            // The spec's slot count is read again on each pass with the current code, so when code
            // 115 is changed below, later slots follow the new spec.
            for (int i=0; i < ActionSpecs.getActionSpec(code).getArgCount(); i++)
            {
                PackedData tpt = null;
                String argTag = PackedData.makeKey("arg", i);

                // Code 130 below version 6: slot 5 reads stored 1 and every other slot above 0
                // reads one higher, e.g. slot 2 from stored 3; slot 0 reads normally.
                if ((xmlVersion < 6) && (code == 130))
                {
                    if (i == 5)
                        tpt = tp.getNode(PackedData.makeKey("arg", 1));
                    else
                    if (i > 0)
                        tpt = tp.getNode(PackedData.makeKey("arg", i + 1));
                }
                else
                if (code == 111)
                {
                    // Code 111 without a stored arg 3: slot 1 becomes empty text and later slots
                    // read one lower, e.g. slot 2 from stored 1.
                    if (tp.getNode(PackedData.makeKey("arg", 3)) == null)
                    {
                        if ((i == 1))
                            tpt = new StringArg("").toXmlNode(0);
                        else
                        if (i > 0)
                            tpt = tp.getNode(PackedData.makeKey("arg", i - 1));
                    }
                }
                else
                if (code == 559)
                {
                    // Code 559 without stored arg 7: if stored 6 is also missing, slots 5 and 6
                    // become false and slot 7 reads stored 5; otherwise only slot 6 becomes false
                    // and slot 7 reads stored 6.
                    if (tp.getNode(PackedData.makeKey("arg", 7)) == null)
                    {
                        if ((tp.getNode(PackedData.makeKey("arg", 6)) == null))
                        {
                            if ((i == 5) || (i == 6))
                                tpt = (new NumberArg(false)).toXmlNode(0);
                            else
                            if (i == 7)
                                tpt = tp.getNode(PackedData.makeKey("arg", i - 2));
                        }
                        else
                        {
                            if (i == 6)
                                tpt = (new NumberArg(false)).toXmlNode(0);
                            else
                            if (i == 7)
                                tpt = tp.getNode(PackedData.makeKey("arg", i - 1));
                        }
                    }
                }
                else
                if (code == 412)
                {
                    // Code 412 without stored arg 4: slot 3 becomes false and slot 4 reads stored
                    // 3.
                    if (tp.getNode(PackedData.makeKey("arg", 4)) == null)
                    {
                        if (i == 3)
                            tpt = (new NumberArg(false)).toXmlNode(0);
                        else
                        if (i == 4)
                            tpt = tp.getNode(PackedData.makeKey("arg", i - 1));
                    }
                }
                else
                if ((code == 118) || (code == 116))
                {
                    // Each missing marker adds one to the shift. With neither stored 6 nor 8,
                    // shift is 2 and insertAt 3: slot 3 gets empty text and slot 5 reads stored 3.
                    // With only 8 missing, shift is 1 and insertAt 4. With only 6 missing, shift
                    // is 1 and insertAt 3. With both present, nothing moves.
                    boolean hasArg6 = (tp.getNode(PackedData.makeKey("arg", 6)) != null);
                    boolean hasArg8 = (tp.getNode(PackedData.makeKey("arg", 8)) != null);

                    // number of args missing before the shifted ones
                    int shift = 0;
                    if (!hasArg6)
                        shift = 1;

                    int insertAt;
                    if (!hasArg8)
                    {
                        shift++;
                        insertAt = hasArg6 ? 4 : 3;
                    }
                    else
                        insertAt = 3;

                    if (shift > 0)
                    {
                        if (i == insertAt)
                            tpt = new StringArg("").toXmlNode(0);
                        else
                        if (i > insertAt)
                            tpt = tp.getNode(PackedData.makeKey("arg", i - shift));
                    }
                }
                else
                if ((code == 810) && (tp.getNode(PackedData.makeKey("arg", 3)) == null) && (i == 3))
                {
                    // Code 810 without a stored arg 3 gets 1 in slot 3.
                    tpt = new NumberArg(1).toXmlNode(0);
                }
                else if (code == 47)
                {
                    // adapt pre 1.2u1 show scene actions
                    try
                    {
                        // Without stored arg 6, a None scene mode goes into slot 4 and later slots
                        // read one lower, e.g. slot 5 from stored 4; slot 1 is adjusted after the
                        // loop. With arg 6 but no arg 5, slot 5 reads stored 4 and slot 4 becomes
                        // 1. Any exception is logged and the slot reads normally.
                        if (tp.getNode(PackedData.makeKey("arg", 6)) == null)
                        {
                            convertShowSceneArg = true;
                            if (i == 4)
                                tpt = (new ActionVariable(ShowSceneMode.None.ordinal())).toXmlNode(0);
                            else
                            if (i > 4)
                                tpt = tp.getNode(PackedData.makeKey("arg", i - 1));
                        }
                        else
                        if (tp.getNode(PackedData.makeKey("arg", 5)) == null)
                        {
                            if (i == 5)
                                tpt = tp.getNode(PackedData.makeKey("arg", 4));
                            else
                            if (i == 4)
                                tpt = (new NumberArg(1)).toXmlNode(0);
                        }
                    }
                    catch (Exception e)
                    {
                        TaskerLog.logWarn("Task", "failed to adapt to pre 1.2u1 show scene action");
                    }
                }
                else
                if ((code == 455) && (i == 4) && !tp.has(PackedData.makeKey("arg", i)))
                {
                    // Code 455 without stored arg 4 defaults to the position of 1 in
                    // outputFormatIds; if 1 is not in that table, tpt stays null and the normal
                    // lookup runs.
                    int typeIndex = FileUtil.indexOf(1, ActionSpecs.outputFormatIds);
                    if (typeIndex != -1)
                    {
                        ActionVariable uv = new ActionVariable(typeIndex);
                        tpt = uv.toXmlNode(0);
                    }
                }
                else
                if ((code == 135) && !tp.has(PackedData.makeKey("arg", 2)))
                {
                    // Code 135 without stored arg 2: slot 0 becomes a new empty variable, slot 1
                    // reads stored 0 and slot 2 becomes empty text.
                    if (i == 0)
                        tpt = new ActionVariable().toXmlNode(0);
                    else
                    if (i == 1)
                        tpt = tp.getNode(PackedData.makeKey("arg", 0));
                    else
                    if (i == 2)
                        tpt = new StringArg().toXmlNode(0);
                }
                else
                if ((xmlVersion >= 3) && !tp.has(argTag) &&
                    ((code == 550 && (i == 5)) ||
                     (code == 552 && (i == 8)) ||
                     (code == 551 && (i == 4)) ||
                     (code == 595 && (i == 7)) ||
                     (code == 436 && (i == 6))))
                {
                    // From version 3 on, a missing final slot of codes 550, 552, 551, 595 or 436
                    // is set to 1.
                    tpt = (new NumberArg(1)).toXmlNode(0);
                }

                ActionSpec action = ActionSpecs.getActionSpec(code);

                // missing boolean args get their default
                if ((tpt == null) && !tp.has(argTag) && (action.getArgType(i) == 3))
                    tpt = (new NumberArg(ActionSpecs.isTrueOption(code, i))).toXmlNode(0);

                if (tpt == null)
                    tpt = tp.getNode(argTag);

                // tpt is still null here when neither a rule nor the stored node supplied one, and
                // readArg receives it as is.
                action.readArg(i, tpt, args);

                // For notification actions, when Kid.isNotTaskerBuild() is false, a built-in
                // resource icon in slot 2 gets its resource id mapped through ThemeUtil; custom
                // icons are left alone.
                if (!Kid.isNotTaskerBuild() && ActionSpecs.isNotificationAction(code) && (i == 2))
                {
                    IconSource is = getLocationArg(i);
                    if ((is != null) && !is.isCustom() && is.isResource())
                    {
                        int resId = ThemeUtil.getIconRes(is.getResId());
                        is.setResId(resId);
                    }
                }
                else
                if ((xmlVersion < 7) && (code == 64) && (i == 2))
                {
                    // Code 64 below version 7: slot 2's old mode value is mapped through
                    // MapElement.fromLegacyMode to the current ordinal.
                    setIntArg(i, MapElement.fromLegacyMode(getIntArg(i).getValue()).ordinal());
                }
                else
                if ((xmlVersion < 6) && (code == 42) && (i == 2))
                {
                    StringArg sa = getStringArg(2);
                    try
                    {
                        // Code 42 below version 6: slot 2's text is taken as ISO-8859-1 bytes and
                        // replaced by its Base64 encoding; if anything fails, the text stays as
                        // read.
                        String b = Base64.encodeToString(sa.getValue().getBytes("8859_1"), Base64.DEFAULT);
                        if (b != null)
                            setStringArg(2, b);
                    }
                    catch (Exception e)
                    {
                    }
                }
                else
                if ((xmlVersion < 4) && (code == 133) && (i == 0))
                {
                    // Code 133 below version 4 shifts slot 0 up: 0 stays 0, 1 to 7 go up by one (5
                    // becomes 6), and 8 or more go up by two (8 becomes 10).
                    int v = getIntArg(i).getValue();
                    int delta = 0;
                    if (v >= 8)
                        delta++;

                    if (v > 0)
                        delta++;

                    if (delta > 0)
                        setIntArg(i, v + delta);
                }
                else
                if ((i == 0) && (code == 115))
                {
                    // split old test type into separate test actions
                    int t = getIntArg(i).getValue();

                    // Below version 2, old test types from 8 up shift by one. The type then goes
                    // to the first test family that maps it, in this order, which sets the new
                    // code from 342 to 348 and the slot 0 value. For example, a type that
                    // FileTests maps to 3 gives code 342 with slot 0 set to 3; a type no family
                    // maps is logged and becomes 342 with 0.
                    if ((xmlVersion < 2) && (t >= 8))
                        t += 1;

                    {
                        int p = FileTests.toPropertyIndex(t);
                        if (p != -1)
                            code = 342;
                        else
                        {
                            p = MusicTests.toPropertyIndex(t);
                            if (p != -1)
                                code = 343;
                            else
                            {
                                p = ConvenienceTests.toPropertyIndex(t);
                                if (p != -1)
                                    code = 344;
                                else
                                {
                                    p = StringTests.toPropertyIndex(t);
                                    if (p != -1)
                                        code = 345;
                                    else
                                    {
                                        p = ContactTests.toPropertyIndex(t);
                                        if (p != -1)
                                            code = 346;
                                        else
                                        {
                                            p = TaskerTests.toPropertyIndex(t);
                                            if (p != -1)
                                                code = 347;
                                            else
                                            {
                                                p = PackageTests.toPropertyIndex(t);
                                                if (p != -1)
                                                    code = 348;
                                                else
                                                {
                                                    TaskerLog.logError("Task", "splitOldTestType: bad type: " + t);
                                                    code = 342;
                                                    p = 0;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // The code has already changed, so checkArgType tests slot 0 against the
                        // new code's spec.
                        setIntArg(i, p);
                    }
                }
            }

            // Sub-tasks are loaded only on this path, so actions rebuilt by the conversions above
            // get none.
            if (ListElement2.hasItems(tp))
            {
                subTasks = new ArrayList();
                ListElement.loadItems(tp, subTasks);
            }

            if (convertShowSceneArg)
            {
                // For the old show-scene layout, a slot 1 value at or above the
                // ActivityFullWindowNoTitle ordinal moves up by one.
                int ia = getIntArg(1).getValue();
                if (ia >= ActivityWindowType.ActivityFullWindowNoTitle.ordinal())
                    setIntArg(1, ++ia);
            }
        }

        if (ActionSpecs.isPluginCode(code))
        {
            // A plugin action without a stored arg 1 is set up by PluginIds.initPlugin; this runs
            // whether or not the node was converted.
            if (!(tp.has(PackedData.makeKey("arg", 1))))
                PluginIds.initPlugin(this, code, ActionCategory.Action);
        }

	}

	// the action's page in the in-app help, under help/ah_; a plugin's action has none
	public final String getHelpPage()
	{
		// For example, code 130 gives "130.html".
		return ActionSpecs.isPluginCode(code) ? null : code + ".html";
	}

	public final String getCategory()
	{
		return ActionSpecs.getActionDescription(getCode());
	}

	public final boolean isArgUsed(int index)
	{
		// True only when the spec reports exactly one option for the slot; getArgString and
		// hasOptionalArgs use it to decide which slots to show.
		return ((ActionSpecs.getOptionCount(code, index) == 1));
	}

	@Override
	public final int getArgCount()
	{
		return args.size();
	}

	public final boolean hasOptionalArgs()
	{
		// Slot 0 is not counted, so an action whose only used slot is 0 gives false.
		for (int i=1; i<getArgCount(); i++) // skip first arg
			if (isArgUsed(i))
				return true;

		return false;
	}

	public final int getCode()
	{
		// -1 is only set by the no-arg constructor; it is logged and still returned.
		if (code == -1)
			TaskerLog.logError("Task", "getCode: request for unset code");

		return code;
	}

	/**
	 * Written fields match what the PackedData constructor reads back. Defaults (errors on,
	 * enabled) are left out.
	 */
	@Override
	public final PackedData toXmlNode(int flags)
	{
		PackedData tp = new PackedData(TaskAction.getTagName(), TaskAction.getXmlVersion());

		tp.putInt("code", code);

        // The condition goes under "if", which the constructor reads for version 5 and later.
        if (hasCondition())
            tp.putNode("if", condition.toXmlNode(flags));
		if (label != null)
			tp.putString("label", label);
		if (reportErrors == false)
			tp.putBoolean("se", reportErrors);
		if (enabled == false)
			tp.putBoolean("on", false);

		if (hasSubTasks())
			ListElement.saveItems(subTasks, tp, flags);

		// Args are written by the spec of the current code. A node that was upgraded on load is
		// therefore saved in the new layout with version 7, and reading it again skips the
		// upgrades.
		ActionSpec spec = ActionSpecs.getActionSpec(code);

		spec.writeArgs(tp, args, flags);

		return tp;
	}

	public final boolean isArgComplete(int index)
	{
		// No kind or range check; a bad index throws from the list.
		return ((ActionArg)(args.get(index))).isComplete();
	}

	public final boolean hasLabel()
	{
		return (label != null);
	}

	public final String getLabel()
	{
		// Logs a warning and returns null when no label is set; hasLabel avoids the warning.
		if (label == null)
			TaskerLog.logWarn("Task", "getLabel: is not set");

		return label;
	}

	public final void setCounter(int newCounter)
	{
		counter = newCounter;
	}

	public final boolean isEnabled()
	{
		return enabled;
	}

	public final boolean isReportErrors()
	{
		return reportErrors;
	}

	@Override
	public final StringArg getStringArg(int index)
	{
		// The placeholder is a new object not stored in args, so writes to it are lost.
		return checkArgType(index, 1) ?
			(StringArg)(args.get(index)) :
			(new StringArg("error, see logs"));
	}

	public final TaskAction copy()
	{
		// Deep copy through a save and reload, so args, condition, label and sub-tasks are parsed
		// again. Runtime fields, owner, tag, flag and the list helper are not saved and come back
		// at their defaults; copyStateFrom carries over the runtime fields.
		return new TaskAction(toXmlNode(0));
	}

	@Override
	public final ActionVariable getIntArg(int index)
	{
		// On a kind mismatch a new variable holding 1 is returned instead of the stored slot.
		return checkArgType(index, 0) ?
			(ActionVariable)(args.get(index)) :
			(new ActionVariable(1));
	}

	public final DurationArg getDurationArg(int index)
	{
		// On a kind mismatch an empty DurationArg is returned, not stored in args.
		return checkArgType(index, 5) ?
			(DurationArg)(args.get(index)) :
			(new DurationArg());
	}

    public final AppArg getPackageArg(int index)
    {
        // On a kind mismatch a new AppArg naming the stock Android launcher is returned; it is not
        // stored in args.
        AppArg ia = checkArgType(index, 2) ?
            (AppArg)(args.get(index)) :
            new AppArg
                ("com.android.launcher", "com.android.launcher.Launcher", "Launcher");
        return ia;
    }

	public final NumberArg getNumberArg(int index)
	{
		// On a kind mismatch a new NumberArg(0) is returned, not stored in args.
		return checkArgType(index, 3) ?
			(NumberArg)(args.get(index)) :
			(new NumberArg(0));
	}

	// the names that callers use for the getters above and the state fields

	public final StringArg getStrArg(int index) { return getStringArg(index); }
	public final ActionVariable getIntegerArg(int index) { return getIntArg(index); }
	public final NumberArg getBoolArg(int index) { return getNumberArg(index); }
	public final DurationArg getBundleArg(int index) { return getDurationArg(index); }
	public final AppArg getAppArg(int index) { return getPackageArg(index); }
	public final IconSource getIconArg(int index) { return getLocationArg(index); }

	/**
	 * Same node as toXmlNode, with the same flags.
	 */
	public final PackedData pack(int flags) { return toXmlNode(flags); }
	public final ConditionList getConditionList() { return getCondition(); }
	public final void setConditions(ConditionList cl) { setCondition(cl); }

	// "se": an error stops the task
	public final boolean shouldReportErrors() { return reportErrors; }
	/**
	 * These aliases all read the same field as isReportErrors.
	 */
	public final boolean reportErrors() { return reportErrors; }
	public final boolean getStopOnError() { return reportErrors; }
	public final void setStopOnError(boolean flag) { setReportErrors(flag); }

	/**
	 * Not saved by toXmlNode, so copy resets it to false.
	 */
	public final void setFlag(boolean flag) { flagged = flag; }

	// the buttons of a notification action are its sub-tasks
	public final boolean hasButtons() { return hasSubTasks(); }
	public final List getButtons() { return getSubTasks(); }

	// local variable names that the args, condition and sub-tasks refer to
	public final Set getVariableNames()
	{
		Set names = new HashSet();
		// Passes clear false, includes events and leaves out runtimes and internal names. Because
		// the plugin branch of collectVariables needs includeInternal, names derived from plugins
		// are never added here.
		collectVariables(false, names, true, false, false);
		return names;
	}

	// runtime state: the loop counter of For, the taken branch of If, the wait of Wait Until
	public final long getLoopIndex() { return counter; }
	public final void resetLoop() { resetCounter(); }
	public final boolean isBranchTaken() { return active; }
	public final void setBranchTaken(boolean taken) { setActive(taken); }
	/**
	 * Same as setActive(true); reset or setActive(false) clears it.
	 */
	public final void startWaiting() { setActive(true); }

	@Override
	public final int getArgType(int index)
	{
		// The kind comes from the spec for the current code, not from the stored object's class.
		return ActionSpecs.getArgKind(code, index);
	}

	@Override
	public final boolean hasCondition()
	{
		return (condition != null);
	}

    @Override
    public final ConditionList getCondition()
    {
        return condition;
    }

	public final String getName()
	{
		String s;

		if (ActionSpecs.isPluginCode(code))
		{
            // plugin name stored in arg 2
            s = getStringArg(2).getValue();
            if (TextUtils.isEmpty(s))
                s = ActionSpecs.getActionName(code);
		}
		else
			s = ActionSpecs.getActionName(code);

		return s;
	}

	public final boolean hasSubTasks()
	{
		// Only the reference is tested, so an empty list still gives true.
		return (subTasks != null);
	}
    public final List getSubTasks()
    {
        return subTasks;
    }
	public final ListElement2 getListHelper()
	{
		return listHelper;
	}
	public final boolean hasTag()
	{
		return (tag != null);
	}
	public final String getTag()
	{
		return tag;
	}

    public final long getElapsed() { return elapsed; }
    /**
     * Clears only elapsed; counter and active stay as they are.
     */
    public final void resetElapsed() { elapsed = 0; }

    public final int getCounter() { return counter; }
    /**
     * Simple increment with no upper bound; resetCounter or reset sets it back to zero.
     */
    public final void incrementCounter() { counter += 1; }
    public final void resetCounter() { counter = 0; }
    public final boolean isFlagged() { return flagged; }
}
