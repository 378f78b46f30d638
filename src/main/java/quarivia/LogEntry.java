package quarivia;

/**
 * One queued log line for LogWriter.
 */
public class LogEntry
{
	boolean detail = false;
	int level = 0;
	/**
	 * Empty rather than null, so a writer can use it without a check.
	 */
	String message = "";
}
