/*
 * Static logging facade that filters messages against one process-wide numeric threshold and
 * forwards those that pass to a pluggable sink. Each public level method compares the current
 * threshold with its own level constant and calls log only when the threshold is at least that
 * high. log creates a default sink that prints to standard output if none has been set, builds a
 * prefix from the level name, wall-clock milliseconds and thread name, then calls the sink method
 * matching the level. setLevel and setSink change this shared static state directly.
 */
package torvenor;

/**
 * simple srtp lib logger
 */
public class SrtpLogger {
    public static final int LEVEL_ALL = 9;
    public static final int LEVEL_VERBOSE = 5;
    public static final int LEVEL_DEBUG = 4;
    public static final int LEVEL_INFO = 3;
    public static final int LEVEL_WARN = 2;
    public static final int LEVEL_ERROR = 1;
    public static int defaultLevel = 0;
    /**
     * Threshold compared with each message's level constant; the default lets only error messages
     * through, 0 silences every method, and LEVEL_ALL (9) lets every level through.
     */
    private static int level = LEVEL_ERROR;
    private static LogSink sink;
    /**
     * Indexed by the level constants, so ERROR (1) maps to "ERROR" and VERBOSE (5) to "VERB";
     * index 0 has no public method that uses it.
     */
    private static String[] LEVEL_NAMES = {"NONE", "ERROR", "WARN", "INFO", "DEBUG", "VERB"};

    /**
     * Every method prints the same "[srtp] "-prefixed line to stdout, so the level is visible only
     * through the name that log puts in the prefix.
     */
    private static LogSink createDefaultSink() {
        return new LogSink() {
            @Override
            public void error(String msg) {
                System.out.println("[srtp] " + msg);
            }

            @Override
            public void info(String msg) {
                System.out.println("[srtp] " + msg);
            }

            @Override
            public void debug(String msg) {
                System.out.println("[srtp] " + msg);
            }

            @Override
            public void warn(String msg) {
                System.out.println("[srtp] " + msg);
            }

            @Override
            public void verbose(String msg) {
                System.out.println("[srtp] " + msg);
            }
        };
    }


    private SrtpLogger() {
    }

    /**
     * Set logLevel
     *
     * @param newLevel level
     */
    public static void setLevel(int newLevel) {
        SrtpLogger.level = newLevel;
    }

    /**
     * Set logSink
     *
     * @param logSink sink
     */
    public static void setSink(LogSink logSink) {
        SrtpLogger.sink = logSink;
    }

    /**
     * Current log level
     *
     * @return level
     */
    public static int getLevel() {
        return level;
    }

    /**
     * Log error
     *
     * @param s msg
     */
    public static void error(String s) {
        // With the threshold at INFO (3), error, warn and info pass this kind of check while debug
        // and verbose are dropped.
        if (level >= LEVEL_ERROR) {
            log(LEVEL_ERROR, s);
        }
    }

    /**
     * Log warn
     *
     * @param s msg
     */
    public static void warn(String s) {
        if (level >= LEVEL_WARN) {
            log(LEVEL_WARN, s);
        }
    }

    /**
     * Log info
     *
     * @param s msg
     */
    public static void info(String s) {
        if (level >= LEVEL_INFO) {
            log(LEVEL_INFO, s);
        }
    }

    /**
     * Log debug
     *
     * @param s msg
     */
    public static void debug(String s) {
        if (level >= LEVEL_DEBUG) {
            log(LEVEL_DEBUG, s);
        }
    }

    /**
     * Log verbose
     *
     * @param s msg
     */
    public static void verbose(String s) {
        if (level >= LEVEL_VERBOSE) {
            log(LEVEL_VERBOSE, s);
        }
    }

    /**
     * print call stack for current line, show in stderr
     */
    public static void printCallStack() {
        // The exception is only created, never thrown; its printed trace lists the chain of
        // callers that reached this point.
        new Exception("Called From").printStackTrace();
    }

    private static void log(int lvl, String s) {
        // The default sink is created on first output, so a sink set through setSink before any
        // message is logged means the default is never built.
        if (sink == null) {
            sink = createDefaultSink();
        }
        // The range check keeps levels outside 1..5 from indexing past LEVEL_NAMES; such levels
        // get an empty name.
        String levelName = (lvl > 0 && lvl <= LEVEL_VERBOSE) ? LEVEL_NAMES[lvl] : "";

        // For a warning on thread "main" the sink receives "WARN: <millis> main-> srtp <message>".
        String prefix = levelName + ": " + System.currentTimeMillis() + " " + Thread.currentThread().getName() + "-> ";
        switch (lvl) {
            case LEVEL_VERBOSE:
                sink.verbose(prefix + "srtp " + s);
                break;
            case LEVEL_DEBUG:
                sink.debug(prefix + "srtp " + s);
                break;
            case LEVEL_INFO:
                sink.info(prefix + "srtp " + s);
                break;
            case LEVEL_WARN:
                sink.warn(prefix + "srtp " + s);
                break;
            case LEVEL_ERROR:
                sink.error(prefix + "srtp " + s);
                break;
            // A level that matches no constant sends nothing to the sink.
            default:
                break;
        }
    }
}
