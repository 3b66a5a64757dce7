/*
 * Models a task as an ordered list of TaskAction objects plus its execution state: a word of bit
 * flags, a current action index, timing marks, result values and a lock-guarded set of flagged
 * ids. The PackedData constructor reads the keys that toBundle writes, and copyTask builds a new
 * task from toBundle output. A run moves through the list with advanceAction or setCurrentIndex,
 * and going past the last action sets the ended flag. Block helpers pair opener codes 39 and 37
 * with closer codes 40 and 38 to check, locate or repair nested blocks. buildShortcut replaces the
 * whole list with a single action.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Holds an ordered action list plus run state, kept as bit flags and a current index, and
 * serializes itself to and from PackedData.
 */
public class Task extends Entity implements ActionSerializable {

    /**
     * Resource ids handed to ResourceUtil.getStrings by getResourceStrings.
     */
    private static final int resourceIds[] = new int[]{1318, 1163};

    /**
     * Created lazily by initLogBuffer, so getLogText returns null until appendLog or getLogBuffer
     * has run once.
     */
    private StringBuilder logBuffer = null;
    private long baseTime;
    private int taskId;
    private int priority;

    private String label;

    /**
     * Each flag is a distinct power of two from 2 to 128, so setFlag can set or clear one bit
     * without touching the others; bit 0 is not used.
     */
    private static final int F_ENDED = 1 << 7;
    private static final int F_DEFERRED = 1 << 6;
    private static final int F_RUNNING = 1 << 5;
    private static final int F_BLOCKED = 1 << 4;
    private static final int F_PENDING = 1 << 3;
    private static final int F_CANCELLED = 1 << 2;
    private static final int F_STOPPING = 1 << 1;

    /**
     * Zero means no flag is set: a new or unpacked task is neither running, ended, deferred nor
     * stopping.
     */
    private int flags = 0;

    /**
     * Zero means not started; getElapsedSeconds returns 0 in that case.
     */
    private long startTime;
    /**
     * Restamped on every setRunning call, whether it starts or stops the run, so getRunElapsed
     * measures from the last toggle.
     */
    private long runStartTime = 0;

    /**
     * May equal actions.size() after advanceAction moves past the last action; getCurrentAction
     * then returns null.
     */
    private int currentIndex;

    /**
     * Raw list of TaskAction objects; getActions returns this list itself, so changes made through
     * it change the task.
     */
    List actions = new ArrayList();

    private int retryCount;

    private boolean stayAwake;

    private TaskTimer timer;

    private KidData variables = null;

    private IconSource icon;

    private String backLabel;
    /**
     * Read from PackedData only when "handle" is 1 and never written by toBundle; buildShortcut
     * consumes them and resets handleMode to 0.
     */
    private int timeout, handleMode, defaultAction;

    /**
     * Stays null until the first add; removeFlaggedId sets it back to null when the set empties;
     * every access holds lock.
     */
    private Set flaggedIds = null;
    private Object lock = new Object();

    /**
     * Integer.MIN_VALUE marks that no result code has been set yet.
     */
    private int resultCode = Integer.MIN_VALUE;
    private int resultIndex = -1;
    private String returnVarName = null;
    /**
     * Counts the closers appended by repairBlocks; getRealActionCount subtracts it.
     */
    private int insertedCount;

    /**
     * -1 until setParentId; copyTask copies it by hand because toBundle does not store it.
     */
    private int parentId = -1;
    /**
     * Created on first getExtras call; hasExtras reports whether it exists without creating it.
     */
    private ActionContext extras = null;

    /**
     * Defaults match those the PackedData constructor applies to absent keys: priority 5, retry 0,
     * no timer, an empty icon; currentIndex starts at 0.
     */
    public Task(int i) {
        taskId = i;
        priority = 5;
        handleMode = 0;
        label = null;
        timer = null;
        stayAwake = false;
        startTime = 0;
        icon = new IconSource();
        variables = null;

        retryCount = 0;
        insertedCount = 0;
    }

    public Task(PackedData vo) {
        super.load(vo);

        vo.checkType("Task");

        startTime = 0;

        // Only the id is required; toBundle omits "pri" when it is 5 and "rty" when it is 0, so
        // the defaults here restore exactly those values.
        taskId = vo.getRequiredInt("id");
        retryCount = vo.getInt("rty", 0);
        priority = vo.getInt("pri", 5);
        label = vo.getString("lbl");
        stayAwake = vo.getBoolean("stayawake", false);

        if (vo.has("tmr"))
            timer = new TaskTimer(vo.getChild("tmr"));
        else
            timer = null;

        if (vo.has("icn"))
            icon = new IconSource(vo.getChild("icn"));
        else
            icon = new IconSource();

        handleMode = vo.getInt("handle", 0);

        // Outside handle mode, timeout and defaultAction keep their zero defaults and backLabel
        // stays null.
        if (handleMode == 1) {
            timeout = vo.getInt("timeout", 30);
            defaultAction = vo.getInt("default", -1);
            backLabel = vo.getString("back");
        }

        {
            // Reads consecutive indexed "act" keys from index 0 and stops at the first missing
            // index, so a gap in the numbering ends the action list.
            int i = 0;
            String actname;
            while (vo.has(actname = PackedData.indexedKey("act", i))) {
                PackedData actvo = vo.getChild(actname);
                try {
                    TaskAction ta = new TaskAction(actvo);

                    // Flagged actions are dropped from the loaded list.
                    if (!ta.isFlagged())
                        actions.add(ta);
                } catch (UnpackException e) {
                    TaskerLog.logError("Task", getNameOrId() + ": action " + i + ": code: " + TaskAction.readCode(actvo) + ": unpack failure: " + e.toString());
                } catch (DataParseException e) {
                    TaskerLog.logError("Task", getNameOrId() + ": action " + i + ": code: " + TaskAction.readCode(actvo) + ": unpack failure: " + e.toString());
                }
                // The index advances even after an unpack failure, so one bad action is logged and
                // skipped while the later ones still load.
                i++;
            }
        }

        variables = KidData.fromVo(vo);
    }

    /**
     * With the F_PENDING bit set (isCaller) the %caller variable is returned; otherwise
     * "prefix=name", or "prefix=anon" for an unnamed task, e.g. prefix "ui" on an unnamed task
     * gives "ui=anon".
     */
    public static String callerTag(Task task, String prefix) {
        return task.isCaller() ? task.getVariable("%caller")
                : new StringBuilder().append(prefix).append("=").append(task.hasName() ? task.getName() : "anon").toString();
    }

    public static File getTasksDir() {
        return new File(FileUtil.getDataDir(), "tasks");
    }

    public static String[] getResourceStrings(Resources res) {
        return ResourceUtil.getStrings(res, resourceIds);
    }

    private void initLogBuffer() {
        if (logBuffer == null)
            logBuffer = new StringBuilder();
    }

    //-----------------------------------------------------------------------------------
    // action list
    //-----------------------------------------------------------------------------------

    public final void addAction(TaskAction a) {
        actions.add(a);
    }

    public final void insertAction(TaskAction a, int index) {
        actions.add(index, a);
    }

    public final TaskAction removeAction(int index) {
        return ((TaskAction) actions.remove(index));
    }

    public final TaskAction getAction(int index) {
        return (TaskAction) actions.get(index);
    }

    public final int getActionCount() {
        return actions.size();
    }

    //-----------------------------------------------------------------------------------
    // completion and cancellation
    //-----------------------------------------------------------------------------------

    private void setFlag(int which, boolean which_val) {
        // which must be one of the F_ masks; OR sets that bit, AND with its complement clears it.
        if (which_val)
            flags = flags | which;
        else
            flags = flags & ~which;
    }

    public final boolean isFlagSet(int which) {
        // The > 0 test works because every mask is positive and below the sign bit.
        return ((flags & which) > 0);
    }

    /**
     * The int argument is not read.
     */
    public final void clearStopping(int dummy) {
        setFlag(F_STOPPING, false);
    }

    public final boolean isStopping(int dummy) {
        return ((flags & F_STOPPING) > 0);
    }

    public final void markCancelled() {
        setFlag(F_CANCELLED, true);
    }

    /**
     * Reports the F_CANCELLED bit that markCancelled sets.
     */
    public final boolean isHidden() {
        return ((flags & F_CANCELLED) > 0);
    }

    /**
     * Reports the F_PENDING bit that markPending sets; callerTag and isJsiTask depend on it.
     */
    public final boolean isCaller() {
        return ((flags & F_PENDING) > 0);
    }

    public final void markPending() {
        setFlag(F_PENDING, true);
    }

    public final boolean isBlocked() {
        return ((flags & F_BLOCKED) > 0);
    }

    public final void markBlocked() {
        setFlag(F_BLOCKED, true);
    }

    public final boolean isEnded() {
        return ((flags & F_ENDED) > 0);
    }

    public final boolean isDeferred() {
        return ((flags & F_DEFERRED) > 0);
    }

    public final void setDeferred(boolean b) {
        setFlag(F_DEFERRED, b);
    }

    public final int getFlags() {
        return flags;
    }

    public final void setEnded(boolean b) {
        // The ended bit is set on every call; the argument only decides the stopping bit, so
        // setEnded(false) still ends the task and clears stopping.
        setFlag(F_ENDED, true);
        setFlag(F_STOPPING, b);
    }

    //-----------------------------------------------------------------------------------
    // timing and time limits
    //-----------------------------------------------------------------------------------

    public final void advanceAction() {
        // Example: with 3 actions, index 2 becomes 3, the task is ended without stopping and the
        // index stays at 3.
        currentIndex++;
        if (currentIndex >= actions.size())
            setEnded(false);
    }

    public final void retreatAction() {
        // There is no lower bound; a result of -1 makes getCurrentAction log an error and return
        // null.
        currentIndex--;
    }

    public final long getStartTime() {
        return startTime;
    }

    public final void setStartTime(long ms) {
        startTime = ms;
    }

    public final long getBaseTime() {
        return baseTime;
    }

    public final void setBaseTime(long ms) {
        baseTime = ms;
    }

    public final int getElapsedSeconds() {
        // Whole seconds, truncated: 2900 ms since startTime gives 2.
        return ((startTime == 0) ? 0 : (int) ((System.currentTimeMillis() - startTime) / 1000));
    }

    public final boolean isStayAwake() {
        return stayAwake;
    }

    public final long getRunElapsed() {
        return System.currentTimeMillis() - runStartTime;
    }

    public final boolean isRunning() {
        return ((flags & F_RUNNING) > 0);
    }

    public final void setRunning(boolean running) {
        setFlag(F_RUNNING, running);
        // Stamped on both start and stop.
        runStartTime = System.currentTimeMillis();
    }

    //-----------------------------------------------------------------------------------
    // fundamentals
    //-----------------------------------------------------------------------------------

    public final int getTaskId() {
        return taskId;
    }

    public final void setTaskId(int newId) {
        taskId = newId;
    }

    public final void setLabel(String s) {
        label = s;
    }

    public final int getPriority() {
        return priority;
    }

    public final void setPriority(int i) {
        priority = i;
    }

    public final int getCurrentIndex() {
        return currentIndex;
    }

    public final int getRetryCount() {
        return retryCount;
    }

    public final void setRetryCount(int i) {
        retryCount = i;
    }

    public final TaskAction getCurrentAction() {
        TaskAction ta = null;
        // A negative index logs and returns null; an index at or past the end returns null without
        // logging.
        if (currentIndex < 0)
            TaskerLog.logError("Task", "getCurrentAction: negative: " + currentIndex);
        else if (currentIndex < actions.size())
            ta = (TaskAction) actions.get(currentIndex);
        return ta;
    }

    public final int getNextActionCode() {
        // -1 when the current action is the last one or the index is already past the end.
        return ((currentIndex < actions.size() - 1) ? getAction(currentIndex + 1).getCode() : -1);
    }

    public final int getPrevActionCode() {
        // -1 at the first action.
        return ((currentIndex > 0) ? getAction(currentIndex - 1).getCode() : -1);
    }

    public final void setReturnVarName(String name) {
        returnVarName = name;
    }

    public final void setStayAwake(boolean b) {
        stayAwake = b;
    }

    public final void setCurrentIndex(int index) {
        // An out-of-range index ends the task with the stopping bit set, yet the index is still
        // stored below.
        if ((index < 0) || (index >= getActionCount())) {
            TaskerLog.logError("Task", "setCurrentAction: negative current action");
            setEnded(true);
        }

        currentIndex = index;
    }

    public final void appendLog(String s) {
        initLogBuffer();
        logBuffer.append(s);
    }

    // -------------------------------------------------------------------------------------

    @Override
    public final PackedData toBundle(int i) {
        // Writes only values that differ from the constructor defaults; flags, run state, result
        // values and the handle-mode fields are not written, so a task rebuilt from this bundle
        // starts with none of them.
        PackedData vo = new PackedData("Task", 1);
        super.save(vo, i);

        vo.putInt("id", taskId);
        if (priority != 5)
            vo.putInt("pri", priority);
        if (retryCount != 0)
            vo.putInt("rty", retryCount);
        if (label != null)
            vo.putString("lbl", label);
        if (timer != null)
            vo.putChild("tmr", timer.toBundle(0));
        if (!icon.isEmpty())
            vo.putChild("icn", icon.toBundle(0));
        if (stayAwake)
            vo.putBoolean("stayawake", stayAwake);

        vo.putList("act", actions, i);
        KidData.storeKid(vo, variables);

        return vo;
    }

    public final Task copyTask() {
        // Copies by serializing and unpacking, so the new task shares no actions with this one and
        // starts with fresh run state.
        Task t = new Task(toBundle(0));
        t.parentId = parentId;
        return t;
    }

    public final String getNameOrId() {
        return ((hasName()) ? getName() : String.valueOf(taskId));
    }

    /**
     * The search starts at offset 1, so a dot at index 0 is not counted; "java.lang.String" gives
     * 2.
     */
    private static int countDots(String s) {
        // count dots
        int dotCount = 0;
        int currentOffset = 0;

        for (; ; ) {
            currentOffset = s.indexOf('.', currentOffset + 1);
            if (currentOffset == -1)
                break;
            dotCount++;
        }

        return dotCount;
    }

    /**
     * For every action 43, the enclosing openers from getBlockActions come innermost first; the
     * nearest 39 or 37 must be a 37. A 43 with no enclosing 37 or 39 leaves blockA at -1 and also
     * fails, and the scan stops at the first failure.
     */
    public final boolean isBlockValid() {
        boolean result = true;

        for (int i = 0; i < actions.size(); i++) {
            TaskAction ta = (TaskAction) actions.get(i);
            int code = ta.getCode();
            if (code == 43) {
                // the open block around action 43 has to be a 37 block

                int blockA = -1;
                List actionsOfBlock = getBlockActions(i, true, false, true);
                for (Iterator ai = actionsOfBlock.iterator(); ai.hasNext(); ) {
                    TaskAction aBlock = (TaskAction) ai.next();
                    int codeBlock = aBlock.getCode();
                    if (codeBlock == 39) {
                        blockA = 39;
                        break;
                    } else if (codeBlock == 37) {
                        blockA = 37;
                        break;
                    }
                }

                if (blockA != 37) {
                    result = false;
                    break;
                }
            }
        }

        return result;
    }

    public final int getRealActionCount() {
        // Excludes the closers that repairBlocks appended.
        return (getActionCount() - insertedCount);
    }

    public final ArrayList getActionNames() {
        // Distinct action labels in order of first appearance.
        ArrayList result = new ArrayList();

        Iterator actionIt = actions.iterator();
        while (actionIt.hasNext()) {
            TaskAction action = (TaskAction) actionIt.next();
            if (action.hasLabel()) {
                String actionName = action.getLabel();
                if (!result.contains(actionName))
                    result.add(actionName);
            }
        }

        return result;
    }

    public final int findLabel(Context context, String label, final Bundle extras) {
        int result = -1;
        // Labels are compared after getLabelText expands them with context and extras; the first
        // match wins, -1 when none. The parameter label hides the field of the same name.
        for (int i = 0; i < actions.size(); i++) {
            TaskAction action = getAction(i);
            if (action.hasLabel()) {
                if (action.getLabelText(context, extras).equals(label)) {
                    result = i;
                    break;
                }
            }
        }

        return result;
    }

    public static String getLocalizedString(Resources r, int i) {
        // i indexes the array that ResourceUtil returns; an out-of-range i throws
        // ArrayIndexOutOfBoundsException.
        return ResourceUtil.getStringArray(r, 74)[i];
    }

    public final String getDescription(Resources res) {
        return getDescription(res, 9999, false);
    }

    public final String getDescription(Resources res, int maxActions, boolean bDeferVariables) {
        String result = "\n";

        // Example: maxActions 2 on a task of 5 actions describes A1 and A2, then appends "\t...".
        int howMany = Math.min(maxActions, getActionCount());
        for (int i = 0; i < howMany; i++) {
            try {
                TaskAction ta = getAction(i);

                // A labelled action gets its own "\t<label>" line above its "\tA<n>: " line.
                if (ta.hasLabel())
                    result += "\t<" + ta.getLabel() + ">\n";

                result += ("\tA" + (i + 1) + ": ");

                result += (ta.getDescription(res, bDeferVariables)) + " ";

                if (ta.hasCondition()) {
                    // The name of action 37 is put before the condition unless the action is
                    // itself 37.
                    if (ta.getCode() != 37) {
                        result = result + ActionSpecs.getActionName(37) + " ";
                    }
                    result = result + ("[ " + ta.getCondition().describe(res) + " ]");
                }

                result += ("\n");

            } catch (Exception e) {
                // A failing action adds this text and no newline, and the loop goes on with the
                // next action.
                result += "error getting description";
                TaskerLog.logErrorThrowable("Task", "getString", e);
            }
        }

        if (howMany < getActionCount())
            result += "\t...";

        return result;
    }


    public final String getOptionsText(Resources res, boolean bShortForm) {
        StringBuilder result = new StringBuilder();

        if (retryCount != 0) {
            if (result.length() > 0)
                result.append(", ");
            // retryCount indexes a string array; an index past its end throws. Example: retry 2
            // with stayAwake gives that array's entry 2, then ", ", then the stay-awake string.
            result.append(ResourceUtil.getStringArray(res, 83)[retryCount]);
        }

        if (stayAwake) {
            if (result.length() > 0)
                result.append(", ");

            result.append(res.getString(R.string.task_stay_awake));
        }

        return result.toString();
    }

    public final ArrayList collectIdentifiers(ArrayList results) {
        Iterator it = actions.iterator();
        while (it.hasNext()) {
            TaskAction ta = (TaskAction) it.next();

            if (ta.getCode() == 69) {
                // The list is created only when an action 69 is found, so a null argument with no
                // such action returns null.
                if (results == null)
                    results = new ArrayList();

                StringArg arg_targ = ta.getStringArg(0);
                results.add(arg_targ.getValue());
            }
        }

        return results;
    }

    /**
     * Returns the openers that enclose pos, innermost first. Openers before pos (39 with
     * bIncludeLoop, 37 always, 43 with bIncludeIf) are pushed at the front; a 38 pops leading 43s
     * (with bIncludeIf) and then a 37, and a 40 pops a leading 39 with bIncludeLoop. At pos itself
     * nothing is pushed, and a closer there pops only with bIncludeAnomalies. Example: codes
     * 37,39,x,40,x with pos 4 and loops included give [39,37] after index 1, then [37] after the
     * 40, so the result is [37].
     */
    public final List getBlockActions(int pos, boolean bIncludeLoop, boolean bIncludeIf, boolean bIncludeAnomalies) {
        List result = new ArrayList();

        for (int i = 0; i <= pos; i++) {
            TaskAction ta = getAction(i);
            int code = ta.getCode();

            boolean bAtPosition = (pos == i);

            if ((!bAtPosition) && ((bIncludeLoop && (code == 39)) || code == 37 || (bIncludeIf && (code == 43)))) {
                // shove openers and intermediates at the front so that matching closes cancel them

                result.add(0, ta);
            } else {
                // Closers met while nothing is open are ignored.
                if (result.size() > 0) {
                    if (code == 38) {
                        if (bIncludeIf)
                            while ((result.size() > 0) && (((TaskAction) result.get(0)).getCode() == 43))
                                result.remove(0);

                        if ((result.size() > 0) && (((TaskAction) result.get(0)).getCode() == 37)) {
                            if (!bAtPosition || bIncludeAnomalies)
                                result.remove(0);
                        }
                    } else if ((code == 40) & bIncludeLoop) {
                        // Only the front entry is checked; a 40 whose front is not a 39 removes
                        // nothing.
                        if ((((TaskAction) result.get(0)).getCode() == 39)) {
                            if (!bAtPosition || bIncludeAnomalies)
                                result.remove(0);
                        }
                    }
                }
            }
        }

        return result;
    }

    public final ActionContext getExtras() {
        if (extras == null)
            extras = new ActionContext();

        return extras;
    }

    public final boolean hasExtras() {
        return extras != null;
    }

    // the names that callers use for members above and in Entity

    public static String getTaskLabel(Task task, String prefix) {
        return callerTag(task, prefix);
    }

    public final int getId() {
        return taskId;
    }

    // a task's local variables are scoped to the task itself
    public final int getScopeId() {
        return taskId;
    }

    // a running task is known by its id: plugin completion intents carry it
    public final int getExeId() {
        return taskId;
    }

    public final int getExecutionId() {
        return taskId;
    }

    public final void setId(int newId) {
        taskId = newId;
    }

    public final boolean isNamed() {
        return hasName();
    }

    public final Task copy() {
        return copyTask();
    }

    public final PackedData pack(int i) {
        return toBundle(i);
    }

    public final boolean hasLabel() {
        return label != null;
    }

    // the list rows show it: the label when one is set, else the name
    public final String getLabel() {
        return getDisplayName();
    }

    public final void setError(boolean isError) {
        // true stores %err as "1"; false removes %err.
        setErrorCode(isError ? 1 : 0);
    }

    public final void setError(int err) {
        setErrorCode(err);
    }

    // a task's local variables are its Entity bundle
    public final boolean hasTaskVars() {
        return hasBundle();
    }

    public final Bundle getTaskVars() {
        return getBundle();
    }

    public final Bundle getLocalVars() {
        return getBundle();
    }

    public final Bundle getLocalVariables() {
        return getBundle();
    }

    public final void setLocalVar(String name, String value) {
        putVariable(name, value);
    }

    public final void setLocalVariable(String name, String value) {
        putVariable(name, value);
    }

    public final void removeLocalVar(String name) {
        removeVariable(name);
    }

    public final void applyExtras(Bundle extras) {
        mergeVars(extras);
    }

    public final List getBlockHeaders(int pos, boolean bIncludeLoop, boolean bIncludeIf, boolean bIncludeAnomalies) {
        return getBlockActions(pos, bIncludeLoop, bIncludeIf, bIncludeAnomalies);
    }

    public final int getActionIndex() {
        return currentIndex;
    }

    // the index of the task's last action
    public final int getMaxIndex() {
        return getActionCount() - 1;
    }

    // a task started by a caller such as a script keeps that caller's tag ("JSI:..." for an
    // interpreter) in %caller
    public final boolean isJsiTask() {
        return isCaller() && getVariable("%caller") != null;
    }

    public final String getJsiCode() {
        return getVariable("%caller");
    }

    public static String parameterName(int i) {
        // Example: 2 gives "%par2".
        return getParamName(i);
    }

    public final boolean isFinished() {
        return isEnded();
    }

    // --------------------------------------------------------------------------------------

    @Override
    public final Set listEntities(PackageManager pm) {
        // Names from a non-empty icon and from every action gather in one set, so duplicates
        // merge.
        Set result = new HashSet();

        if (hasIcon())
            icon.collectNames(result);

        Iterator it = actions.iterator();
        while (it.hasNext()) {
            TaskAction ta = (TaskAction) it.next();
            ta.collectNames(pm, result);
        }

        return result;
    }

    public final ListNode buildListItem(Resources r, ExportSpec spec) {
        ListNode result = null;

        // A group node is made up front when the spec matches the type or the name; otherwise a
        // node, labelled with name or id and not marked as a match, is made only when an action
        // first matches. The result is null when nothing matches.
        boolean bListByType = spec.matchesType(r, FeatureKind.UserTask);
        boolean nodeMatch = hasName() && spec.matchesName(getName());
        boolean bGroup = nodeMatch || bListByType;

        if (bGroup)
            result = new ListNode(FeatureKind.UserTask, hasName() ? getName() : ResourceUtil.getString(r, 966), icon, nodeMatch, this);

        for (int i = 0; i < getActionCount(); i++) {
            ListNode child = ((TaskAction) actions.get(i)).matchSearch(r, spec);
            if (child != null) {
                if (result == null)
                    result = new ListNode(FeatureKind.UserTask, getNameOrId(), icon, false, this);

                result.addChild(child);
            }
        }

        if (bListByType)
            result.byType = true;

        return result;
    }

    @Override
    public final EntityType getType() {
        return EntityType.Task;
    }

    public final void setParentId(int i) {
        parentId = i;
    }

    public static String getTypeName() {
        return "Task";
    }

    public static int getVersion() {
        return 1;
    }

    public static String getParamName(int i) {
        return "%par" + i;
    }

    public final void moveAction(int iFrom, int iTo) {
        if (iFrom > actions.size() - 1)
            TaskerLog.logError("Task", "moveAction: x too large (" + iFrom + ")");
        else if (iTo > actions.size() - 1)
            TaskerLog.logError("Task", "moveAction: y too large (" + iTo + ")");
        else if (iFrom != iTo)
            insertAction(removeAction(iFrom), iTo);
    }

    /**
     * Moves the actions from iFrom up to but not including iEnd and keeps their order.
     */
    public final void moveActionBlock(int iFrom, int iEnd, int iTo) {
        List q = new ArrayList();
        int iMoveCount = iEnd - iFrom;
        for (int i = iMoveCount; i > 0; i--)
            q.add(removeAction(iFrom));

        if (iTo > iFrom)
            iTo -= ((iMoveCount - 1));

        int i = iMoveCount - 1;
        while (i >= 0) {
            actions.add(iTo, q.get(i));
            --i;
        }
    }

    public final void clearActionStatuses(int offset, int limit, ActionStatus owner) {
        // The loop starts at offset. The limit and owner arguments are ignored.
        for (int i = offset; (i >= 0) && (i < getActionCount()) && (i < Integer.MAX_VALUE); i++)
            getAction(i).setOwner(null);
    }

    public final void setActionStatus(int index, ActionStatus owner) {
        // An out-of-range index is logged and nothing changes.
        if ((index < 0) || (index >= getActionCount()))
            TaskerLog.logError("Task", "setActionStatus: bad action index: " + index);
        else
            getAction(index).setOwner(owner);
    }

    public final void collectNameHints(Context context, int start, boolean bWant, HashMap namesTypes) {
        // A negative start scans every action; otherwise actions 0 through start inclusive are
        // scanned.
        if (start < 0) {
            start = getActionCount() - 1;
        }

        for (int i = 0; i <= start; i++) {
            TaskAction action = getAction(i);
            if (!action.isEnabled())
                continue;

            // Only enabled 664 actions count: string arg 2, with variables expanded, is parsed as
            // a signature, and a null parse skips the action.
            if (action.getCode() == 664) {
                String packAndTask = VariableStore.getVariableValue(context, action.getStringArg(2).getValue(), null);
                String pat[] = FunctionUtil.parseSignature(packAndTask);
                if (pat != null) {
                    // FunctionUtil is initialised before resolve is used on the object name in
                    // string arg 1.
                    FunctionUtil.init(context);
                    String name = VariableStore.getVariableValue(context, action.getStringArg(1).getValue(), null);
                    if (!name.contains("%")) {
                        ReflectTarget target = FunctionUtil.resolve(context, name, RefMode.Obj, null, null,
                                null, namesTypes, "getJavaObjectRefs");
                        if (target.typeName != null) {
                            if (!target.failed) {
                                addNameHint(namesTypes, bWant, target.name, target.typeName);
                            }
                        }
                    }
                    String type = pat[1];
                    String returnType = FunctionUtil.getReturnType(type, true);
                    // The return type is hinted for the name in string arg 0 only when it is an
                    // object type.
                    if (FunctionUtil.isObjectType(returnType)) {
                        name = VariableStore.getVariableValue(context, action.getStringArg(0).getValue(), null);
                        addNameHint(namesTypes, bWant, name, returnType);
                    }
                    String[] argTypes = FunctionUtil.getArgTypes(type, true);
                    if (argTypes != null) {
                        // Argument types map in order to string args 3, 4 and so on: a
                        // two-argument signature reads args 3 and 4.
                        int argArg = 3;
                        for (String t : argTypes) {
                            name = VariableStore.getVariableValue(context, action.getStringArg(argArg++).getValue(), null);
                            addNameHint(namesTypes, bWant, name, t);
                        }
                    }
                }
            }
        }
    }

    private boolean addNameHint(HashMap namesTypes, boolean bWant, String name, String type) {
        TaskerLog.logInfo("Task", "addNameHint: " + name + " / " + type + " want local: " + bWant);
        // Empty names, names holding %, excluded names and names with a known type add nothing; a
        // failed or rejected resolve adds nothing either. Returns true only when the map changed.
        if (TextUtils.isEmpty(name)
                || name.contains("%")
                || FunctionUtil.isExcludedName((name))
                || FunctionUtil.getKnownType(name) != null)
            return false;

        ReflectTarget target = FunctionUtil.resolve(null, name, RefMode.Both, null, null,
                null, namesTypes, "getJavaObjectRefs");
        if (target.failed || target.rejected)
            return false;

        // A resolved target replaces both name and type with the resolved ones.
        if (target != null && target.resolved) {
            type = target.typeName;
            name = target.name;
        }

        // Unless local names are wanted, a local name is dropped after resolution.
        if (!bWant && VariableStore.isLocalName(name))
            return false;
        if (!namesTypes.containsKey(name)) {
            namesTypes.put(name, type);
            return true;
        }
        // a type is already known for this name: replace it only by a more specific one
        String currentType = (String) namesTypes.get(name);
        // Types are compared by their text.
        if (currentType == null || currentType.equals(Void.class.getName())) {
            namesTypes.put(name, type);
            return true;
        }
        // An Object entry yields to any other type.
        if (currentType.equals(Object.class.getName())) {
            if (!Object.class.getName().equals(type)) {
                namesTypes.put(name, type);
                return true;
            }
            return false;
        }

        // Example: an entry of android.view.View keeps it against android.widget.TextView, since
        // both have two dots.
        if (countDots(type) > countDots(currentType)) {
            namesTypes.put(name, type);
            return true;
        }
        return false;
    }

    public final void updateReferences(PackageManager pm, ProfileDataSource source) {
        Iterator it = actions.iterator();
        while (it.hasNext()) {
            TaskAction ta = (TaskAction) it.next();
            ta.updateReferences(pm, source, null, this);
        }
    }

    public final void addFlaggedIds(Task other) {
        // This task's set is created even when the other task has none, so hasFlaggedIds becomes
        // true. The other task's set is read under its own lock while this lock is held.
        synchronized (lock) {
            if (flaggedIds == null)
                flaggedIds = new HashSet();
            // A null set from the other task adds nothing.
            Set otherIds = other.getFlaggedIds();
            if (otherIds != null)
                flaggedIds.addAll(otherIds);
        }
    }

    public final void setTimer(TaskTimer t) {
        timer = t;
    }

    /**
     * Replaces every action with a single action 551 whose sub-tasks are one ListItem per old
     * action, then leaves handle mode.
     */
    public final void buildShortcut(ProfileDataSource source) {
        TaskAction show_list = new TaskAction(551);

        LayoutStyle gridLayout = LayoutStyle.IconGrid;

        Iterator it = actions.iterator();
        while (it.hasNext()) {
            TaskAction ta = (TaskAction) it.next();
            // One action whose arg 0 is neither an app nor a task switches the whole list to the
            // standard layout.
            if (!(ActionSpecs.hasAppArg(ta, 0) || ActionSpecs.hasTaskArg(ta, 0))) {
                gridLayout = LayoutStyle.Standard;
                break;
            }
        }

        List shortcuts = new ArrayList();

        it = actions.iterator();
        while (it.hasNext()) {
            TaskAction ta = (TaskAction) it.next();

            IconSource iconRef = null;
            String s = null;

            if (ActionSpecs.hasAppArg(ta, 0)) {
                AppArg parg = ta.getPackageArg(0);
                // App actions take the component's icon and get text only from a label.
                iconRef = parg.toComponent();
            } else if (ActionSpecs.hasTaskArg(ta, 0)) {
                StringArg taskNameArg = ta.getStringArg(0);
                s = taskNameArg.getValue();

                // A task action takes the named task's icon when that task exists and its icon is
                // non-empty; otherwise no icon.
                Task t2 = source.getTask(s);
                if (t2 != null) {
                    iconRef = t2.icon;
                    if (iconRef.isEmpty())
                        iconRef = null;
                }
            } else
                s = ta.getName();

            // A label overrides the text chosen above.
            if (ta.hasLabel()) {
                s = ta.getLabel();
            }

            shortcuts.add(new ListItem(s, iconRef, ta));
        }

        // defaultAction marks an item only when it lies in range; -1 marks none.
        if ((defaultAction >= 0) && (defaultAction < shortcuts.size()))
            ((ListItem) shortcuts.get(defaultAction)).markDefault();

        // Caps the timeout passed on below at 600.
        if (timeout > 600)
            timeout = 600;

        show_list.setStringArg(0, hasName() ? getName() : "");

        show_list.setIntArg(2, (gridLayout == LayoutStyle.IconGrid) ? ColorUtil.iconGridLayout() : ColorUtil.standardLayout());

        show_list.setIntArg(3, timeout);
        show_list.setStringArg(1, (backLabel == null) ? "" : backLabel);
        show_list.setBoolArg(4, true);

        show_list.setSubTasks(shortcuts);
        actions.clear();
        addAction(show_list);

        // isHandleMode returns false from now on.
        handleMode = 0;
    }

    public final void setIcon(IconSource newIcon) {
        icon = newIcon;
    }

    public final void collectVariableNames(boolean excit_scan, Set namesToIgnore, boolean bGetResult, boolean bSetVars, boolean bForInput) {

        for (Iterator it = actions.iterator(); it.hasNext(); ) {
            TaskAction ta = (TaskAction) it.next();

            ta.collectVariables(excit_scan, namesToIgnore, bGetResult, bSetVars, bForInput);
        }
    }

    public final void setVariables(KidData newVars) {
        variables = newVars;
    }

    public final int findActionForward(int pos, int acode) {
        // pos is included in the search; -1 when no action from there on has the code.
        for (int i = pos; i < actions.size(); i++)
            if (((TaskAction) actions.get(i)).getCode() == acode)
                return i;

        return -1;
    }

    public final int indexOfAction(TaskAction action) {
        // Compares by identity, not equals, so an equal copy is not found.
        for (int i = 0; i < actions.size(); i++)
            if (actions.get(i) == action)
                return i;

        return -1;
    }

    // searches backwards from pos for action code 39; the code argument is not used
    public final int findActionBackward(int pos, int code) {
        // pos is included; a pos past the end throws from getAction.
        for (int i = pos; i >= 0; i--)
            if (getAction(i).getCode() == 39)
                return i;

        return -1;
    }

    public final boolean setAction(int i, TaskAction action) {
        // An out-of-range index is logged, the list is unchanged and false is returned.
        boolean result = false;
        if (i < 0) {
            TaskerLog.logError("Task", "setting negative action index " + i + " in task, acode: " + action.getCode());
        } else if (i >= actions.size()) {
            TaskerLog.logError("Task", "setting action index " + i + ", only " + actions.size() + " in task, acode: " + action.getCode());
        } else {
            actions.set(i, action);
            result = true;
        }

        return result;
    }

    public final boolean hasErrors(Context c) {
        // Returns true at the first action whose canRun(c) returns true; an empty list gives
        // false.
        Iterator it = actions.iterator();
        while (it.hasNext()) {
            TaskAction ta = (TaskAction) it.next();
            if (ta.canRun(c))
                return true;
        }

        return false;
    }

    public final Set getFlaggedIds() {
        // Returns the set object itself, not a copy, or null.
        Set result;
        synchronized (lock) {
            result = flaggedIds;
        }

        return result;
    }

    public final boolean hasFlaggedIds() {
        boolean result;
        synchronized (lock) {
            result = (flaggedIds != null);
        }

        return result;
    }

    // -------------------------------------------------------------------------------------

    public final void addFlaggedId(int id) {
        synchronized (lock) {
            if (flaggedIds == null)
                flaggedIds = new HashSet();
            flaggedIds.add(id);
        }
    }

    public final boolean isFlaggedId(int id) {
        synchronized (lock) {
            // hasFlaggedIds takes the same lock again, which Java monitors allow; id is boxed to
            // Integer for the lookup.
            return (hasFlaggedIds() && flaggedIds.contains(id));
        }
    }

    // -------------------------------------------------------------------------------------

    public final void removeFlaggedId(int id) {
        synchronized (lock) {
            if (flaggedIds != null) {
                // Set.remove takes an Object, so id is boxed and removed as a value, not an index.
                flaggedIds.remove(id);
                if (flaggedIds.isEmpty())
                    flaggedIds = null;
            }
        }
    }

    // -------------------------------------------------------------------------------------

    public final int getResultIndex() {
        return resultIndex;
    }

    public final void setResultIndex(int ri) {
        resultIndex = ri;
    }

    // -------------------------------------------------------------------------------------

    public final int getParentId() {
        return parentId;
    }

    public final boolean isHandleMode() {
        return (handleMode == 1);
    }

    public final int getResultCode() {
        return resultCode;
    }

    public final void setResultCode(int rc) {
        resultCode = rc;
    }

    public final void setErrorCode(int err) {
        // 0 removes %err; any other value is stored as its decimal text, e.g. 3 becomes "3".
        if (err == 0)
            getBundle().remove("%err");
        else
            putVariable("%err", String.valueOf(err));
    }

    public final boolean hasReturnVarName() {
        return (returnVarName != null);
    }

    public final String getReturnVarName() {
        return returnVarName;
    }

    // a called task that set its caller's return variable (the error text) among its own local
    // variables hands that value back to the caller when it ends
    public final boolean hasReturnValue() {
        return hasReturnVarName() && hasVariable(returnVarName);
    }

    public final void receiveReturnValue(Task child) {
        // Copies the child's value under the child's return variable name into this task's locals
        // under the same name.
        setLocalVar(child.getReturnVarName(), child.getVariable(child.getReturnVarName()));
    }

    // who started the task: the first caller, %caller1
    public final String getOrigin() {
        // null when the task has no %caller1 variable.
        return hasVariable("%caller1") ? getVariable("%caller1") : null;
    }

    public final boolean hasIcon() {
        return !icon.isEmpty();
    }

    public final IconSource getIcon() {
        return icon;
    }

    public final KidData getVariables() {
        return variables;
    }

    public final String getDisplayName() {
        // The label when set, else the Entity name.
        return ((label != null) ? label : getName());
    }

    public final StringBuilder getLogBuffer() {
        initLogBuffer();
        return logBuffer;
    }

    public final String getLogText() {
        return ((logBuffer == null) ? null : logBuffer.toString());
    }

    public final ActionStatus[] getActionStatuses(int count) {
        // Slots past the action count stay null: count 5 on a 3-action task leaves the last two
        // null.
        ActionStatus[] result = new ActionStatus[count];
        for (int i = 0; (i < count) && (i < getActionCount()); i++)
            result[i] = getAction(i).getOwner();
        return (result);
    }

    // -------------------------------------------------------------------------------------

    public final void clearActionResults() {
        Iterator it = actions.iterator();
        while (it.hasNext()) {
            TaskAction ta = (TaskAction) it.next();
            ta.setOwner(null);
        }
    }

    /**
     * Keeps a stack of expected closers, 40 for 39 and 38 for 37. A closer must match the top; a
     * mismatch, or a closer with nothing open, returns false at once. Unclosed blocks alone still
     * return true.
     */
    public final boolean repairBlocks(boolean bFix) { // true if every block end matches an opener; with bFix, appends the missing block ends
        // stack of the end codes still expected for the open blocks
        boolean result = true;
        List openTagsStack = new ArrayList();
        Iterator it = actions.iterator();
        while (it.hasNext()) {
            TaskAction ta = (TaskAction) it.next();
            int code = ta.getCode();
            if (code == 39)
                openTagsStack.add(0, 40);
            else if (code == 37)
                openTagsStack.add(0, 38);
            else if (code == 38 ||
                    code == 40) {
                if (openTagsStack.size() > 0) {
                    int reference = (Integer) openTagsStack.get(0);
                    if (reference == code)
                        openTagsStack.remove(0);
                    else {
                        result = false;
                        break;
                    }
                } else {
                    result = false;
                    break;
                }
            }
        }

        if (result && bFix) {
            // The stack runs innermost first, so [37,39] appends 40 then 38; each appended closer
            // is counted in insertedCount.
            for (Object o : openTagsStack) {
                TaskAction ta = new TaskAction((int) o);

                addAction(ta);
                insertedCount++;
            }
        }

        return result;
    }

    public final List getActions() {
        return actions;
    }

    public final TaskTimer getTimer() {
        return timer;
    }

    public final boolean hasTimer() {
        return timer != null;
    }
}
