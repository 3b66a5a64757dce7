package net.ixletro.android.tasker;

import android.content.Context;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Runs shell commands through sh, or su for root: synchronously with a time limit, or for the
 * shell action in the background under the task's id, its result collected by getBundle.
 */
public final class Shell {
    private static final String TAG = "Shell";

    private static final Map<Integer, Process> running = new HashMap<Integer, Process>();
    private static final Map<Integer, Bundle> results = new HashMap<Integer, Bundle>();

    /** Runs the commands and gives the exit code, or -1 when they could not run or timed out. */
    public static int exec(boolean root, long timeoutMillis, String... cmds) {
        return exec(root, timeoutMillis, cmds, null, null);
    }

    public static int exec(boolean root, long timeoutMillis, String[] cmds, List out, List err) {
        return exec(-1, root, timeoutMillis, cmds, out, err);
    }

    private static int exec(int id, boolean root, long timeoutMillis, String[] cmds, List out, List err) {
        try {
            Process p = new ProcessBuilder(root ? "su" : "sh").start();
            if (id != -1) {
                synchronized (running) {
                    running.put(id, p);
                }
            }
            OutputStreamWriter in = new OutputStreamWriter(p.getOutputStream());
            for (String c : cmds)
                in.write(c + "\n");
            in.write("exit\n");
            in.close();
            Thread outReader = read(p.getInputStream(), out);
            Thread errReader = read(p.getErrorStream(), err);
            boolean done = true;
            if (timeoutMillis > 0)
                done = p.waitFor(timeoutMillis, TimeUnit.MILLISECONDS);
            else
                p.waitFor();
            if (!done) {
                TaskerLog.logWarn(TAG, "timeout: " + timeoutMillis + "ms");
                p.destroy();
                return -1;
            }
            outReader.join();
            errReader.join();
            return p.exitValue();
        } catch (Exception e) {
            TaskerLog.logWarn(TAG, "exec: " + e);
            return -1;
        } finally {
            if (id != -1) {
                synchronized (running) {
                    running.remove(id);
                }
            }
        }
    }

    // collects the stream's lines into lines, or drains it when lines is null
    private static Thread read(final InputStream stream, final List lines) {
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    BufferedReader r = new BufferedReader(new InputStreamReader(stream));
                    String line;
                    while ((line = r.readLine()) != null) {
                        if (lines != null)
                            lines.add(line);
                    }
                    r.close();
                } catch (Exception e) {
                }
            }
        };
        t.start();
        return t;
    }

    /**
     * Runs cmds in the background under id; when done, getBundle(id) holds the exit code (res) and
     * stderr lines (err) if wantResult, the stdout lines (out) if wantOutput.
     */
    public static void run(Context context, final int id, final boolean root, final int timeoutMillis, final boolean wantResult,
            final boolean wantOutput, final String[] cmds) {
        synchronized (results) {
            results.remove(id);
        }
        new Thread() {
            @Override
            public void run() {
                ArrayList<String> out = new ArrayList<String>();
                ArrayList<String> err = new ArrayList<String>();
                int code = exec(id, root, timeoutMillis, cmds, out, err);
                Bundle b = new Bundle();
                if (wantResult) {
                    b.putInt("res", code);
                    b.putStringArrayList("err", err);
                }
                if (wantOutput)
                    b.putStringArrayList("out", out);
                synchronized (results) {
                    results.put(id, b);
                }
            }
        }.start();
    }

    /** Whether the named command can be run in this shell, the root one when root is set. */
    public static boolean isAllowed(String command, boolean root) {
        return exec(root, 3000L, "command -v " + command) == 0;
    }

    public static boolean isFinished(int id) {
        synchronized (results) {
            return results.containsKey(id);
        }
    }

    /** The result of run under id, taken away, or null when there is none. */
    public static Bundle getBundle(int id) {
        synchronized (results) {
            return results.remove(id);
        }
    }

    public static void stop(int id) {
        synchronized (running) {
            Process p = running.get(id);
            if (p != null)
                p.destroy();
        }
    }

    public static void shutdown() {
        synchronized (running) {
            for (Process p : running.values())
                p.destroy();
            running.clear();
        }
    }
}
