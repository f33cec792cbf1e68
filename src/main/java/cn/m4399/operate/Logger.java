package cn.m4399.operate;

import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

/**
 * Logger is used to observe messages:
 * <ul>
 * <li>Using {@link #error}, {@link #errorObject} or {@link #wtf}
 * to print an error messages in real time.</li>
 * <li>Using {@link #debug} or {@link #debugObject} to print a debugging message.
 * The message will be only displayed when the log level is
 * {@code debug} or lower.</li>
 * </ul>
 */
public class Logger {
    private static String tag;
    private static int logLevel;
    private static boolean debugEnabled;
    private static final int MAX_LOG_LENGTH = 2 * 1024;

    private static String formatMessage(String content, Object... args) {
        // Varargs with no arguments arrive as an empty array, not null, so content still goes
        // through String.format; a literal percent sign must be written as %%.
        content = args != null
                ? String.format(Locale.US, content, args)
                : content;

        // Skip this method and the logging method to reach the caller
        int stackLevel = 2;
        StackTraceElement ste = null;
        String methodName = "<unknown>";
        Throwable throwable = new Throwable().fillInStackTrace();
        StackTraceElement[] frames = throwable.getStackTrace();
        if (stackLevel >= 0 && stackLevel < frames.length) {
            for (int i = stackLevel; i < frames.length; i++) {
                if (frames[i].getClass().equals(Logger.class)) {
                    continue;
                }
                ste = frames[i];
                String fullClassName = ste.getClassName();
                // Strips the package, then any outer class. For "a.b.Foo$Bar" this yields "Bar".
                // For an anonymous "a.b.Foo$1" the digits-only part says nothing, so "Foo$1" is
                // kept. With no '$', lastIndexOf gives -1 and the whole name is used.
                String className = fullClassName.substring(fullClassName.lastIndexOf('.') + 1);
                String innerClassName = className.substring(className.lastIndexOf('$') + 1);
                if (TextUtils.isDigitsOnly(innerClassName)) {
                    methodName = className + "." + ste.getMethodName();
                } else {
                    methodName = innerClassName + "." + ste.getMethodName();
                }
                break;
            }
        }

        // Output looks like "[12] Foo.bar: text", where 12 is the calling thread's id.
        return String.format(Locale.US,
                "[%d] %s: %s", Thread.currentThread().getId(), methodName, content);
    }

    /**
     * Shows a message of debug level, with a object content.
     *
     * @param message The content to display.
     */
    public static void debugObject(Object message) {
        // logLevel is 0 until setDebug runs, and 0 is below Log.DEBUG, so debug output passes
        // until then.
        if (Log.DEBUG >= logLevel) {
            Log.e(tag, formatMessage("%s", String.valueOf(message)));
        }
    }

    /**
     * Splits the message into chunks of MAX_LOG_LENGTH characters. A 5000-character message prints
     * as 2048, 2048 and 904 characters. One of exactly 2048 goes through the loop and prints once.
     */
    public static void printLong(String msg) {
        int strLength = msg.length();
        int start = 0;
        if (strLength < MAX_LOG_LENGTH) {
            Log.e(tag, msg);
        } else {
            while (start < strLength) {
                int end = start + MAX_LOG_LENGTH;
                if (strLength <= end) {
                    Log.e(tag, msg.substring(start));
                    break;
                }
                Log.e(tag, msg.substring(start, end));
                start = end;
            }
        }
    }

    /**
     * debugEnabled turns on when the upper-cased tag is loggable at VERBOSE, or when loggable
     * equals "debug" in any case. tagName must not be null.
     */
    static void init(String tagName, String loggable) {
        tag = tagName.toUpperCase();
        debugEnabled = Log.isLoggable(tag, Log.VERBOSE) || "debug".equalsIgnoreCase(loggable);
    }

    public static void logException(Throwable throwable,
                                    String message, Object... args) {
        Log.e(tag, formatMessage(message, args), throwable);
    }

    /**
     * enabled gives Log.DEBUG. Otherwise the level is Log.VERBOSE if debugEnabled, else Log.INFO,
     * which suppresses debug and debugObject.
     */
    static void setDebug(boolean enabled) {
        logLevel = enabled ? Log.DEBUG
                : debugEnabled ? Log.VERBOSE : Log.INFO;
    }

    public static boolean isDebug() {
        return debugEnabled;
    }

    /**
     * Print log with a series of formatted parameters, at level debug.
     *
     * @param format The content format of message.
     * @param args   Arguments of the message.
     */
    public static void debug(String format, Object... args) {
        if (Log.DEBUG >= logLevel) {
            Log.e(tag, formatMessage(format, args));
        }
    }

    public static void wtfWithException(Throwable throwable,
                                        String message, Object... args) {
        Log.wtf(tag, formatMessage(message, args), throwable);
    }

    /**
     * Print an error log, with a series of formatted parameters.
     *
     * @param format The content format of message.
     * @param args   Arguments of the message.
     */
    public static void error(String format, Object... args) {
        Log.e(tag, formatMessage(format, args));
    }

    public static void logError(String message, Object... args) {
        Log.e(tag, formatMessage(message, args));
    }

    /**
     * Print an WTF error message.
     *
     * @param format The content format of message.
     * @param args   Arguments of the message.
     */
    public static void wtf(String format, Object... args) {
        Log.wtf(tag, formatMessage(format, args));
    }

    /**
     * Print a message at verbose level, with a series of formatted
     * parameters.
     *
     * @param msg  The message to print.
     * @param args Arguments of the message.
     */
    public static void verbose(String msg, Object... args) {
        // Verbose output depends only on debugEnabled, not on logLevel.
        if (debugEnabled) {
            printLong(formatMessage(msg, args));
        }
    }

    /**
     * Shows a message of verbose level, with a object content.
     *
     * @param msg The message to print at level verbose.
     */
    public static void verboseObject(Object msg) {
        if (debugEnabled) {
            printLong(formatMessage("%s", String.valueOf(msg)));
        }
    }

    /**
     * Shows an error message, with a object content.
     *
     * @param msg The message to display.
     */
    public static void errorObject(Object msg) {
        Log.e(tag, formatMessage("%s", String.valueOf(msg)));
    }
}
