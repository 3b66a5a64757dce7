/*
 * Runs JavaScript either as a pure script on a worker thread under Rhino or as a page in a
 * WebView, and offers both the tk functions. runPureScript sets the script, libraries, handler and
 * timeout and then starts run. run builds a scope, copies %locals in, loads the libraries,
 * evaluates the wrappers plus the script, copies plain locals back and reports the outcome.
 * Watcher finds the running interpreter through a Rhino thread-local and ends it with StopSignal
 * once it is stopped or past its deadline.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Runs JavaScript for the app. A pure script runs in Rhino on a thread of its own, its local
 * variables (%name in the Bundle) being the script's variables (name); a page in a WebView runs
 * itself and reaches this object as "tk". The functions below marked as JavaScript interface are
 * the ones a script may call, directly or through the wrappers of getWrappedBuiltinFunctions.
 * The handler and the run listener hear how a pure script ended: 1 done, 2 error (the message data
 * holds "msg" and "line"), 3 timeout; a script stopped by _stop reports nothing.
 */
public final class JsInterpreter implements Runnable
{
    /**
     * Serves as the log tag and the pure script's source name, and is also the thread-local key by
     * which Watcher finds the running interpreter.
     */
    private static final String TAG = "JsInterpreter";

    // name(args) as offered in the editor; the names are the tk functions
    private static final String[] DEFINITIONS = {
        "alert(text)", "exit()", "flash(text)", "global(name)", "local(name)",
        "performTask(name, priority)", "setGlobal(name, value)", "setLocal(name, value)"
    };

    // functions that need an activity to show in
    private static final String[] DIALOG_FUNCTIONS = { "alert" };

    /**
     * Captures the quoted name in global('X') or setGlobal("X", so globals that are read by name
     * are found as well as ones written as %X.
     */
    private static final Pattern GLOBAL_NAME_PATTERN =
        Pattern.compile("(?:setGlobal|global)\\s*\\(\\s*['\"](\\w+)['\"]");

    private static final ContextFactory factory = new Watcher();

    private final Context context;
    private final int id;
    private final String label;
    private final int priority;
    /**
     * Holds the script's starting variables in a pure run, and is where changed locals are written
     * back.
     */
    private final Bundle localVars;
    private final JsRunListener listener;
    private Handler handler;
    private int timeoutMillis;
    private String script;
    private String libraries;
    /**
     * Written by _stop on another thread and read on the script thread by Watcher and alert, hence
     * volatile; once it is set, run reports nothing.
     */
    private volatile boolean stopped = false;
    /**
     * Set by exit, so that run can tell a requested end, which counts as done, from a stop or a
     * timeout.
     */
    private volatile boolean exitRequested = false;
    private long deadline = Long.MAX_VALUE;
    /**
     * Null until run sets up Rhino; exit and setLocal use null to tell a page from a pure script.
     */
    private Scriptable scope;

    public JsInterpreter(Context context, int id, String label, int priority, WebView webView,
            WebChromeClientCommon chromeClient, Bundle localVars, JsRunListener listener)
    {
        this.context = context;
        this.id = id;
        this.label = label;
        this.priority = priority;
        // A fresh Bundle when none is given, so later code needs no null check.
        this.localVars = (localVars == null) ? new Bundle() : localVars;
        this.listener = listener;

        if (webView != null && chromeClient != null)
            webView.setWebChromeClient(chromeClient);
    }

    public static List _getImplementedActionDefinitions()
    {
        List defs = new ArrayList();
        for (int i = 0; i < DEFINITIONS.length; i++)
            defs.add(DEFINITIONS[i]);
        return defs;
    }

    // the .js files in the storage folder, named as the libraries argument takes them
    public static List getLibraryLabels()
    {
        List labels = new ArrayList();
        File root = FileUtil.getStorageDir();
        // A missing storage folder or a failed listing leaves the list empty.
        File[] files = (root == null) ? null : root.listFiles();

        if (files != null)
        {
            for (int i = 0; i < files.length; i++)
            {
                if (files[i].isFile() && files[i].getName().endsWith(".js"))
                    labels.add(files[i].getName());
            }
        }
        java.util.Collections.sort(labels);
        return labels;
    }

    /**
     * Code 129 holds the script in argument 0, code 131 the name of the file that holds it.
     * Null when the file can't be read.
     */
    public static String getScriptFromAction(Context context, TaskAction action, Bundle localVars)
    {
        String arg = action.getStringArg(0).getValue();

        // Any code other than 131 returns argument 0 as it stands, with no variable expansion.
        if (action.getCode() != 131)
            return arg;

        // The %names in the file argument are expanded against the given locals before the path is
        // resolved and read.
        String path = FileUtil.resolvePath(VariableStore.resolveVariables(context, arg, false, false, true, localVars));
        String script = (path == null) ? null : FileUtil.readText(new File(path));

        if (script == null)
            TaskerLog.logWarn(TAG, "can't read script file " + arg);
        return script;
    }

    public static boolean scriptHasDialogs(String script)
    {
        for (int i = 0; i < DIALOG_FUNCTIONS.length; i++)
        {
            // Needs a word boundary before the name and allows spaces before the parenthesis:
            // 'alert (x)' matches, 'myalert(x)' does not.
            if (Pattern.compile("\\b" + DIALOG_FUNCTIONS[i] + "\\s*\\(").matcher(script).find())
                return true;
        }
        return false;
    }

    /**
     * Starts the script on a thread of its own; null when there is no script. With expandVars, the
     * %names in the script are replaced by their values first. libraries holds a file a line,
     * read before the script. timeoutMillis 0 runs without a limit.
     */
    public static JsInterpreter runPureScript(Context context, int timeoutMillis, Handler handler, int priority,
            boolean expandVars, String script, String libraries, Bundle localVars, JsRunListener listener)
    {
        // For a null or empty script no thread is started and nothing is ever reported.
        if (script == null || script.length() == 0)
            return null;

        JsInterpreter jsi = new JsInterpreter(context, 0, TAG, priority, null, null, localVars, listener);
        jsi.handler = handler;
        jsi.timeoutMillis = timeoutMillis;
        jsi.script = expandVars
            ? VariableStore.resolveVariables(context, script, false, false, true, jsi.localVars)
            : script;
        jsi.libraries = libraries;

        new Thread(jsi, "jsi").start();
        return jsi;
    }

    public final void run()
    {
        // The deadline counts from the start of the thread, and it is set only for a positive
        // timeout, so 0 keeps Long.MAX_VALUE and never expires.
        if (timeoutMillis > 0)
            deadline = System.currentTimeMillis() + timeoutMillis;

        org.mozilla.javascript.Context cx = factory.enterContext();
        int what = 1;
        Bundle error = null;

        try
        {
            // Interpreted mode, which Rhino needs before it calls observeInstructionCount; with
            // the threshold of 1000, Watcher checks for a stop and the deadline about every 1000
            // instructions.
            cx.setOptimizationLevel(-1);
            cx.setInstructionObserverThreshold(1000);
            cx.putThreadLocal(TAG, this);
            // The strings and numbers that tk functions return reach the script as JavaScript
            // primitives, not as wrapped Java objects.
            cx.getWrapFactory().setJavaPrimitiveWrap(false);

            scope = cx.initStandardObjects();
            ScriptableObject.putProperty(scope, "tk", org.mozilla.javascript.Context.javaToJS(this, scope));

            for (String key : localVars.keySet())
            {
                Object value = localVars.get(key);
                // Only String values under local names become script variables, with the leading %
                // dropped: %count is seen as count. A lone % is skipped.
                if (value instanceof String && key.length() > 1 && VariableStore.isLocalName(key))
                    ScriptableObject.putProperty(scope, key.substring(1), value);
            }

            if (libraries != null)
            {
                String[] libs = libraries.split("\n");
                for (int i = 0; i < libs.length; i++)
                {
                    String name = libs[i].trim();
                    if (name.length() == 0)
                        continue;
                    String path = FileUtil.resolvePath(name);
                    String code = (path == null) ? null : FileUtil.readText(new File(path));
                    if (code == null)
                        throw new IllegalStateException("library " + name);
                    // Libraries run in the same scope before the script, so their functions are
                    // visible to it; their lines are numbered from 1 under the library's name.
                    cx.evaluateString(scope, code, name, 1, null);
                }
            }

            cx.evaluateString(scope, getWrappedFunctions(script) + "\n" + script, label, 0, null);
        }
        catch (StopSignal s)
        {
            // Both a timeout and _stop raise StopSignal. After an exit call, what stays 1 (done);
            // otherwise it becomes 3, and a stopped run is silenced later anyway.
            if (!exitRequested)
                what = 3;
        }
        catch (RhinoException e)
        {
            what = 2;
            error = errorBundle(e.details(), e.lineNumber());
        }
        catch (RuntimeException e)
        {
            what = 2;
            error = errorBundle(String.valueOf(e.getMessage()), 0);
        }
        finally
        {
            // Locals are written back after done or error but not after a timeout or stop; scope
            // is still null if setup failed before it was made.
            if (scope != null && what != 3)
                putBackLocals();
            org.mozilla.javascript.Context.exit();
        }

        // A stopped script reports to neither the handler nor the listener, whatever its outcome.
        if (stopped)
            return;

        TaskerLog.logInfo(TAG, "script end " + what);
        report(handler, what, error);
        report(listener, what, error);
    }

    private void report(Handler target, int what, Bundle error)
    {
        if (target != null)
        {
            // arg1 carries the interpreter's id and obj the interpreter itself; error data is
            // attached only on what 2.
            Message msg = target.obtainMessage(what, id, 0, this);
            if (error != null)
                msg.setData(error);
            target.sendMessage(msg);
        }
    }

    private static Bundle errorBundle(String msg, int line)
    {
        Bundle b = new Bundle();
        b.putString("msg", msg);
        b.putInt("line", line);
        return b;
    }

    // script variables with local names, and plain values, go back to the local variables
    private void putBackLocals()
    {
        Object[] ids = scope.getIds();
        for (int i = 0; i < ids.length; i++)
        {
            if (!(ids[i] instanceof String))
                continue;
            String name = "%" + ids[i];
            Object value = scope.get((String) ids[i], scope);
            // Only strings, numbers and booleans under simple local names go back, turned into
            // text by Rhino's rules (a number 3 becomes "3"); objects and functions stay behind.
            if ((value instanceof CharSequence || value instanceof Number || value instanceof Boolean)
                    && VariableStore.isSimpleVarName(name) && VariableStore.isLocalName(name))
                Entity.putLocalValue(localVars, name, org.mozilla.javascript.Context.toString(value));
        }
    }

    public final void _stop()
    {
        // Only sets the flag: the script thread ends at its next instruction check, and a waiting
        // alert gives up within 200 ms.
        stopped = true;
    }

    public final Bundle _getLocalVars()
    {
        return localVars;
    }

    public static void sendMessageWithID(Handler handler, int what, int id)
    {
        handler.sendMessage(handler.obtainMessage(what, id, 0));
    }

    public static void flashErrorBundle(Context context, Bundle error)
    {
        int line = error.getInt("line");
        FileUtil.showToastText(context, (line > 0) ? "%s: %d" : "%s", error.getString("msg"), line);
    }

    /**
     * The %names a script refers to: those it writes as %name, and the globals it reads or sets
     * through global('NAME') and setGlobal('NAME', ...).
     */
    public static void scanCodeForVariables(String code, Set names, boolean countMatches, boolean includeLocals,
            boolean includeBuiltins)
    {
        StringBuilder text = new StringBuilder(code);
        // Each global('X') or setGlobal('X', ...) adds " %X" to a copy of the code, so the scanner
        // counts it like a written %X; setGlobal('Count', 1) adds %Count.
        Matcher m = GLOBAL_NAME_PATTERN.matcher(code);
        while (m.find())
            text.append(" %").append(m.group(1));
        VariableStore.scanNamesOrClear(text.toString(), countMatches, names, includeLocals, includeBuiltins);
    }

    public static void initWebSettings(WebView webView, boolean enableJavaScript)
    {
        webView.getSettings().setJavaScriptEnabled(enableJavaScript);
    }

    // a page script that wraps the tk functions the page calls, so it may call them by name
    public static String getWrappedBuiltinFunctions(String page)
    {
        String functions = getWrappedFunctions(page);
        return (functions.length() == 0) ? "" : "<script>" + functions + "</script>\n";
    }

    private static String getWrappedFunctions(String code)
    {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < DEFINITIONS.length; i++)
        {
            String name = DEFINITIONS[i].substring(0, DEFINITIONS[i].indexOf('('));
            if (!Pattern.compile("\\b" + name + "\\s*\\(").matcher(code).find())
                continue;
            String args = DEFINITIONS[i].substring(name.length());
            // For "flash(text)" this yields function flash(text){return tk.flash(text);}, so code
            // may call flash by name; only functions the code mentions are wrapped.
            out.append("function ").append(name).append(args)
                .append("{return tk.").append(name).append(args).append(";}");
        }
        return out.toString();
    }

    public static void loadDirect(WebView webView, String page)
    {
        webView.loadDataWithBaseURL(null, page, "text/html", "UTF-8", null);
    }

    @JavascriptInterface
    public final void alert(final String text)
    {
        // Without an activity there is nowhere to show the dialog, so the call logs and returns at
        // once.
        if (!(context instanceof Activity))
        {
            TaskerLog.logWarn(TAG, "alert: no activity");
            return;
        }
        final Activity activity = (Activity) context;
        final Object lock = new Object();
        final boolean[] closed = { false };

        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                new AlertDialog.Builder(activity).setMessage(text).setPositiveButton(android.R.string.ok, null)
                    .setOnDismissListener(new android.content.DialogInterface.OnDismissListener()
                    {
                        public void onDismiss(android.content.DialogInterface dialog)
                        {
                            synchronized (lock)
                            {
                                closed[0] = true;
                                lock.notifyAll();
                            }
                        }
                    }).show();
            }
        });

        synchronized (lock)
        {
            // Blocks the calling thread until the dialog is dismissed or the interpreter is
            // stopped; the 200 ms timed wait is what notices stopped, since _stop sends no notify.
            while (!closed[0] && !stopped)
            {
                try
                {
                    lock.wait(200);
                }
                catch (InterruptedException e)
                {
                    return;
                }
            }
        }
    }

    @JavascriptInterface
    public final void exit()
    {
        // only a pure script ends here; a page stays as it is
        if (scope == null)
            return;
        // With exitRequested set, run treats the StopSignal as a normal end: what stays 1 and the
        // locals are put back.
        exitRequested = true;
        throw new StopSignal();
    }

    @JavascriptInterface
    public final void flash(String text)
    {
        TaskAction action = new TaskAction(548);
        action.setStringArg(0, text);
        ExecuteService.runActions(context, new TaskAction[] { action }, priority, true);
    }

    @JavascriptInterface
    public final String global(String name)
    {
        return VariableStore.getVariable(context, "%" + name);
    }

    @JavascriptInterface
    public final String local(String name)
    {
        return localVars.getString("%" + name);
    }

    @JavascriptInterface
    public final void performTask(String name, int taskPriority)
    {
        // The task name goes in as argument 0 and taskPriority as argument 1, while the action
        // itself runs at this interpreter's priority.
        TaskAction action = new TaskAction(130);
        action.setStringArg(0, name);
        action.setIntArg(1, taskPriority);
        ExecuteService.runActions(context, new TaskAction[] { action }, priority, true);
    }

    @JavascriptInterface
    public final void setGlobal(String name, String value)
    {
        VariableStore.storeVariable(context, "%" + name, value, true, null, label);
    }

    @JavascriptInterface
    public final void setLocal(String name, String value)
    {
        // In a pure script the variable is also set in the scope, so later bare-name reads see it;
        // on a page only the Bundle changes.
        if (scope != null)
            ScriptableObject.putProperty(scope, name, value);
        Entity.putLocalValue(localVars, "%" + name, value);
    }

    // thrown from the instruction observer to end a script that was stopped or ran out of time
    static final class StopSignal extends Error
    {
    }

    /**
     * Rhino calls observeInstructionCount at the threshold set in run; it throws StopSignal when
     * that thread's interpreter is stopped or past its deadline, and a null lookup is left
     * running.
     */
    static final class Watcher extends ContextFactory
    {
        protected final void observeInstructionCount(org.mozilla.javascript.Context cx, int count)
        {
            JsInterpreter jsi = (JsInterpreter) cx.getThreadLocal(TAG);
            if (jsi != null && (jsi.stopped || System.currentTimeMillis() > jsi.deadline))
                throw new StopSignal();
        }
    }
}
