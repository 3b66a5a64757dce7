/*
 * Static logging hub with three sinks: logcat, a size-capped private file written by writeToDisk,
 * and a buffered file in the external log directory written by appendToFile. Both file sinks do
 * nothing until init has stored the application context and loaded preferences; loadPreferences
 * can be called again to change the sinks. Info lines go out only when verbose or file logging is
 * on, while warnings and errors always reach logcat. File writes are serialised on lock, and the
 * trace helpers walk a throwable's cause chain keeping at most six frames per throwable.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.io.File;

public final class TaskerLog {
    /**
     * Name of the private file in the app's files directory, set by init and null before it.
     */
    private static String logFileName = null;
    private static String tag = "";
    /**
     * Byte cap for the private file; 0 turns writeToDisk off.
     */
    private static int sizeLimit = 0;
    /**
     * Holds the application context, so the static field never keeps an activity.
     */
    private static Context context = null;
    private static final Object lock = new Object();
    private static boolean initialized = false;
    private static boolean verbose = false;
    private static boolean fileLogging = false;

    /**
     * Pending external-log text, where null means empty. appendToFile sets it back to null after
     * each write attempt.
     */
    private static StringBuilder buffer;

     private static String formatMessage(final String origin, final String prefix, final String message) {
        // Example: origin "Net", prefix "warning: " and message "x" give "<time>#Net: warning: x".
        return CalendarUtils.formatLogTime(CalendarUtils.now()) + "#" + origin + ": " + prefix + message;
    }

     /**
      * Each throwable contributes at most its top six frames, then its cause is appended
      * recursively after "Caused by:".
      */
     public static String stackTraceOf(final Throwable throwable) {
        final StringBuilder sb = new StringBuilder();
        final StackTraceElement[] traces = throwable.getStackTrace();

        for (int index = 0; index < traces.length && index < 6; index++) {
            sb.append(traces[index].toString()).append("\n");
        }

        final Throwable cause = throwable.getCause();

        if (cause != null) {
            sb.append("Caused by:\n").append(stackTraceOf(cause));
        }

        return sb.toString();
    }

    public static void logDeviceInfo(final int sdkInt) {
        TaskerLog.logInfo("Log", FileUtil.getVersionInfo(false) + " SDK: " + sdkInt + " REL: " + Build.VERSION.RELEASE + " PRD: " + Build.PRODUCT + " DEV: " + Build.DEVICE + " MOD: " + Build.MODEL);
    }

    /**
     * Only the first call has an effect; later calls keep the first context and preferences.
     */
    public static synchronized void init(final Context context) {
        if (!initialized) {
            TaskerLog.context = context.getApplicationContext();
            tag = AppInfo.getAppName(context);
            logFileName = "log.txt";
            loadPreferences(FileUtil.getPreferences(context));
            initialized = true;
        }
    }

    public static synchronized void loadPreferences(final SharedPreferences prefs) {
        // The private-file cap applies only when "lEnable" is set, with a default of 2048.
        // Otherwise it is 0, which disables that sink.
        if (prefs.getBoolean("lEnable", false)) {
            sizeLimit = prefs.getInt("lSize", 2048);
        } else {
            sizeLimit = 0;
        }

        verbose = prefs.getBoolean("leEnle", false);
        fileLogging = prefs.getBoolean("dsd", false);
    }

    public static void rotateFile(final File file, long maxLength) {
        // A file at or below maxLength is left alone. A larger one is renamed to name.1, and if
        // the rename fails it is deleted so the log starts over.
        if (file.exists() && file.length() > maxLength) {
            final File backup = new File(file.getParentFile(), file.getName() + ".1");

            if (!file.renameTo(backup)) {
                Log.w("Log", "failed to rotate log " + file + " -> " + backup + ", deleting instead");

                if (!file.delete()) {
                    Log.w("Log", "sugar, failed to delete it too");
                }
            }
        }
    }

    /**
     * Logs each "Caused by" line down the cause chain, then up to six frames of the innermost
     * cause only. Severity 0 logs as info, 1 as a warning written to disk, and any other value as
     * an error.
     */
    public static void logTrace(final String logKey, final int severity, Throwable throwable) {
        for (; ; ) {
            final Throwable cause = throwable.getCause();

            if (cause == null) {
                break;
            }

            switch (severity) {
                case 0:
                    logInfo("", "Caused by: " + cause.toString());
                    break;
                case 1:
                    logWarning("", "Caused by: " + cause.toString(), true);
                    break;
                default:
                    logError("", "Caused by: " + cause.toString());
            }
            throwable = cause;
        }
        StackTraceElement[] traces = throwable.getStackTrace();
        for (int index = 0; index < traces.length && index < 6; index++) {
            final String message = traces[index].toString();
            switch (severity) {
                case 0:
                    logInfo("", message);
                    break;
                case 1:
                    logWarning("", message, true);
                    break;
                default:
                    logError("", message);
            }
        }
    }

    public static void logIntent(final String logKey, final Intent intent) {
        if (intent == null) {
            logInfo(logKey, "null intent");
        } else {
            final Bundle extras = intent.getExtras();

            logBundleDepth(logKey, extras, 1);
        }
    }

    public static void logBundle(final String logKey, final Bundle bundle) {
        TaskerLog.logInfo("Log", logKey);
        logBundleDepth(logKey, bundle, 1);
    }

    /**
     * Indents one tab per depth and recurses into values whose class is exactly Bundle, so nested
     * bundles print one level deeper. A null bundle prints "no keys".
     */
    private static void logBundleDepth(final String logKey, final Bundle extras, final int depth) {
        final StringBuilder builder = new StringBuilder();

        for (int i = 0; i < depth; i++) {
            builder.append('\t');
        }

        final String whitespace = builder.toString();

        if (extras == null) {
            logInfo(logKey, whitespace + "no keys");
        } else {
            for (final String extraKey : extras.keySet()) {
                final Object value = extras.get(extraKey);

                if (value == null) {
                    logInfo("", whitespace + extraKey + ": null");
                } else if (value.getClass() == Bundle.class) {
                    logInfo("", whitespace + extraKey + " (Bundle)");

                    final Bundle nestedBundle = (Bundle) value;

                    logBundleDepth("", nestedBundle, depth + 1);
                } else {
                    logInfo("", whitespace + extraKey + " / " + value.toString() + " (" + value.getClass().getName() + ")");
                }
            }
        }
    }

    public static void logInfo(final String logKey, final String message) {
        // Info is dropped unless verbose or fileLogging is on. When verbose is on, it goes to
        // logcat at debug level.
        if (isLoggingEnabled()) {
            final String formattedMessage = formatMessage(logKey, "", message);

            if (verbose) {
                Log.d(tag, formattedMessage);
            }

            if (fileLogging) {
                appendToFile(logKey, formattedMessage, false);
            }
        }
    }

    public static void logException(final String logKey, final String message, final Exception exception) {
        logWarning(logKey, message + ": " + exception, true);
    }

    /**
     * The trace goes through logTrace at severity 0, so it is dropped too when logging is off.
     */
    public static void logThrowable(final String logKey, final String message, final Throwable throwable) {
        logInfo(logKey, message + ": " + throwable.toString());
        logTrace(logKey, 0, throwable);
    }

    /**
     * Logcat always gets the warning; the private file gets it only when writeToDisk is true.
     */
    public static void logWarning(final String logKey, final String message, final boolean writeToDisk) {
        final String formattedMessage = formatMessage(logKey, "warning: ", message);

        Log.w(tag, formattedMessage);

        if (writeToDisk) {
            writeToDisk(logKey, formattedMessage);
        }

        if (fileLogging) {
            appendToFile(logKey, formattedMessage, false);
        }
    }

    public static void logConditionalInfo(final String logKey, final boolean error, final String message) {
        if (error) {
            logWarning(logKey, message, true);
        } else {
            logInfo(logKey, message);
        }
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static String readLogFile() {
        synchronized (lock) {
            // Returns "" before init, or when the private file is missing or empty.
            if (initialized && logFileName != null) {
                final File file = new File(context.getFilesDir(), logFileName);

                if (file.exists() && file.length() > 0L) {
                    return FileUtil.readPrivateFile(context, logFileName);
                }
            }

            return "";
        }
    }

    /**
     * Errors always reach logcat and the private file, subject to sizeLimit.
     */
    public static void logError(final String logKey, final String message) {
        final String formattedMessage = formatMessage(logKey, "error: ", message);

        Log.e(tag, formattedMessage);

        writeToDisk(logKey, formattedMessage);

        if (fileLogging) {
            appendToFile(logKey, formattedMessage, false);
        }
    }

    public static void logErrorThrowable(final String logKey, final String message, final Throwable throwable) {
        // Uses getMessage rather than toString, so the exception class is left out of the first
        // line. The cause chain and frames follow at error level.
        logError(logKey, message + ": " + throwable.getMessage());
        logTrace(logKey, 2, throwable);
    }

    /**
     * With flush false, the line is appended and written out once the buffer passes 1024 chars.
     * With flush true, nothing is appended and any pending buffer is written.
     */
    private static void appendToFile(final String logKey, final String message, final boolean flush) {
        synchronized (lock) {
            if (initialized && context != null) {
                // A flush with no buffer has nothing to write.
                if (buffer == null) {
                    if (flush) {
                        return;
                    } else {
                        buffer = new StringBuilder(1152);
                    }
                }

                if (!flush) {
                    buffer
                            .append(CalendarUtils.formatTimestamp(CalendarUtils.now()))
                            .append(' ')
                            .append(logKey)
                            .append(": ")
                            .append(message)
                            .append('\n');
                }

                // The buffer is dropped after this block even when there is no storage root or the
                // directory can't be made, so those lines are lost.
                if (flush || buffer.length() > 1024) {
                    if (FileUtil.getStorageRoot() != null) {
                        File file = FileUtil.getLogDir();

                        if (!file.exists()) {
                            file.mkdirs();
                        }

                        if (file.exists()) {
                            file = new File(file, "log.txt");

                            // Rotates to log.txt.1 once the existing file exceeds 2,000,000 bytes
                            // plus the pending text's length, then appends the buffer.
                            rotateFile(file, 2_000_000L + buffer.length());
                            FileUtil.writeStringToFile(buffer.toString(), file, true);
                        }
                    }

                    buffer = null;
                }
            }
        }
    }

    public static void logConditionalError(final String logKey, final boolean error, final String message) {
        if (error) {
            logError(logKey, message);
        } else {
            logInfo(logKey, message);
        }
    }

    /**
     * Deletes only the private file; the external log.txt and its backup stay.
     */
    public static void clearLogFile() {
        synchronized (lock) {
            if (initialized && logFileName != null) {
                context.deleteFile(logFileName);
            }
        }
    }

    public static void logWarn(final String logKey, final String message) {
        logWarning(logKey, message, true);
    }

    public static void flushBuffer() {
        // Does nothing unless fileLogging is on, so lines buffered before it was turned off stay
        // pending.
        if (fileLogging) {
            appendToFile(null, null, true);
        }
    }

    /**
     * When appending would exceed sizeLimit, MODE_APPEND is left out and the file restarts. For
     * example, a 2048 cap, a 2000-byte file and a 60-char line give 2060 > 2048, so the file
     * restarts with that line.
     */
    private static void writeToDisk(final String origin, final String message) {
        synchronized (lock) {
            if (initialized && context != null && sizeLimit > 0) {
                final String formatted = origin + ": " + message + "\n";
                final File file = new File(context.getFilesDir(), logFileName);

                int mode = 0;

                if (file.exists() && (file.length() + formatted.length()) <= sizeLimit) {
                    mode |= Context.MODE_APPEND;
                }

                FileUtil.writePrivateFile(context, formatted, logFileName, mode);
            }
        }
    }

    public static boolean isVerbose() {
        return verbose;
    }

    public static boolean isLoggingEnabled() {
        // Gates info output only; warnings and errors ignore this check.
        return verbose || fileLogging;
    }

    public static String currentStackTrace() {
        // The new Throwable is created here, so its top frame is this method.
        return stackTraceOf(new Throwable());
    }

    // the short forms that callers use
    public static void debug(final String logKey, final String message) {
        logInfo(logKey, message);
    }

    public static void log(final String logKey, final String message) {
        logInfo(logKey, message);
    }

    /**
     * Routes to logThrowable, so this overload also logs the cause chain and frames.
     */
    public static void logInfo(final String logKey, final String message, final Throwable throwable) {
        logThrowable(logKey, message, throwable);
    }

    /**
     * true sends the message as a warning that is also written to the private file; false sends it
     * as plain info.
     */
    public static void logInfo(final String logKey, final boolean error, final String message) {
        logConditionalInfo(logKey, error, message);
    }

    public static void warn(final String logKey, final String message) {
        logWarn(logKey, message);
    }

    public static void error(final String logKey, final String message) {
        logError(logKey, message);
    }

    public static void logError(final String logKey, final String message, final Throwable throwable) {
        logErrorThrowable(logKey, message, throwable);
    }

    public static void logExtras(final String logKey, final Intent intent) {
        logIntent(logKey, intent);
    }
}
