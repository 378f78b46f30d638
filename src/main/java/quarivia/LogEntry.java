package quarivia;

import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.util.List;
import java.util.Locale;
import javax.net.ssl.SSLContext;
import javax.swing.event.ChangeEvent;

/**
 * One queued log line for LogWriter.
 */
public class LogEntry
{
	boolean detail = false;
	int level = 0;
	String message = "";
	LogEntry() {}
}
