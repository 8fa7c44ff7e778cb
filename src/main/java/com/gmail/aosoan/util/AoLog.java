/*
 * Static logger that prefixes each message with its caller's class, method, file and line and
 * passes it to a LogSink. init sets the sink, tag and package prefix, and works out which stack
 * frame is the caller; every log call before it is dropped. Each public method captures the stack
 * itself and hands it down, so the caller sits at the same depth as in initializeCallerSTEIndex.
 * Debug and higher lines are also kept in a 50-entry ring buffer that getHistory exposes.
 */
package com.gmail.aosoan.util;

import app.util.CharBuilder;
import app.util.RingBuffer;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AoLog {

    public static class LogBuffer {
        private final RingBuffer entries = new RingBuffer(50);

        /**
         * Builds a line of time, thread id, priority letter and message, and adds it to the ring
         * buffer.
         */
        synchronized void append(int priority, String s) {
            SimpleDateFormat fmt = timeFormat;
            Date date = new Date();
            String timeStr = fmt.format(date);

            long tId = Thread.currentThread().getId();
            String idStr = Long.toString(tId, 16);

            CharBuilder b = lineBuilder;
            b.clear();

            // Pads the hex thread id with zeros to 8 digits, or to 16 for ids of 2^32 and up. For
            // example, id 0x1a gives "000000001a", and dropping two leading chars leaves
            // "0000001a".
            if( tId>=(1L<<32) )b.append("0000000000000000");
            else b.append("00000000");

            b.append(idStr);
            String idStr8 = b.substringFrom(idStr.length());

            char priorityChar;
            switch (priority) {
                case LOG_VERBOSE:
                    priorityChar = 'V';
                    break;
                case LOG_DEBUG:
                    priorityChar = 'D';
                    break;
                case LOG_INFO:
                    priorityChar = 'I';
                    break;
                case LOG_WARNING:
                    priorityChar = 'W';
                    break;
                case LOG_ERROR:
                    priorityChar = 'E';
                    break;
                // Any priority outside 0 to 4 shows as a blank.
                default:
                    priorityChar = ' ';
                    break;
            }

            b.clear();
            b.append(timeStr);
            b.append(' ');
            b.append(idStr8);
            b.append(' ');
            b.append(priorityChar);
            b.append(' ');
            b.append(s);
            String line = b.toString();

            b.reset(256);

            entries.add(line);
        }

        public synchronized void dump(PrintWriter os)
        {
            RingBuffer b = this.entries;
            int byteLen = b.size2();

            for (int i = 0; i < byteLen; ++i)
                os.println((String) b.get(i));
        }

        /**
         * Uses a fixed US locale, so the stamp does not follow the device locale.
         */
        private static final SimpleDateFormat timeFormat = new SimpleDateFormat("yyMMdd'T'HH:mm:ss.SSS", Locale.US);
        private static final CharBuilder lineBuilder = new CharBuilder();
    }

    // log priorities.
    private static final int LOG_VERBOSE = 0;
    private static final int LOG_DEBUG = 1;
    private static final int LOG_INFO = 2;
    private static final int LOG_WARNING = 3;
    private static final int LOG_ERROR = 4;

    private static boolean enabled;

    private static String tag;
    private static String packageName;
    private static int callerIndex;

    public static void init(LogSink ls, String logTag, String rootPackageName) {
        // A second init is ignored, so the sink, tag and package stay as first given.
        if (enabled) {
            return;
        }

        sink = ls;
        tag = logTag;
        packageName = rootPackageName;

        initializeCallerSTEIndex();

        // Set last, so log calls see enabled only after the sink and callerIndex are in place.
        enabled = true;
    }

    public static void logDebug(String message) {
        log(Thread.currentThread().getStackTrace(), LOG_DEBUG, message);
    }

    public static void logDebugFormat(String format, Object... args) {
        logFormatted(Thread.currentThread().getStackTrace(), LOG_DEBUG, format, args);
    }

    public static void logVerbose(String message) {
        log(Thread.currentThread().getStackTrace(), LOG_VERBOSE, message);
    }

    public static void logInfo(String message) {
        log(Thread.currentThread().getStackTrace(), LOG_INFO, message);
    }

    public static void logInfoFormat(String format, Object... args) {
        logFormatted(Thread.currentThread().getStackTrace(), LOG_INFO, format, args);
    }

    public static void logWarning(String message) {
        log(Thread.currentThread().getStackTrace(), LOG_WARNING, message);
    }

    public static void logError(String message) {
        log(Thread.currentThread().getStackTrace(), LOG_ERROR, message);
    }

    // Short names; each takes the stack itself so the caller's frame stays at callerIndex.
    public static void d(String message) {
        log(Thread.currentThread().getStackTrace(), LOG_DEBUG, message);
    }

    public static void debug(String message) {
        log(Thread.currentThread().getStackTrace(), LOG_DEBUG, message);
    }

    public static void error(String message) {
        log(Thread.currentThread().getStackTrace(), LOG_ERROR, message);
    }

    static void log(StackTraceElement[] stack, int priority, String s) {
        if( !enabled )
            return;

        String msg = s;

        // If the stack is shorter than callerIndex, the message goes out without the caller
        // prefix.
        if (stack.length > callerIndex) {
            StackTraceElement ste = stack[callerIndex];
            msg = formatMessage(msg, ste);
        }

        // for list
        if( priority>=LOG_DEBUG ) {
            LogBuffer b = history;
            b.append(priority,msg);
        }

        sink.write(priority, tag, msg);
    }

    public static LogBuffer getHistory() {
        return history;
    }

    // Index of the caller's frame: the frame right after this method's own frame.
    private static void initializeCallerSTEIndex() {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();

        for (int i = 0; i < stack.length; ++i) {
            StackTraceElement ste = stack[i];
            if (ste.getMethodName().equals("initializeCallerSTEIndex")) {
                // Here the frames are initializeCallerSTEIndex and then init; in a public log
                // method they are that method and then its caller, so i + 1 lands on the code that
                // called it. If the name is never found, index 0 is used.
                callerIndex = i + 1;
                return;
            }
        }

        callerIndex = 0;
    }

    private static String formatMessage(String msg, StackTraceElement ste) {
        String cn = ste.getClassName();
        // Strips the root package: with "app" and class "app.ui.Main", the prefix reads
        // "[.ui.Main.onCreate(Main.java:42)] ".
        if (cn.startsWith(packageName))
            cn = cn.substring(packageName.length());

        CharBuilder b = builder;
        // Locks the shared static builder, since log can run on any thread.
        synchronized (b) {
            b.clear();

            b.append("[");
            b.append(cn);
            b.append(".");
            b.append(ste.getMethodName());
            b.append("(");
            b.append(ste.getFileName());
            b.append(":");
            b.appendInt(ste.getLineNumber());
            b.append(")");
            b.append("] ");
            b.append(msg);
            msg = b.toString();

            b.reset(256);
        }

        return msg;
    }

    private static void logFormatted(StackTraceElement[] stack, int priority, String format, Object... args) {
        // Formats with the default locale. The stack passed in still comes from the public method,
        // so the caller frame is unchanged.
        String s = String.format(format, args);
        log(stack, priority, s);
    }

    private static LogSink sink;

    private static final LogBuffer history = new LogBuffer();
    private static final CharBuilder builder = new CharBuilder();

    public interface LogSink {
        void write(int priority, String tag, String message);
    }
}
