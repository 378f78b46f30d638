package torvenor;

/**
 * Where SrtpLogger writes its messages, one method per level; set with SrtpLogger.setSink.
 * Each message arrives already formatted with its level name, time and thread.
 */
public interface LogSink {
    /**
     * Implementations get finished text and need add no level or time.
     */
    void error(String msg);

    void warn(String msg);

    void info(String msg);

    void debug(String msg);

    void verbose(String msg);
}
