package com.zalsatec.AVPro.Video;

import android.util.Log;

import java.text.MessageFormat;

public abstract class AVPLog {

    /**
     * Formats s as "<level symbol> Class.method - message". Frame 4 is taken to be the caller of
     * the public logging method, so calling BuildLogMessage through any other depth reports the
     * wrong class and method. level must be ERROR through VERBOSE; index 0 has no symbol.
     */
    public static String BuildLogMessage(String s, int level) {

        StackTraceElement[] elements = Thread.currentThread().getStackTrace();

        // Keeps only the simple class name, e.g. "a.b.Foo" gives "Foo".
        String[] splitted = elements[4].getClassName().split("\\.");
        String className = splitted[splitted.length - 1];
        String methodName = elements[4].getMethodName();

        String[] levels = new String[LogLevel.MAX];
        levels[LogLevel.ERROR] = "\u274C";
        levels[LogLevel.WARNING] = "\u26A0\uFE0F";
        levels[LogLevel.INFO] = "\uD83D\uDCAC\uFE0F";
        levels[LogLevel.DEBUG] = "\uD83D\uDC1E";
        levels[LogLevel.VERBOSE] = "\uD83D\uDDE3";

        return MessageFormat.format("{3} {0}.{1} - {2}", className, methodName, s, levels[level]);
    }

    /**
     * Verbose log message
     * @param message message to print
     * @param args message arguments
     */
    public static void Verbose(String message, Object... args)
    {
        if (LogLevel.level >= LogLevel.VERBOSE) {
            android.util.Log.v("AVProVideo", BuildLogMessage(MessageFormat.format(message, args), LogLevel.VERBOSE));
        }
    }

    /**
     * Debug log message
     * @param message message to print
     * @param args message arguments
     */
    public static void Debug(String message, Object... args)
    {
        if (LogLevel.level >= LogLevel.DEBUG) {
            android.util.Log.d("AVProVideo", BuildLogMessage(MessageFormat.format(message, args), LogLevel.DEBUG));
        }
    }

    /**
     * Informational log message
     * @param message message to print
     * @param args message arguments
     */
    public static void Info(String message, Object... args)
    {
        // The message is formatted only when the level passes, so args cost nothing otherwise.
        if (LogLevel.level >= LogLevel.INFO) {
            android.util.Log.i("AVProVideo", BuildLogMessage(MessageFormat.format(message, args), LogLevel.INFO));
        }
    }

    /**
     * Error log message
     * @param message message to print
     * @param args message arguments
     */
    public static void Error(String message, Object... args)
    {
        if (LogLevel.level >= LogLevel.ERROR) {
            android.util.Log.e("AVProVideo", BuildLogMessage(MessageFormat.format(message, args), LogLevel.ERROR));
        }
    }

}
