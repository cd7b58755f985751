package com.veldevan.kernel;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.veldevan.shop.StringProvider;

/**
 * A static, level-filtered wrapper around android.util.Log. The level is INFO until initialize is
 * called.
 */
public class Logger
{
    /**
     * A logging level.
     */
    public enum Level
    {

        /**
         * None.
         */
        NONE    (0),
        /**
         * Errors only.
         */
        ERROR   (1),
        /**
         * Errors and warnings.
         */
        WARNING (2),
        /**
         * Errors, warnings, and info messages.
         */
        INFO    (3),
        /**
         * Errors, warnings, info messages, and debug messages.
         */
        DEBUG   (4),
        /**
         * Errors, warnings, info messages, debug messages, and verbose messages.
         */
        VERBOSE (5);

        /**
         * Orders the levels: a message is written when its value is at most the configured level's
         * value.
         */
        final int value;

        Level(int value)
        {
            this.value = value;
        }

    }

    public interface Interceptor
    {

    }


    private static       Level   mLevel      = Level.INFO;

    private static Thread.UncaughtExceptionHandler sBaseUncaughtExceptionHandler;
    /**
     * Logs the crash and then forwards it to the handler that was the default before this one was installed,
     * so the platform's own handling still happens.
     */
    private static Thread.UncaughtExceptionHandler sUnCaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(@NonNull Thread t, @NonNull Throwable thr) {
            Logger.e(Logger.class.getName(), "uncaughtException", thr);
            if (sBaseUncaughtExceptionHandler != null) {
                sBaseUncaughtExceptionHandler.uncaughtException(t, thr);
            }
        }
    };

    /**
     * The index in the stack trace of the client code that called Logger: we go down the stack
     * trace until we find Logger, and the entry after it is the client code.
     */
    private static final int CLIENT_CODE_STACK_INDEX;
    static {
        // Gets the stack trace
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();

        // Finds Logger's index in the trace.
        int stackIndex = 0;
        // This runs in Logger's static initializer, so the first Logger frame is <clinit>, and the
        // index is one past it. If no Logger frame is found, the index stays 0.
        for (int i = 0; i < trace.length; i++)
        {
            StackTraceElement e = trace[i];
            String s = e.getClassName();
            if (s.equals(Logger.class.getName()))
            {
                // The client code begins at the entry after Logger's.
                stackIndex = i;
                stackIndex++;
                break;
            }
        }

        CLIENT_CODE_STACK_INDEX = stackIndex;
    }

    /**
     * Gets the method name of the calling client code.
     */
    @NonNull
    public static String currentMethodName()
    {
        // This works because this method sits at the same stack depth as the static initializer
        // did, so the entry after it is the caller. Called from JsonUtil.parseJSONObject, it
        // returns "parseJSONObject".
        StackTraceElement[] traces = Thread.currentThread().getStackTrace();
        //noinspection ConstantConditions
        String name =traces.length > CLIENT_CODE_STACK_INDEX
                ? traces[CLIENT_CODE_STACK_INDEX].getMethodName()
                : traces.length > 0
                    ? traces[0].getMethodName() : "can't read method";

        return name;
    }

    /**
     * Logs with debug level.
     *
     * @param owner     the owner instance
     * @param message   the message; can be null
     */
    public static void d(
            @NonNull Object owner,
            @Nullable String message)
    {
        log(Level.DEBUG, tagFromObject(owner), message, null);
    }


    /**
     * Logs with debug level.
     *
     * @param tag     the log tag, which is the same for multiple instances of the same class
     * @param message  the message
     */
    public static void d(
            @NonNull String tag,
            @Nullable String message)
    {
        log(Level.DEBUG, tag, message, null);
    }


    /**
     * Logs with error level.
     *
     * @param owner     the instance writing the log
     * @param message   the message; can be null
     * @param throwable an optional fatal exception
     */
    public static void e(
            @NonNull Object owner,
            @Nullable String message,
            @Nullable Throwable throwable)
    {
        log(Level.ERROR, tagFromObject(owner), message, throwable);
    }


    /**
     * Logs with info level.
     *
     * @param owner     the owner instance
     * @param message   the message; can be null
     */
    public static void i(
            @NonNull Object owner,
            @Nullable String message)
    {
        log(Level.INFO, tagFromObject(owner), message, null);
    }


    /**
     * Logs with info level.
     *
     * @param tag     the log tag, which is the same for multiple instances of the same class
     * @param message  the message
     */
    public static void i (
            @NonNull String tag,
            @Nullable String message
    )
    {
        log(Level.INFO, tag, message, null);
    }


    /**
     * Sets the level and installs the crash handler, keeping whatever other default handler was present
     * at this moment as the one to forward to.
     */
    public static void initialize(Level level)
    {
        mLevel = level;

        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current != sUnCaughtExceptionHandler) {
            sBaseUncaughtExceptionHandler = current;
        }
        Thread.setDefaultUncaughtExceptionHandler(sUnCaughtExceptionHandler);
    }


    private static void log(
            @NonNull Level level,
            @Nullable String tag,
            @Nullable String message,
            @Nullable Throwable e
    )
    {
        // Every ERROR call throws and catches a DebugBreakException before the level check, giving
        // a debugger that stops on that exception a place to halt. The follow-up debug line
        // appears only when DEBUG is enabled.
        if (level == Level.ERROR) {
            try { throw new DebugBreakException(); } catch (DebugBreakException breakException) { d("Debugger", "debugBreak"); }
        }

        if (level.value <= mLevel.value) {
            // A null tag, from error and warning, is replaced by the first frame after Logger's
            // frames, e.g. "JsonUtil.java:parseJSONArray". afterUs skips the remaining Logger
            // frames.
            if (tag == null) {
                /*
                 * Get tag from most deeply-nest stack element
                 * outside of this one.  This give some info about
                 * what's going on when receiver isn't meaningful
                 * for any reason, such as being a static.
                 */

                tag = "com.veldevan.kernel.Logger";

                {
                    String fileName;
                    boolean afterUs = false;
                    StackTraceElement[] traces = Thread.currentThread().getStackTrace();

                    for (StackTraceElement trace : traces) {
                        fileName = trace.getClassName();

                        if (afterUs) {
                            if (!tag.equals(fileName)) {
                                tag = trace.getFileName() + ":" + trace.getMethodName();
                                break;
                            }
                        }
                        else if (tag.equals(fileName)) {
                            afterUs = true;
                        }
                    }
                }
            }

            // The thread name is appended, e.g. "KeyStoreDomain@main".
            tag = new StringBuilder().append(tag).append("@")
                    .append(Thread.currentThread().getName())
                    .toString();

            // Every message gets the "#APP# " prefix, and a null message is written as "(null)".
            message = new StringBuilder().append("#APP# ")
                    .append(message == null ? "(null)" : message)
                    .toString();

            switch (level) {
                case VERBOSE:
                    Log.v(tag, message, e);
                    break;
                case DEBUG:
                    Log.d(tag, message, e);
                    break;
                case INFO:
                    Log.i(tag, message, e);
                    break;
                case WARNING:
                    Log.w(tag, message, e);
                    break;
                case ERROR:
                    Log.e(tag, message, e);
                    break;
            }
        }
    }


    /**
     * Logs with verbose level.
     *
     * @param owner     the owner instance
     * @param message   the message; can be null
     */
    public static void v(
            @NonNull Object owner,
            @Nullable String message)
    {
        log(Level.VERBOSE, tagFromObject(owner), message, null);
    }


    /**
     * Logs with verbose level.
     *
     * @param tag     the log tag, which is the same for multiple instances of the same class
     * @param message  the message
     */
    public static void v(
            @NonNull String tag,
            @Nullable String message
    )
    {
        log(Level.VERBOSE, tag, message, null);
    }


    /**
     * Logs with warning level.
     *
     * @param owner     the owner instance
     * @param message   the message; can be null
     */
    public static void w(
            @NonNull Object owner,
            @Nullable String message)
    {
        log(Level.WARNING, tagFromObject(owner), message, null);
    }


    public static void warn(@NonNull String tag, @Nullable String message) {
        w(tag, message);
    }


    /**
     * Logs with warning level.
     *
     * @param tag     the log tag, which is the same for multiple instances of the same class
     * @param message  the message
     */
    public static void w (
            @NonNull String tag,
            @Nullable String message
    )
    {
        log(Level.WARNING, tag, message, null);
    }


    /**
     * Same as {@link Logger#w(String, String)}, but with an exception.
     *
     * @param tag       the log tag, which is the same for multiple instances of the same class
     * @param message   the message
     * @param e       the exception
     */
    public static void w (
            @NonNull String tag,
            @Nullable String message,
            @Nullable Throwable e
    )
    {
        log(Level.WARNING, tag, message, e);
    }



    /**
     * An {@linkplain Level#ERROR error} logger.
     *
     * @param tag     the log tag, which is the same for multiple instances of the same class
     * @param message  the message
     */
    public static void e(
            @NonNull String tag,
            @Nullable String message)
    {
        log(Level.ERROR, tag, message, null);
    }


    public static void error(@Nullable String message)
    {
        log(Level.ERROR, null, message, null);
    }


    public static void warning(@Nullable String message)
    {
        log(Level.WARNING, null, message, null);
    }


    /**
     * Same as {@link Logger#e(String, String)}, but with an exception.
     *
     * @param tag       the log tag, which is the same for multiple instances of the same class
     * @param message   the message
     * @param e       the exception
     */
    public static void e(
            @NonNull String tag,
            @Nullable String message,
            @Nullable Throwable e)
    {
        log(Level.ERROR, tag, message, e);
    }


    /**
     * Same as {@link Logger#e(String, String)}, but with the owner's class name as the tag.
     *
     * @param owner     the log local instance
     * @param message   the message
     */
    public static void e(
            @NonNull Object owner,
            @Nullable String message)
    {
        log(Level.ERROR, tagFromObject(owner), message, null);
    }


    /**
     * Generates something useful to see which method has just finished but where it started
     * isn't important.
     *
     * @param tag       the log tag, which is the same for multiple instances of the same class
     * @param message   the message; the elapsed time will be appended
     * @param startMs   the time when the method began
     * @param warnMs    the number of ms that is "too long"; 0 or less logs as verbose
     *
     * @return          true if the timed-call looks suspiciously long
     */
    public static boolean t(
            @NonNull String tag,
            @NonNull String message,
            long startMs,
            long warnMs)
    {
        boolean slow;
        // A call counts as slow only when the elapsed time is strictly greater than warnMs.
        long    t = System.currentTimeMillis() - startMs;

        // Unlike the StringProvider overload, this one writes through Log directly, whatever the
        // configured level.
        if (slow = t > warnMs) {
            message += ": t=" + t +" > " + warnMs + " ms";

            // With warnMs at 0 and 5 ms elapsed, this logs verbose "message: t=5 > 0 ms"; a
            // positive warnMs logs as a warning or error.
            if (warnMs > 0) {
                if (timeFailureIsError())
                {
                    Log.e(tag, message);
                }
                else {
                    Log.w(tag, message);
                }
            }
            else {
                Log.v(tag, message);
            }
        }

        return slow;
    }


    /**
     * Generates something useful to see which method has just finished but where it started
     * isn't important.
     *
     * @param tag       the log tag, which is the same for multiple instances of the same class
     * @param provider  something that can supply the message
     * @param startMs   the time when the method began
     * @param warnMs    the number of ms that is "too long"; 0 or less logs as verbose
     *
     * @return          true if the timed-call looks suspiciously long
     */
    public static boolean t(
            @NonNull String tag,
            @NonNull StringProvider provider,
            long startMs,
            long warnMs)
    {
        boolean slow;
        long    t = System.currentTimeMillis() - startMs;

        // The provider is consulted only when the message will be written, and its getUrl text is
        // used without the elapsed time.
        if (slow = t > warnMs) {
            if (warnMs > 0) {
                if (timeFailureIsError()) {
                    if (willLog(Level.ERROR)) {
                        Log.e(tag, provider.getUrl());
                    }
                }
                else if (willLog(Level.WARNING)) {
                    Log.w(tag, provider.getUrl());
                }
            }
            else if (willLog(Level.VERBOSE)) {
                    Log.v(tag, provider.getUrl());
            }
        }

        return slow;
    }


    /**
     * Utility for generating log tags based on instances.
     *
     * @param a an instance
     *
     * @return 'NULL' instead of zero-length tags
     */
    @NonNull
    private static String tagFromObject(@Nullable Object a) {
        return a == null ? "NULL" : a.getClass().getSimpleName();
    }


    private static boolean timeFailureIsError()
    {
        // Slow calls are logged as errors only in debug builds with strict timing; otherwise they
        // are warnings.
        return KernelSingletons.getEnvironment().isDebug() && KernelSingletons.getEnvironment().isStrictTiming();
    }


    /**
     * @return      the current time in milliseconds
     */
    public static long timeUnitsNow()
    {
        return System.currentTimeMillis();
    }


    /**
     * Callers can check this before building a costly message.
     */
    public static boolean willLog(@NonNull Level level)
    {
        return (level.value <= mLevel.value);
    }


    @NonNull
    public static String formatCallStack(@NonNull StackTraceElement[] callStack)
    {
        StringBuilder builder = new StringBuilder();

        for (StackTraceElement trace : callStack) {
            // One frame per line, with no trailing newline.
            if (builder.length() != 0) {
                builder.append("\n");
            }
            builder.append(trace);
        }

        return builder.toString();
    }
}
