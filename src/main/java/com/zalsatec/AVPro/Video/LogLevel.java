package com.zalsatec.AVPro.Video;

/**
 * Levels rise with verbosity. MAX is one past VERBOSE and sizes the symbol table in AVPLog.
 */
final class LogLevel {
    public final static int ERROR = 1;
    public final static int WARNING = 2;
    public final static int INFO = 3;
    public final static int DEBUG = 4;
    public final static int VERBOSE = 5;
    public final static int MAX = 6;

    /**
     * Current log level, one of the levels defined above.
     * Messages above this level are skipped.
     */
    public static int level = INFO;
}
