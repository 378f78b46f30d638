package quarivia;

import java.io.BufferedReader;
import java.io.File;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Shared state of the phone: settings, logging, text helpers, notifications and the work that the
 * async tasks hand over.
 */
public class Engine
{
	static boolean addressChanged = false;
	static String certServer = "";
	static int chatMode = 0;
	static boolean clearLogOnCommand = false;
	static boolean exitFlag = false;
	static String fcmClientId = "";
	static String fcmGateway = "";
	static int forceTls = 0;
	static boolean fullStopRequested = false;
	static boolean ignoreStopFromApi = false;
	static Locale locale = Locale.ENGLISH;
	static boolean loggerErrorsMuted = false;
	static int logQueueFactor = 0;
	static boolean lowResources = false;
	static String packageName = "";
	static boolean pushDisabled = false;
	static int pushLicense = 0;
	static int pushStateSetting = 0;
	static int stopFlags = 0;
	static boolean stopRequested = false;
	static boolean udpCheckDisabled = false;
	static boolean udpReportDisabled = false;
	static int version = 100;
	String activeLookups = "";
	long addressChanges = 0L;
	String aHost = "";
	int aLookups = 0;
	String apiConnectAddress = "";
	int apiConnectPort = 19421;
	int apiListenPort = 19420;
	int apiLogLevel = 5;
	int apiState = 0;
	int apiTlsListenPort = 0;
	int apiUdpListenPort = 0;
	String appDir = "";
	boolean appStopping = false;
	String aResult = "";
	int aState = 0;
	int audioRoute = 0;
	long browserSessionTime = 0L;
	MainLogic callManager = null;
	int chatTimer = 0;
	int configuredVideoPort = 0;
	int connState = 0;
	String contactList = "";
	boolean contactRefresh = false;
	String contactSource = "";
	long creatorThreadId = 0L;
	String dataDir = "";
	int defaultPlayType = 0;
	int defaultVideoPort = 0;
	int dnsMode = 0;
	int errorCount = 0;
	String existingContacts = "";
	boolean exiting = false;
	long exitTime = 0L;
	Process ffmpegProcess = null;
	boolean ffmpegQuitSent = false;
	boolean ffmpegRunning = false;
	String ffmpegScreenCmd = "";
	BufferedReader ffmpegStderr = null;
	BufferedReader ffmpegStdout = null;
	String ffmpegVideoCmd = "";
	String ffplayCmd = "";
	boolean ffplayPlaying = false;
	String ffplayPreviewCmd = "";
	Process ffplayProcess = null;
	boolean ffplayQuitSent = false;
	BufferedReader ffplayStderr = null;
	BufferedReader ffplayStdout = null;
	String fileSeparator = File.separator;
	AsyncTask fileTask = null;
	String fmtpExtra = "";
	String fmtpLevel = "";
	String fmtpPixFmt = "";
	String fmtpProfile = "";
	String h264LevelOverride = "";
	String h264PixFmtOverride = "";
	String h264ProfileOverride = "";
	int initTime = 0;
	long lastAddressChange = 0L;
	long lastApiCommand = 0L;
	long lastBrowserSession = 0L;
	long lastCallActivity = 0L;
	int lastConnState = 0;
	long lastFlushTime = 0L;
	int lineCount = 4;
	String localAddress = "";
	int localAddressLookups = 0;
	StringBuilder logBuffer = null;
	int logBufferLevel = 5;
	Writer logFileWriter = null;
	boolean logFlushed = false;
	int logLevel = 5;
	int logMode = 0;
	boolean logToFile = false;
	MainLogic mainLogic = null;
	int maxLines = 0;
	String missingContacts = "";
	StringBuilder notificationCache = null;
	String pathPrefix = "";
	String pendingDnsHosts = ",";
	String pendingFiles = "";
	List pendingLogs = null;
	int popupRequest = 0;
	boolean pushConfigured = false;
	QuariviaCore quarivia = null;
	int reconnectAttempts = 0;
	int registerState = 0;
	String remotePeer = "";
	int resendNotifications = 1;
	String resolvedHosts = "";
	boolean restartApi = false;
	int restartReason = 0;
	boolean ringMuted = false;
	boolean screenPlaying = false;
	Process screenProcess = null;
	boolean screenQuitSent = false;
	BufferedReader screenStderr = null;
	BufferedReader screenStdout = null;
	String sdpFileName = "";
	boolean selfcamPlaying = false;
	Process selfcamProcess = null;
	boolean selfcamQuitSent = false;
	BufferedReader selfcamStderr = null;
	BufferedReader selfcamStdout = null;
	boolean sipStarted = false;
	boolean sipStarting = false;
	int sipState = 0;
	String srvHost = "";
	int srvLookups = 0;
	String srvResult = "";
	int srvState = 0;
	String stateTimestamp = "";
	boolean stopped = false;
	boolean stopping = false;
	int tcpNoDelay = 0;
	boolean terminating = false;
	String tlsProtocol = "TLSv1.2";
	String urgencyReason = "";
	String videoCodecIn = "";
	String videoCodecOut = "";
	String videoDevice = "";
	CallInfo videoEndpoint = null;
	int videoHeight = 0;
	int videoMediaType = 0;
	int videoMode = 0;
	int videoPort = 0;
	int videoProfile = 0;
	int videoRelayMode = 1;
	int videoRemotePort = 0;
	String videoSessionId = "";
	int videoStatus = 0;
	String videoTargetIp = "";
	int videoTestMode = 0;
	int videoWidth = 0;
	String webDomain = "";
	String workDir = "";

	// ---- settings ----
	/** Settings by lower-case name; values that name an Engine field are also kept in that field. */
	java.util.Map<String, String> settings = Collections.synchronizedMap(new LinkedHashMap<String, String>());
	/** Poll queue of notifications for API_Poll and API_PollSync. */
	LinkedList<String> notifications = new LinkedList<String>();
	LogWriter logWriter = null;
	String settingsFile = "settings.txt";

	/**
	 * Must run before settings or logging are used. writeLog synchronizes on logBuffer and appends
	 * to pendingLogs, and both are created here.
	 */
	public void attach(QuariviaCore phone)
	{
		try
		{
			quarivia = phone;
			// There is one MainLogic per phone: an existing mainthread is kept, and mainLogic and
			// callManager always name that same object.
			if (phone != null && phone.mainthread == null)
				phone.mainthread = new MainLogic(this);
			if (phone != null)
				mainLogic = callManager = phone.mainthread;
			if (pendingLogs == null)
				pendingLogs = Collections.synchronizedList(new ArrayList());
			if (logBuffer == null)
				logBuffer = new StringBuilder();
			// An empty workDir becomes the current directory. The settings file and the data
			// directory both hang off this path, which ends in a separator.
			workDir = toDirPath(workDir);
			dataDir = toDirPath(workDir + "data");
			// Passing workDir as the old directory means nothing is removed on this first load. A
			// workdir line in the file moves workDir and loads that directory's file through
			// setSetting.
			loadSettings(workDir);
			if (logWriter == null)
			{
				logWriter = new LogWriter(this);
				logWriter.setDaemon(true);
				// log() drops messages while logWriter is null, so anything logged before this
				// point is lost, such as a setSetting failure during the load.
				logWriter.start();
			}
		}
		catch (Throwable e)
		{
			logException(2, "attach", e);
		}
	}

	/**
	 * Reads the settings file of the work directory. After a change of work directory, the
	 * settings that the old one's file gave and that were not set again since are dropped first;
	 * settings set since stay as they are.
	 */
	void loadSettings(String oldDir)
	{
		// remove(key, value) drops an entry only while it still holds the old file's value, which
		// is how settings set since then survive.
		if (!oldDir.equals(workDir))
			for (String line : loadFile(oldDir + settingsFile).split("\n"))
			{
				// A line needs a name before its first '='. Everything after that '=' is the
				// value, so "a=b=c" sets a to "b=c". Lines without '=' and lines starting with it
				// are skipped.
				if (line.indexOf('=') > 0)
					settings.remove(textBefore(line, "=", false).trim().toLowerCase(Locale.ROOT), textAfter(line, "=", false).trim());
			}
		for (String line : loadFile(workDir + settingsFile).split("\n"))
		{
			// Settings already in the map win over the file, so values set before the load are not
			// overwritten.
			if (line.indexOf('=') > 0 && !settings.containsKey(textBefore(line, "=", false).trim().toLowerCase(Locale.ROOT)))
				setSetting(textBefore(line, "=", false).trim(), textAfter(line, "=", false).trim());
		}
	}

	/** Writes all settings to the settings file in the work directory. */
	public void saveSettings()
	{
		StringBuilder sb = new StringBuilder();
		// Iterating a synchronizedMap needs its lock held by hand; without it a concurrent
		// setSetting could throw ConcurrentModificationException.
		synchronized (settings)
		{
			for (java.util.Map.Entry<String, String> e : settings.entrySet())
				sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
		}
		saveFile(sb.toString(), workDir + settingsFile);
	}

	/** Drops all settings and the settings file. */
	public void deleteSettings()
	{
		settings.clear();
		deleteFile(workDir + settingsFile);
	}

	/**
	 * Stores a setting; a name matching an Engine field (any case) also sets that field.
	 */
	public boolean setSetting(String name, String value)
	{
		try
		{
			if (name == null || name.trim().length() < 1)
				return false;
			// Names are stored in lower case, so "LogLevel" and "loglevel" are one setting.
			name = name.trim().toLowerCase(Locale.ROOT);
			if (value == null)
				value = "";
			// Kept before the field is written, so a workdir change can be seen below.
			String oldDir = workDir;
			// The text is stored even when the field cannot take it.
			settings.put(name, value);
			Field f = settingField(name);
			if (f != null)
			{
				Class<?> t = f.getType();
				// A value that does not parse leaves the field as it is: parseInt("abc", current)
				// gives back the current value.
				if (t == int.class)
					f.setInt(this, parseInt(value, f.getInt(this)));
				else if (t == long.class)
					f.setLong(this, parseLong(value, f.getLong(this)));
				else if (t == boolean.class)
					f.setBoolean(this, parseBool(value, f.getBoolean(this)));
				else if (t == String.class)
					f.set(this, value);
			}
			if (name.equals("loglevel"))
				applyLogLevel();
			// workDir already holds the new raw value from the field write. It is normalised here,
			// and the old directory's file settings are swapped for the new one's.
			if (name.equals("workdir"))
			{
				workDir = toDirPath(workDir);
				dataDir = toDirPath(workDir + "data");
				if (!workDir.equals(oldDir))
					loadSettings(oldDir);
			}
			return true;
		}
		catch (Throwable e)
		{
			logException(3, "setSetting " + name, e);
			return false;
		}
	}

	Field settingField(String name)
	{
		// Static fields count too, so forcetls or certserver are settings like any other. Only
		// int, long, boolean and String fields qualify, and the name match ignores case.
		for (Field f : Engine.class.getDeclaredFields())
		{
			Class<?> t = f.getType();
			// Licence state is never a setting.
			if (f.getName().equalsIgnoreCase(name) && !name.contains("licen") && !name.contains("lcc") && (t == int.class || t == long.class || t == boolean.class || t == String.class))
				return f;
		}
		return null;
	}

	public String getSetting(String name, String def)
	{
		try
		{
			name = name.trim().toLowerCase(Locale.ROOT);
			Field f = settingField(name);
			// A field's value wins over the map and never falls back to def:
			// getSetting("loglevel", "x") gives "5" on a fresh Engine.
			if (f != null)
				return String.valueOf(f.get(this));
			String v = settings.get(name);
			return v == null ? def : v;
		}
		catch (Throwable e)
		{
			return def;
		}
	}

	public int getIntSetting(String name, int def)
	{
		// A missing or non-numeric setting gives def, since "" does not parse.
		return parseInt(getSetting(name, ""), def);
	}

	public void setIntSetting(String name, int value)
	{
		setSetting(name, intToStr(value));
	}

	public void applyLogLevel()
	{
		// apiLogLevel is only ever raised here, never lowered: logLevel 6 with apiLogLevel 5 gives
		// 6.
		if (apiLogLevel < logLevel)
			apiLogLevel = logLevel;
	}

	// ---- logging ----
	public void log(int level, String msg)
	{
		// Higher levels are more detailed and are dropped above logLevel. With the default 5, the
		// level 6 thread and task events never reach the queue.
		if (level > logLevel || logWriter == null)
			return;
		LogEntry e = new LogEntry();
		e.level = level;
		e.message = msg;
		logWriter.enqueue(e);
	}

	public void logMessage(int level, String msg)
	{
		log(level, msg);
	}

	public void logVerbose(String msg)
	{
		log(5, msg);
	}

	public void logException(int level, String where, Throwable e)
	{
		log(level, "ERROR," + where + ": " + e);
	}

	public void logLevelError(int level, String where, Throwable e)
	{
		logException(level, where, e);
	}

	public void reportError(int level, String where, Throwable e)
	{
		logException(level, where, e);
	}

	public void logError(String where, Throwable e)
	{
		logException(2, where, e);
	}

	public void reportEvent(String s)
	{
		log(3, "EVENT," + s);
	}

	public void reportProblem(String s)
	{
		log(2, "WARNING," + s);
	}

	/**
	 * Writes one line to the log buffer, the pending list for QuariviaFacade.getLogs() and the log
	 * file when logToFile is set.
	 */
	public void writeLog(int level, String msg, boolean detail)
	{
		// A null message is dropped rather than written as "null".
		if (msg == null || level > logLevel)
			return;
		String line = timestamp() + " " + level + " " + msg;
		synchronized (logBuffer)
		{
			// Past 200000 characters the buffer is emptied entirely, not trimmed, so a reader may
			// find only the newest lines.
			if (logBuffer.length() > 200000)
				logBuffer.setLength(0);
			logBuffer.append(line).append('\n');
		}
		// logBufferLevel 0 turns the pending list off. At most 5000 lines are kept, and the oldest
		// is dropped first.
		if (logBufferLevel > 0 && level <= logBufferLevel)
		{
			pendingLogs.add(line);
			if (pendingLogs.size() > 5000)
				pendingLogs.remove(0);
		}
		try
		{
			if (logToFile)
			{
				// The file is opened on the first line, in append mode, so lines from earlier runs
				// stay. Lines end in CRLF on every platform.
				if (logFileWriter == null)
				{
					new File(workDir).mkdirs();
					logFileWriter = new java.io.FileWriter(workDir + "log.txt", true);
				}
				logFileWriter.write(line + "\r\n");
				// Marks that written text may still sit in the writer's buffer.
				logFlushed = false;
			}
		}
		catch (Throwable e)
		{
			// When the file cannot be written, the line goes to stderr instead unless
			// loggerErrorsMuted is set.
			if (!loggerErrorsMuted)
				System.err.println(line);
		}
	}

	public static void printFatal(String s)
	{
		System.err.println(s);
	}

	public void registerThread(String name)
	{
		log(6, "EVENT,thread started: " + name);
	}

	public void registerTask(String name)
	{
		addRunningTask(name);
	}

	public void registerMediaTask(String name)
	{
		addRunningTask(name);
	}

	public void registerServiceTask(String name)
	{
		addRunningTask(name);
	}

	public void addRunningTask(String name)
	{
		log(6, "EVENT,task: " + name);
	}

	// ---- notifications ----
	/** Queues an event for API_Poll and pushes it to the connected API clients as a WPNOTIFICATION,event,NEOL line. */
	public void sendNotification(String s)
	{
		synchronized (notifications)
		{
			// The queue holds at most 1001 entries: past 1000, the oldest is dropped before the
			// new one goes in.
			if (notifications.size() > 1000)
				notifications.removeFirst();
			notifications.add(s);
			// Wakes pollNotifications callers waiting on an empty queue.
			notifications.notifyAll();
		}
		log(5, "EVENT,notification " + s);
		// The broadcast runs after the lock is released, so pollers are not held while it runs.
		if (quarivia != null && quarivia.wpapi != null)
			quarivia.wpapi.broadcastString("WPNOTIFICATION," + s + ",NEOL \r\n");
	}

	public void dispatchEvent(String s)
	{
		sendNotification(s);
	}

	/** All queued notifications, one a line; waits up to timeoutMs for one when the queue is empty. */
	public String pollNotifications(long timeoutMs)
	{
		synchronized (notifications)
		{
			try
			{
				// A timeoutMs of 0 or below returns at once with whatever is queued.
				long end = now() + timeoutMs;
				// wait(0) would wait with no limit, hence at least 1 ms. The loop also covers
				// wakeups that find the queue still empty.
				while (notifications.isEmpty() && now() < end)
					notifications.wait(Math.max(1, end - now()));
			}
			catch (InterruptedException e)
			{
			}
			// Also reached after a timeout or an interrupt. The whole queue is drained, each entry
			// ending in CRLF, giving "" when it is empty.
			StringBuilder sb = new StringBuilder();
			while (!notifications.isEmpty())
				sb.append(notifications.removeFirst()).append("\r\n");
			return sb.toString();
		}
	}

	public void queueCommand(int cmd)
	{
		if (mainLogic != null)
			mainLogic.sendCommand(cmd, null, -1, "", "");
	}

	// ---- text helpers ----
	public static String intToStr(int i)
	{
		return Integer.toString(i);
	}

	public static String intToString(int i)
	{
		return intToStr(i);
	}

	public static String longToStr(long l)
	{
		return Long.toString(l);
	}

	public static String lineStr(int line)
	{
		return intToStr(line);
	}

	public static String stateToString(int state)
	{
		return intToStr(state);
	}

	public static String boolToStr(boolean b)
	{
		return b ? "true" : "false";
	}

	public static String boolToString(boolean b)
	{
		return boolToStr(b);
	}

	public static int parseInt(String s, int def)
	{
		try
		{
			// Null input, and text out of int range, also yield def.
			return Integer.parseInt(s.trim());
		}
		catch (Throwable e)
		{
			return def;
		}
	}

	static long parseLong(String s, long def)
	{
		try
		{
			return Long.parseLong(s.trim());
		}
		catch (Throwable e)
		{
			return def;
		}
	}

	public static int stringToInt(String s)
	{
		return parseInt(s, 0);
	}

	public boolean parseBool(String s, boolean def)
	{
		if (s == null)
			return def;
		s = s.trim().toLowerCase(Locale.ROOT);
		// Anything else, "" included, keeps def: parseBool("maybe", true) is true.
		if (s.equals("true") || s.equals("1") || s.equals("yes") || s.equals("on"))
			return true;
		if (s.equals("false") || s.equals("0") || s.equals("no") || s.equals("off"))
			return false;
		return def;
	}

	public static byte[] strToBytes(String s)
	{
		return s.getBytes(StandardCharsets.UTF_8);
	}

	public static byte[] strToBytesCharset(String s, String charset)
	{
		try
		{
			// An unknown charset name falls back to UTF-8.
			return s.getBytes(charset);
		}
		catch (Throwable e)
		{
			return strToBytes(s);
		}
	}

	public static String bytesToStr(byte[] b, int offset, int len)
	{
		return new String(b, offset, len, StandardCharsets.UTF_8);
	}

	/** Text after the first token; when the token is missing, all of s if returnAll, else "". */
	public String textAfter(String s, String token, boolean returnAll)
	{
		int i = s.indexOf(token);
		if (i < 0)
			return returnAll ? s : "";
		return s.substring(i + token.length());
	}

	public String textAfterToken(String s, String token)
	{
		return textAfter(s, token, false);
	}

	/** Text before the first token; when the token is missing, all of s if returnAll, else "". */
	public String textBefore(String s, String token, boolean returnAll)
	{
		int i = s.indexOf(token);
		if (i < 0)
			return returnAll ? s : "";
		return s.substring(0, i);
	}

	/** Text between the first start token and the next end token (to the end when returnAll). */
	public String textBetween(String s, String start, String end, boolean returnAll)
	{
		int i = s.indexOf(start);
		if (i < 0)
			return returnAll ? s : "";
		String rest = s.substring(i + start.length());
		int j = rest.indexOf(end);
		if (j < 0)
			return returnAll ? rest : "";
		return rest.substring(0, j);
	}

	/** Text up to the token, or all of s when it is missing; maxLen below 0 means no limit. */
	public String textUntil(String s, String token, boolean returnEmpty, int maxLen)
	{
		int i = s.indexOf(token);
		String r = i < 0 ? (returnEmpty ? "" : s) : s.substring(0, i);
		// textUntil("abc;d", ";", false, 2) gives "ab". With no ";" and returnEmpty false it gives
		// all of s, cut to maxLen.
		return maxLen >= 0 && r.length() > maxLen ? r.substring(0, maxLen) : r;
	}

	public String substringAfter(String s, String token, boolean returnAll)
	{
		return textAfter(s, token, returnAll);
	}

	public String substringBefore(String s, String token, boolean returnAll)
	{
		return textBefore(s, token, returnAll);
	}

	public String substringBetween(String s, String start, String end, boolean returnAll)
	{
		return textBetween(s, start, end, returnAll);
	}

	/** Replaces every occurrence; ignoreCase matches the pattern in any case. */
	public String replaceText(String s, String what, String with, boolean ignoreCase)
	{
		// An empty pattern returns s unchanged; String.replace would insert with between every
		// character.
		if (s == null || what == null || what.length() < 1)
			return s;
		if (!ignoreCase)
			return s.replace(what, with);
		// Both the pattern and the replacement are quoted, so regex characters and any $ or \ in
		// with are taken literally.
		return Pattern.compile(Pattern.quote(what), Pattern.CASE_INSENSITIVE).matcher(s).replaceAll(java.util.regex.Matcher.quoteReplacement(with));
	}

	public String replaceAll(String s, String what, String with, boolean ignoreCase)
	{
		return replaceText(s, what, with, ignoreCase);
	}

	public String replace(String s, String what, String with)
	{
		return replaceText(s, what, with, false);
	}

	/** First token before the separator; all of s when it has none and returnAll is set. */
	public String firstToken(String s, String separator, boolean returnAll)
	{
		return textBefore(s, separator, returnAll);
	}

	/** s without its first token and separator; "" when it has none and removeAll is set. */
	public String removeFirstToken(String s, String separator, boolean removeAll)
	{
		// The flag is inverted for textAfter: removeFirstToken("a,b,c", ",", false) gives "b,c".
		// "abc" comes back whole unless removeAll is set.
		return textAfter(s, separator, !removeAll);
	}

	/** The text with & < > " ' written as XML entities. */
	public static String xmlText(String s)
	{
		// & goes first, so the & of the entities added after it is not escaped again.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	public String ensureNonEmpty(String s)
	{
		return s == null || s.length() < 1 ? "-" : s;
	}

	/** Splits a command line at spaces, keeping double-quoted parts together. */
	public String[] splitCommand(String cmd)
	{
		ArrayList<String> parts = new ArrayList<String>();
		// `a "b c" d` gives a, b c and d. Quotes are dropped, "" gives an empty part, and an
		// unclosed quote stays part of its word.
		java.util.regex.Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(cmd);
		while (m.find())
			parts.add(m.group(1) != null ? m.group(1) : m.group(2));
		return parts.toArray(new String[0]);
	}

	public int randomRange(int min, int max)
	{
		// Both ends are included: randomRange(1, 6) gives 1 to 6.
		return min + (int) (Math.random() * (max - min + 1));
	}

	// ---- time ----
	public static long currentTime()
	{
		return System.currentTimeMillis();
	}

	public static long currentTimeMs()
	{
		return currentTime();
	}

	public static long now()
	{
		return currentTime();
	}

	public static void sleep(long ms)
	{
		try
		{
			// An interrupt ends the sleep early and is swallowed.
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
		}
	}

	public static void sleepMs(int ms)
	{
		sleep(ms);
	}

	public static String timestamp()
	{
		// SimpleDateFormat keeps state while formatting, so each call makes its own, which lets
		// many threads log at once.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT).format(new Date());
	}

	public static String getTimestamp()
	{
		return timestamp();
	}

	// ---- platform, paths and files ----
	public static boolean isWindows()
	{
		return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
	}

	public static boolean isLinux()
	{
		return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("linux");
	}

	public boolean isMac()
	{
		return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");
	}

	public String getTitle()
	{
		return "Quarivia";
	}

	/** The path with a trailing separator. */
	public String toDirPath(String path)
	{
		if (path == null || path.length() < 1)
			path = System.getProperty("user.dir");
		// A trailing "/" counts on every platform. On Windows, "C:\data" becomes "C:\data\"; null
		// or "" becomes the current directory.
		return path.endsWith("/") || path.endsWith(fileSeparator) ? path : path + fileSeparator;
	}

	public boolean fileExists(String path)
	{
		return new File(path).exists();
	}

	public void deleteFile(String path)
	{
		try
		{
			Files.deleteIfExists(Paths.get(path));
		}
		catch (Throwable e)
		{
			logException(3, "deleteFile " + path, e);
		}
	}

	/** The file's text, or "" when it cannot be read. */
	public String loadFile(String path)
	{
		try
		{
			// Any failure, a missing file included, gives "", so a missing settings file means no
			// settings.
			return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
		}
		catch (Throwable e)
		{
			return "";
		}
	}

	public void saveFile(String content, String path)
	{
		writeTextFile(content, path, false);
	}

	public void writeTextFile(String content, String path, boolean append)
	{
		try
		{
			File f = new File(path);
			// Missing parent directories are made. Without append, the file is replaced.
			if (f.getParentFile() != null)
				f.getParentFile().mkdirs();
			if (append)
				Files.write(f.toPath(), strToBytes(content), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			else
				Files.write(f.toPath(), strToBytes(content));
		}
		catch (Throwable e)
		{
			logException(3, "writeTextFile " + path, e);
		}
	}

	public void writeBinaryFile(byte[] data, int len, String path)
	{
		try
		{
			File f = new File(path);
			if (f.getParentFile() != null)
				f.getParentFile().mkdirs();
			// Only the first len bytes are written; a len past the end of data pads with zero
			// bytes.
			Files.write(f.toPath(), Arrays.copyOf(data, len));
		}
		catch (Throwable e)
		{
			logException(3, "writeBinaryFile " + path, e);
		}
	}

	/** Keeps a note as a setting that survives a restart. */
	public void saveNote(String name, String text)
	{
		setSetting(name, text);
		// Each note rewrites the whole settings file.
		saveSettings();
	}

	// ---- command server support ----
	/** encrypted__ commands carry base64 of the command's UTF-8 text after the prefix. */
	public String encrypt(String s)
	{
		// Base64 only, with no key: decrypt(encrypt(s)) gives s back.
		return "encrypted__" + java.util.Base64.getEncoder().encodeToString(strToBytes(s));
	}

	public String decrypt(String s)
	{
		try
		{
			// Without the prefix, the whole string is decoded. The MIME decoder skips line breaks
			// inside the base64, and a value that does not decode gives "".
			return new String(java.util.Base64.getMimeDecoder().decode(textAfter(s, "encrypted__", true).trim()), StandardCharsets.UTF_8);
		}
		catch (Throwable e)
		{
			logException(3, "decrypt", e);
			return "";
		}
	}

	/** URL-decodes %xx sequences of a command parameter; a '+' stays a '+'. */
	public String decodeParam(String s)
	{
		try
		{
			// URLDecoder would turn '+' into a space, so '+' is escaped first. Text without '%' is
			// returned untouched, and malformed escapes return s as it was.
			return s.indexOf('%') < 0 ? s : java.net.URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
		}
		catch (Throwable e)
		{
			return s;
		}
	}

	/** A parameter value as the command means it: an encrypted__ value decrypted, else URL-decoded; def when empty. */
	public String resolveParam(String value, String def)
	{
		if (value == null || value.length() < 1)
			return def;
		return value.startsWith("encrypted__") ? decrypt(value) : decodeParam(value);
	}

	/**
	 * Gets the API's TLS key store (wpcert.dat in dataDir) from certServer: in the background at the
	 * start (reason 1) unless start() fetches it itself, right now after a failed TLS connection
	 * (reason 2). True when a key store can be used, i.e. a restart would load the new one.
	 */
	public boolean prepareTls(int reason)
	{
		if (certServer.length() < 1)
			return false;
		// Reason 2 downloads in this thread, replacing any key store. Reason 1 only starts a task
		// when none is there and forceTls is off (urgency below 2).
		if (reason > 1)
			downloadTlsCert(true);
		else if (!fileExists(dataDir + "wpcert.dat") && getUrgency(0) < 2)
			new AsyncTask(this, AsyncTask.TASK_TLS_CERT_DOWNLOAD);
		// After a background start this is usually still false, since the task has not written the
		// file yet.
		return fileExists(dataDir + "wpcert.dat");
	}

	/** Outgoing HTTPS (the key store download) uses the API's TLS protocol unless set otherwise. */
	public void initSecurity()
	{
		// An https.protocols value already set is kept.
		if (System.getProperty("https.protocols") == null && tlsProtocol.length() > 0)
			System.setProperty("https.protocols", tlsProtocol);
	}

	/**
	 * How soon the API's TLS key store is needed from certServer: 2 now (forceTls without a key
	 * store in dataDir), 1 later (no key store), 0 not (one is there or no certServer is set).
	 */
	public int getUrgency(int what)
	{
		if (certServer.length() < 1 || fileExists(dataDir + "wpcert.dat"))
		{
			urgencyReason = certServer.length() < 1 ? "no certserver" : "key store in data dir";
			return 0;
		}
		urgencyReason = forceTls > 0 ? "forcetls without key store" : "no key store";
		return forceTls > 0 ? 2 : 1;
	}

	public int getReceiveBufferSize()
	{
		int v = getIntSetting("receivebuffersize", 0);
		// A zero, negative or unparsable setting gives 65536.
		return v > 0 ? v : 65536;
	}

	public int getSendBufferSize()
	{
		int v = getIntSetting("sendbuffersize", 0);
		return v > 0 ? v : 65536;
	}

	/**
	 * The address the command server binds: the localaddress setting when it is an IP address,
	 * else 127.0.0.1. Only a setting counts, not an address found by the SIP side's lookup.
	 */
	public String getLocalAddress()
	{
		String a = settings.get("localaddress");
		return a != null && isValidAddress(a) ? a.trim() : "127.0.0.1";
	}

	/** The host of host[:port] or [ipv6][:port]; defPort is the port a caller would use, not part of the host. */
	public String getHost(String address, int defPort)
	{
		String a = normalizeAddress(address);
		if (a.startsWith("["))
			return textBetween(a, "[", "]", true);
		return a.indexOf(':') == a.lastIndexOf(':') ? textBefore(a, ":", true) : a;
	}

	/** The port of host:port or [ipv6]:port, else def. */
	public int getPort(String address, int def)
	{
		String a = normalizeAddress(address);
		// A bare IPv6 address has no port, so def. "[::1]" with nothing after "]", and any port
		// outside 1 to 65535, give def too.
		if (a.startsWith("["))
			a = textAfter(a, "]", false);
		else if (a.indexOf(':') != a.lastIndexOf(':'))
			return def;
		int p = parseInt(textAfter(a, ":", false), 0);
		return p > 0 && p < 65536 ? p : def;
	}

	/** host[:port] without a scheme (tcp://, ws://, ...) and without a path. */
	public String normalizeAddress(String address)
	{
		String a = address == null ? "" : address.trim();
		a = textAfter(a, "://", true);
		return textBefore(a, "/", true).trim();
	}

	/** True for an IPv4 or IPv6 address literal (no name lookup). */
	public boolean isValidAddress(String address)
	{
		try
		{
			String a = textBetween(address.trim(), "[", "]", true);
			if (a.matches("(\\d{1,3}\\.){3}\\d{1,3}"))
			{
				for (String n : a.split("\\."))
					if (Integer.parseInt(n) > 255)
						return false;
				return true;
			}
			// The character check lets only literals reach getByName, so no name lookup happens. A
			// zone such as %eth0 is allowed.
			return a.indexOf(':') >= 0 && a.matches("[0-9A-Fa-f:.]+(%\\w+)?") && InetAddress.getByName(a) != null;
		}
		catch (Throwable e)
		{
			return false;
		}
	}

	public String formatAddress(String host, int port)
	{
		// IPv6 hosts are bracketed so the port stays separable: "::1" and 5060 give "[::1]:5060".
		return (host.indexOf(':') >= 0 ? "[" + host + "]" : host) + ":" + intToStr(port);
	}

	public String addressToStr(InetAddress address)
	{
		// The IPv6 zone after "%" is cut off.
		return address == null ? "" : textBefore(address.getHostAddress(), "%", true);
	}

	/** A client drove the phone through the command server. */
	public void onApiCommand()
	{
		// Only raises the state; a higher apiState stays.
		if (apiState < 2)
			apiState = 2;
	}
	// ---- end command server support ----

	// ---- SIP, DNS and call state ----
	/** Resolved names: host to address (A) or target:port (SRV, key "_srv." + host). */
	java.util.Map<String, String> dnsCache = Collections.synchronizedMap(new java.util.HashMap<String, String>());
	boolean idle = false;

	/**
	 * Records of one type through JNDI DNS, asking the resolver of the dnsserver setting
	 * (host[:port]), else the system's; each record's text, or an empty list.
	 */
	List<String> dnsQuery(String name, String type)
	{
		ArrayList<String> r = new ArrayList<String>();
		try
		{
			java.util.Hashtable<String, String> env = new java.util.Hashtable<String, String>();
			env.put(javax.naming.Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory");
			if (getSetting("dnsserver", "").length() > 0)
				env.put(javax.naming.Context.PROVIDER_URL, "dns://" + getSetting("dnsserver", ""));
			// Timeout in milliseconds for the first try, followed by 2 retries.
			env.put("com.sun.jndi.dns.timeout.initial", "" + getIntSetting("dnstimeout", 1000));
			env.put("com.sun.jndi.dns.timeout.retries", "2");
			javax.naming.directory.DirContext ctx = new javax.naming.directory.InitialDirContext(env);
			javax.naming.directory.Attribute a = ctx.getAttributes(name, new String[] { type }).get(type);
			for (int i = 0; a != null && i < a.size(); i++)
				r.add(String.valueOf(a.get(i)));
			ctx.close();
		}
		catch (Throwable e)
		{
			// Any failure, no such name included, gives an empty list after a level 4 warning.
			log(4, "WARNING,dns " + type + " " + name + ": " + e);
		}
		return r;
	}

	/** SIP SRV lookup (_sip._udp.host unless the name is a service name): the best target:port, or "". */
	public String dnsLookupSrv(String host, boolean forced, int flags)
	{
		// Service names starting with "_" are used as given. Otherwise the transport setting picks
		// the service, as in _sip._udp.host or _sip._tcp.host.
		String name = host.startsWith("_") ? host : "_sip._" + getSetting("transport", "udp").toLowerCase(Locale.ROOT) + "." + host;
		// Only found targets are cached, so a failed lookup is tried again next time.
		if (!forced && dnsCache.containsKey("_srv." + name))
			return dnsCache.get("_srv." + name);
		String best = "";
		int prio = Integer.MAX_VALUE;
		for (String rec : dnsQuery(name, "SRV"))
		{
			// An SRV record's text is "priority weight port target.". The lowest priority wins,
			// the first one on ties, and the weight is not used.
			String[] f = rec.trim().split("\\s+");
			if (f.length == 4 && parseInt(f[0], 65535) < prio)
			{
				prio = parseInt(f[0], 65535);
				// "10 60 5060 sip.host." gives "sip.host:5060". A priority that does not parse
				// counts as 65535.
				best = f[3].replaceAll("\\.$", "") + ":" + f[2];
			}
		}
		if (best.length() > 0)
			dnsCache.put("_srv." + name, best);
		return best;
	}

	static boolean isIpLiteral(String s)
	{
		// Anything with a colon counts, so "host:5060" is returned as it is.
		return s.matches("[0-9.]+") || s.contains(":");
	}

	/** A lookup of the host's first A record through JNDI DNS (an address stays as it is). */
	public String resolveHost(String host, boolean forced, int flags)
	{
		if (isIpLiteral(host))
			return host;
		if (!forced && dnsCache.containsKey(host))
			return dnsCache.get(host);
		List<String> r = dnsQuery(host, "A");
		// Only a found address is cached, and A records after the first are ignored.
		if (r.size() > 0)
			dnsCache.put(host, r.get(0));
		return r.size() > 0 ? r.get(0) : "";
	}

	/** The same through the system resolver. */
	public String resolveHostSecondary(String host, boolean forced, int flags)
	{
		try
		{
			// Ignores forced, always asks the system resolver, and overwrites the cache entry.
			String a = InetAddress.getByName(host).getHostAddress();
			dnsCache.put(host, a);
			return a;
		}
		catch (Throwable e)
		{
			return "";
		}
	}

	/** A general lookup: option is the record type (lookupOption); A and SRV results are cached. */
	public String resolveAddress(String host, int flags, Object option, boolean forced)
	{
		String type = String.valueOf(option);
		if (type.equals("SRV"))
			return dnsLookupSrv(host, forced, flags);
		// With dnsMode 0, the A lookup always passes forced, so it skips the cached entry but
		// still refreshes it.
		if (type.equals("A"))
			return dnsMode != 0 ? resolveHostSecondary(host, forced, flags) : resolveHost(host, true, flags);
		// Other record types are joined with ";" and never cached; "" when there are none.
		return String.join(";", dnsQuery(host, type));
	}

	/** The record type named by a lookup parameter ("srv", "txt", ...); A when none. */
	public Object lookupOption(String s)
	{
		// Case does not matter; any other type, or null, means A.
		return s == null || !s.trim().matches("(?i)A|AAAA|SRV|TXT|NAPTR|MX|CNAME") ? "A" : s.trim().toUpperCase(Locale.ROOT);
	}

	/** The cached address of a host; when missing and lookup is set, resolved now (with dnsserver set: by the A lookup task). */
	public String cachedAddress(String host, boolean lookup)
	{
		if (isIpLiteral(host))
			return host;
		String a = dnsCache.get(host);
		if (a == null && lookup && getSetting("dnsserver", "").length() > 0)
		{
			AsyncTask t = new AsyncTask(this, AsyncTask.TASK_DNS_LOOKUP_A, host, "");
			t.waitDefault();
			// This thread waits for the task, whose "-" answer means nothing was found.
			a = t.answer.equals("-") ? "" : t.answer;
		}
		else if (a == null && lookup)
			a = resolveHostSecondary(host, false, 0);
		return a == null ? "" : a;
	}

	/** True for the host the SIP server is reached at (the SRV target when the address has one). */
	public boolean isServerHost(String host)
	{
		// Compares only the part before the first ':' of the server's host:port, ignoring case. An
		// empty host never matches.
		return host.length() > 0 && mainLogic != null && mainLogic.serverHostPort(null).split(":")[0].equalsIgnoreCase(host);
	}

	public void updateServerAddress(String host, String address, boolean restart)
	{
		dnsCache.put(host, address);
		log(3, "EVENT,server address of " + host + " is now " + address + (restart ? " (restart)" : ""));
	}

	/** The local address changed: ask for it again. */
	public void onAddressChanged()
	{
		localAddress = queryLocalAddress();
		sendNotification("STATUS,-1,Address changed");
	}

	/**
	 * The local address toward the host of the localiphost setting (the SIP server when unset):
	 * a UDP socket is connected, no packet leaves.
	 */
	public String queryLocalAddress()
	{
		// The serveraddress setting loses a sip: or sips: prefix and a trailing port first:
		// "sips:pbx.local:5061" gives "pbx.local".
		String host = getSetting("localiphost", getSetting("serveraddress", "127.0.0.1").replaceFirst("^sips?:", "").replaceFirst(":\\d+$", ""));
		// A host that does not resolve is passed on by name.
		return MainLogic.localAddressFor(cachedAddress(host, true).length() > 0 ? cachedAddress(host, true) : host);
	}

	public void commonInit2()
	{
		localAddress = queryLocalAddress();
	}

	public boolean canUseGateway()
	{
		return fcmGateway.length() > 0;
	}

	/** 0 stopped, 1 started, 2 registered. */
	public int getOnlineState()
	{
		// API_IsRegistered is asked only once sipStarted is set.
		return !sipStarted ? 0 : quarivia != null && quarivia.API_IsRegistered() ? 2 : 1;
	}

	public boolean hasActiveCall()
	{
		return mainLogic != null && mainLogic.getConnectedCallCount() > 0;
	}

	public boolean hasIncomingCall()
	{
		return mainLogic != null && mainLogic.getIncomingCall() != null;
	}

	public boolean isIdle()
	{
		return idle && !isInCall();
	}

	public boolean isInCall()
	{
		return mainLogic != null && mainLogic.hasCallInProgress();
	}

	public boolean setIdle(boolean idle, int level, boolean notify)
	{
		this.idle = idle;
		// Level 6 and above log at 5, any lower level at 3.
		if (notify)
			log(level > 5 ? 5 : 3, "EVENT,idle " + idle);
		return true;
	}
	// ---- end sip ----

	// ---- audio devices ----
	/** Mixer names of the device slots (0 microphone, 1 speaker, 2 ringer and speaker mode); "" the default. */
	String audioDeviceIn = "";
	String audioDeviceOut = "";
	String audioDeviceRing = "";
	/** Volumes 0..100 of the slots; 50 leaves the samples as they are, 100 doubles them. */
	int volumeIn = 50;
	int volumeOut = 50;
	int volumeRing = 50;
	/** Record every call that starts: 1 the sent audio, 2 the received, 3 both; 0 off. */
	int recordCalls = 0;
	String recordDir = "";
	String lastRecFile = "";
	String recUploadUrl = "";
	String ringTone = "";
	String ringbackTone = "";
	/** SIP URI of the recording server (SIPREC) that recorded calls are sent to. */
	String siprecServer = "";

	/** The mixer named (any case) with lines of the kind, or null for the default. */
	javax.sound.sampled.Mixer.Info findMixer(String name, boolean capture)
	{
		if (name == null || name.length() < 1)
			return null;
		for (javax.sound.sampled.Mixer.Info mi : javax.sound.sampled.AudioSystem.getMixerInfo())
		{
			// A mixer with the right name but no line of that kind for AudioPlayer.FORMAT is not
			// returned, so the default is used.
			if (mi.getName().equalsIgnoreCase(name) && hasLines(mi, capture))
				return mi;
		}
		return null;
	}

	boolean hasLines(javax.sound.sampled.Mixer.Info mi, boolean capture)
	{
		Class<?> c = capture ? javax.sound.sampled.TargetDataLine.class : javax.sound.sampled.SourceDataLine.class;
		return javax.sound.sampled.AudioSystem.getMixer(mi).isLineSupported(new javax.sound.sampled.DataLine.Info(c, AudioPlayer.FORMAT));
	}

	/** Names of the mixers for the slot (0 capture, 1 and 2 playback, else all), comma separated. */
	public String mixerNames(int slot)
	{
		String s = "";
		for (javax.sound.sampled.Mixer.Info mi : javax.sound.sampled.AudioSystem.getMixerInfo())
		{
			// Slot 0 lists capture mixers, slots 1 and 2 playback ones, and any other slot mixers
			// with either.
			if (slot == 0 ? hasLines(mi, true) : slot == 1 || slot == 2 ? hasLines(mi, false) : hasLines(mi, true) || hasLines(mi, false))
				s += (s.length() > 0 ? "," : "") + mi.getName();
		}
		return s;
	}

	public String recordDirPath()
	{
		// Without recordDir, recordings go to rec under the work directory.
		return toDirPath(recordDir.length() > 0 ? recordDir : workDir + "rec");
	}

	/** 1 when a microphone is there, plus 2 when a speaker is. */
	public int getAudioConfig()
	{
		// 3 means both a microphone and a speaker.
		return (mixerNames(0).length() > 0 ? 1 : 0) + (mixerNames(1).length() > 0 ? 2 : 0);
	}

	/** Logs every mixer and its lines; returns how many there are. */
	public int getMixerInfo()
	{
		javax.sound.sampled.Mixer.Info[] all = javax.sound.sampled.AudioSystem.getMixerInfo();
		for (javax.sound.sampled.Mixer.Info mi : all)
			log(5, "EVENT,mixer " + mi.getName() + " (" + mi.getVendor() + ", " + mi.getDescription() + ", " + mi.getVersion() + ") capture " + boolToStr(hasLines(mi, true)) + " playback " + boolToStr(hasLines(mi, false)));
		return all.length;
	}

	/** Drops configured devices that are gone (back to the default); returns the mixers with their kinds, one a line. */
	public String refreshMixers()
	{
		for (int i = 0; i < 3; i++)
		{
			String d = getSetting(QuariviaCore.AUDIO_SLOTS[i], "");
			// Slot 0 is looked up as capture, 1 and 2 as playback. A name no longer found is reset
			// to "" in its setting and, through setSetting, in a field of that name.
			if (d.length() > 0 && findMixer(d, i == 0) == null)
			{
				log(3, "WARNING,audio device gone: " + d);
				setSetting(QuariviaCore.AUDIO_SLOTS[i], "");
			}
		}
		String s = "";
		for (javax.sound.sampled.Mixer.Info mi : javax.sound.sampled.AudioSystem.getMixerInfo())
			s += mi.getName() + (hasLines(mi, true) ? ",capture" : "") + (hasLines(mi, false) ? ",playback" : "") + "\n";
		return s;
	}
	// ---- end audio devices ----

	// ---- files, HTTP, licence, push ----
	/** Why the phone is unlicensed: the licence server's refusal, or why it could not be asked. */
	String lccError = "";
	boolean lccChecked = false;

	/**
	 * Sends data by POST (GET when data is null) and returns the answer; status[0] gets the HTTP
	 * status, 0 when the server cannot be reached (the answer is then the error).
	 */
	byte[] httpExchange(String url, byte[] data, int[] status)
	{
		status[0] = 0;
		try
		{
			java.net.HttpURLConnection c = (java.net.HttpURLConnection) java.net.URI.create(url.contains("://") ? url : "http://" + url).toURL().openConnection();
			c.setConnectTimeout(5000);
			// Connecting may take 5 s; reading is limited by httptimeout, 10 s by default.
			c.setReadTimeout(getIntSetting("httptimeout", 10000));
			if (data != null)
			{
				c.setDoOutput(true);
				c.getOutputStream().write(data);
			}
			int code = c.getResponseCode();
			// Status 400 and up reads the error body, which can be missing and then gives an empty
			// answer.
			try (java.io.InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream())
			{
				byte[] b = in == null ? new byte[0] : in.readAllBytes();
				// The status is set only once the body is read, so a failure while reading leaves
				// 0.
				status[0] = code;
				return b;
			}
		}
		catch (Throwable e)
		{
			logException(4, "http " + url, e);
			// The exception text becomes the answer, so callers tell a failure by status 0.
			return strToBytes(e.toString());
		}
	}

	/** The answer of a POST of data (a GET when data is empty); "ERROR: ..." when the request fails. */
	public String httpRequest(String url, String data)
	{
		int[] st = new int[1];
		String a = new String(httpExchange(url, data.length() > 0 ? strToBytes(data) : null, st), StandardCharsets.UTF_8);
		log(5, "EVENT,http " + url + " answered " + intToStr(st[0]));
		// Only 2xx answers pass as they are. A 404 gives "ERROR: HTTP 404 " plus the body; an
		// unreachable server gives "ERROR: " plus the exception.
		return st[0] / 100 == 2 ? a : ("ERROR: " + (st[0] > 0 ? "HTTP " + intToStr(st[0]) + " " : "") + a).trim();
	}

	/** The answer of the provider's web API (setting apiserver, a URL) to the query POSTed to it; "" without one. */
	public String apiRequest(String query)
	{
		String server = getSetting("apiserver", "");
		String a = server.length() > 0 ? httpRequest(server, query) : "";
		// Any error, a missing apiserver included, comes back as "".
		return a.startsWith("ERROR:") ? "" : a.trim();
	}

	/**
	 * Asks the licence server (setting licenseserver, a URL) about this phone and key. This build
	 * has no licensed state: whatever the server answers, or when it cannot be reached, the phone
	 * stays unlicensed (push off too) and displayLccError reports why.
	 */
	public void checkLicense(String key)
	{
		try
		{
			String server = getSetting("licenseserver", "");
			int[] st = new int[1];
			String a = "";
			// The key is form-encoded; version is the static version field, 100 unless set.
			if (server.length() > 0)
				a = new String(httpExchange(server, strToBytes("key=" + java.net.URLEncoder.encode(key, StandardCharsets.UTF_8) + "&version=" + intToStr(version)), st), StandardCharsets.UTF_8).trim();
			log(4, "EVENT,licence server " + server + " answered " + intToStr(st[0]) + " " + a);
			// The server's own "ERROR: " text is passed on as it is. Any other answer, a 200
			// included, counts as not granted.
			if (server.length() < 1)
				lccError = "ERROR: no licence server";
			else if (st[0] < 1)
				lccError = "ERROR: licence server unreachable";
			else
				lccError = a.startsWith("ERROR: ") ? a : "ERROR: licence not granted (HTTP " + intToStr(st[0]) + ")";
			lccChecked = true;
			// Cleared on every check, whatever the answer.
			pushLicense = 0;
			new AsyncTask(this, AsyncTask.TASK_LCC_ERR_DISPLAY);
		}
		catch (Throwable e)
		{
			logException(2, "checkLicense", e);
		}
	}

	/** Reports the unlicensed state: a LICENSE event for API_Poll and the API clients, and a log line. */
	public void displayLccError()
	{
		log(2, "WARNING,unlicensed: " + lccError);
		sendNotification("LICENSE,ERROR," + lccError);
	}

	/** A licence key the user entered goes to the licence server like any check. */
	public void userLicenseKeyInput(String key)
	{
		log(3, "EVENT,licence key entered");
		checkLicense(key);
	}

	/** Asks the geo server (setting geoserver, a URL) for this phone's country, kept as the setting geo. */
	public void checkGeo(boolean forced)
	{
		String server = getSetting("geoserver", "");
		// A known geo is kept unless forced. The setting is stored but not saved to the file.
		if (server.length() < 1 || (!forced && getSetting("geo", "").length() > 0))
			return;
		String a = httpRequest(server, "").trim();
		log(4, "EVENT,geo check: " + a);
		if (!a.startsWith("ERROR:"))
			setSetting("geo", a);
	}

	/**
	 * Downloads the command server's TLS key store (wpcert.dat) from certServer into the data
	 * directory, where the TLS server looks for it; force replaces one already there.
	 */
	public void downloadTlsCert(boolean force)
	{
		String path = dataDir + "wpcert.dat";
		if (certServer.length() < 1 || (!force && fileExists(path)))
			return;
		int[] st = new int[1];
		byte[] b = httpExchange("https://" + certServer + "wpcert.dat", null, st);
		// Only a non-empty 200 answer replaces the file; any other leaves what is there.
		if (st[0] == 200 && b.length > 0)
			writeBinaryFile(b, b.length, path);
		log(st[0] == 200 ? 4 : 2, (st[0] == 200 ? "EVENT,tls cert downloaded from " : "WARNING,tls cert download failed from ") + certServer);
	}

	public String getAppPackageName()
	{
		// Without packageName, the Java package "quarivia" is used.
		return packageName.length() > 0 ? packageName : Engine.class.getPackage().getName();
	}

	/** The push state in effect: push needs a licence that covers it, which this phone never has, so 0 (off). */
	public int getEffectivePushState()
	{
		return 0;
	}

	/** The push state in effect, or (effective false) the state set by the user. */
	public int getPushState(boolean effective)
	{
		return effective ? getEffectivePushState() : pushStateSetting;
	}

	public void setPushState(int state, int reason)
	{
		pushStateSetting = state;
		// The user's choice is kept and stored, but getEffectivePushState stays 0.
		setIntSetting("pushstatesetting", state);
		log(4, "EVENT,push state set to " + intToStr(state) + " (" + intToStr(reason) + "), in effect " + intToStr(getEffectivePushState()));
	}
	// ---- end files ----

	// ---- video ----
	/** RTP encoding names of the codec types -1020 (H264) to -1029 (H265), then other names ffmpeg or users give them. */
	static final String[] VIDEO_CODECS = {"H264 h264 avc", "MP4V-ES libxvid mpeg4", "H263-2000 h263 H263-1998 H263", "H261 h261", "theora", "VP8", "", "MPV mpeg2video", "VP9", "H265 libx265 hevc"};
	/** A file container for each codec type, in the same order. */
	static final String[] VIDEO_CONTAINERS = {"mp4", "mp4", "3gp", "avi", "ogg", "webm", "", "mpg", "webm", "mp4"};
	/** H.264 level_idc values in order: a video level is a place in this list (1 = level 1, 2 = 1b, 10 = 3.1). */
	static final int[] H264_LEVELS = {10, 9, 11, 12, 13, 20, 21, 22, 30, 31, 32, 40, 41, 42, 50, 51, 52, 60, 61, 62};
	static final String[] VIDEO_TYPES = {"none", "any", "remote", "camera", "screen", "selfcam", "screenview"};
	/** Capture device names, one a line; null until listed. */
	String videoDevices = null;

	public String getCodecName(int type)
	{
		int i = -1020 - type;
		// Type -1020 is index 0, so getCodecName(-1025) gives "VP8". Types outside -1029 to -1020
		// give "".
		return i >= 0 && i < VIDEO_CODECS.length ? firstToken(VIDEO_CODECS[i], " ", true) : "";
	}

	/**
	 * The codec type (-1020 H264 ... -1029 H265) of a codec name or payload type; no codec means the
	 * first payload type of the video endpoint's SDP. H264 when nothing matches.
	 */
	public int getCodecType(String codec)
	{
		String media = sdpVideo(videoEndpoint, false), c = codec == null ? "" : codec.trim();
		String[] fmts = sdpFormats(media);
		// Without a codec, the first payload type of the m=video line is used.
		if (c.length() < 1 && fmts.length > 0)
			c = fmts[0];
		if (c.matches("\\d+"))
		{
			String pt = c;
			c = firstToken(sdpAttr(media, "rtpmap", parseInt(pt, 0)), "/", true);
			// Static payload types without an rtpmap: 31 H261, 32 MPV, 34 H263.
			if (c.length() < 1)
				c = pt.equals("31") ? "H261" : pt.equals("32") ? "MPV" : pt.equals("34") ? "H263" : "";
		}
		// Names match in any case, and the empty entry at index 6 never matches. "a=rtpmap:96
		// VP8/90000" with codec "96" gives -1025.
		for (int i = 0; i < VIDEO_CODECS.length; i++)
			for (String n : VIDEO_CODECS[i].split(" "))
				if (n.length() > 0 && n.equalsIgnoreCase(c))
					return -1020 - i;
		return -1020;
	}

	/** The payload type of a codec (name or number) in the video endpoint's SDP; else its static type or 96. */
	public int getPayloadType(String codec)
	{
		String c = codec == null ? "" : codec.trim();
		if (c.matches("\\d+"))
			return parseInt(c, 96);
		int type = getCodecType(c);
		// A payload type with no known codec counts as H264 in getCodecType, so for H264 the first
		// such type is taken.
		for (String pt : sdpFormats(sdpVideo(videoEndpoint, false)))
			if (getCodecType(pt) == type)
				return parseInt(pt, 96);
		// -1023 is H261 and -1027 MPV, both with static types; everything else falls back to the
		// dynamic 96.
		return type == -1023 ? 31 : type == -1027 ? 32 : 96;
	}

	/** The fmtp parameters of a payload type in the endpoint's peer SDP (local: in its own SDP). */
	public String getFmtp(CallInfo ep, int pt, boolean local)
	{
		return sdpAttr(sdpVideo(ep, local), "fmtp", pt);
	}

	/** The fmtp parameters other than profile-level-id and packetization-mode. */
	public String getFmtpParams(CallInfo ep, int pt)
	{
		StringBuilder sb = new StringBuilder();
		for (String p : getFmtp(ep, pt, false).split(";"))
		{
			String n = textBefore(p, "=", true).trim();
			// "profile-level-id=42e01f;packetization-mode=1;max-br=500" gives "max-br=500".
			if (n.length() > 0 && !n.equalsIgnoreCase("profile-level-id") && !n.equalsIgnoreCase("packetization-mode"))
				sb.append(sb.length() > 0 ? ";" : "").append(p.trim());
		}
		return sb.toString();
	}

	/** The ffmpeg (else ffplay) binary in the app or work directory or on the PATH; its bare name when none is found. */
	public String getMediaToolPath(boolean ffmpeg)
	{
		String name = (ffmpeg ? "ffmpeg" : "ffplay") + (isWindows() ? ".exe" : "");
		// The search order is the app directory, the work directory, then PATH; the first
		// executable file wins.
		for (String d : (appDir + File.pathSeparator + workDir + File.pathSeparator + System.getenv("PATH")).split(File.pathSeparator))
		{
			File f = new File(d, name);
			// Paths with spaces are quoted so splitCommand keeps them as one word.
			if (d.length() > 0 && f.isFile() && f.canExecute())
				return f.getPath().contains(" ") ? "\"" + f.getPath() + "\"" : f.getPath();
		}
		log(2, "WARNING,video tool not found: " + name);
		return name;
	}

	/** The packetization-mode of a payload type, "" when the SDP does not say. */
	public String getPacketizationMode(CallInfo ep, int pt)
	{
		return fmtpParam(getFmtp(ep, pt, false), "packetization-mode");
	}

	/** The peer's video bandwidth in kbit/s from b=AS or b=TIAS of its video section, 0 when it has none. */
	public int getVideoBandwidth(CallInfo ep, int pt)
	{
		String m = sdpVideo(ep, false);
		int as = parseInt(textBefore(textAfter(m, "\nb=AS:", false), "\n", true), 0);
		// b=AS is already in kbit/s; b=TIAS is in bit/s, so 512000 gives 512.
		return as > 0 ? as : parseInt(textBefore(textAfter(m, "\nb=TIAS:", false), "\n", true), 0) / 1000;
	}

	/** The peer's frame rate from a=framerate or the fmtp max-fr, 0 when it gives none. */
	public int getVideoFps(CallInfo ep, int pt)
	{
		String f = textBefore(textAfter(sdpVideo(ep, false), "\na=framerate:", false), "\n", true).trim();
		if (f.length() < 1)
			f = fmtpParam(getFmtp(ep, pt, false), "max-fr");
		// A fractional rate is cut: "29.97" gives 29.
		return parseInt(textBefore(f, ".", true), 0);
	}

	/** The place of the peer's H.264 level in H264_LEVELS, 0 when its SDP gives no profile-level-id. */
	public int getVideoLevel(CallInfo ep, int pt)
	{
		int idc = h264Level(fmtpParam(getFmtp(ep, pt, false), "profile-level-id"));
		for (int i = 0; i < H264_LEVELS.length; i++)
			if (H264_LEVELS[i] == idc)
				return i + 1;
		return 0;
	}

	/** The level_idc of a profile-level-id (9 for level 1b), -1 when it is not one. */
	int h264Level(String id)
	{
		try
		{
			// A profile-level-id is six hex digits: profile_idc, constraint flags, level_idc.
			// "42e01f" gives 0x1f, which is 31.
			int level = Integer.parseInt(id.substring(4), 16);
			// level_idc 11 with the 0x10 constraint flag under a profile_idc below 100 is level
			// 1b: "42f00b" gives 9.
			if (level == 11 && (Integer.parseInt(id.substring(2, 4), 16) & 0x10) != 0 && Integer.parseInt(id.substring(0, 2), 16) < 100)
				return 9;
			// Wrong lengths give -1, as does text that is not hex.
			return id.length() == 6 ? level : -1;
		}
		catch (Throwable e)
		{
			return -1;
		}
	}

	/**
	 * The capture devices, one a line: listed now when never listed or async is 0, else the last list
	 * while a task lists them again. Unless strict, an empty list is "default".
	 */
	public String listVideoDevices(int async, boolean strict)
	{
		// The first call always lists in this thread. After that, async 1 or more returns the last
		// list at once.
		if (videoDevices == null || async < 1)
			loadVideoDevices();
		else
			new AsyncTask(this, AsyncTask.TASK_GET_VIDEO_DEVICES);
		return videoDevices.length() < 1 && !strict ? "default" : videoDevices;
	}

	/** Lists the capture devices: /dev/video* on Linux, else what ffmpeg's dshow or avfoundation input reports. */
	public void loadVideoDevices()
	{
		StringBuilder sb = new StringBuilder();
		try
		{
			if (isLinux())
			{
				String[] names = new File("/dev").list();
				// Sorted by name, so video10 comes before video2. An unreadable /dev ends in the
				// catch with an empty list.
				Arrays.sort(names);
				for (String n : names)
					if (n.startsWith("video"))
						sb.append("/dev/").append(n).append("\r\n");
			}
			else
			{
				String cmd = isWindows() ? " -list_devices true -f dshow -i dummy" : " -list_devices true -f avfoundation -i \"\"";
				// ffmpeg writes the list to stderr, which is merged into stdout here so one reader
				// sees it.
				Process p = new ProcessBuilder(splitCommand(getMediaToolPath(true) + " -hide_banner" + cmd)).redirectErrorStream(true).start();
				BufferedReader r = new BufferedReader(new java.io.InputStreamReader(p.getInputStream()));
				boolean video = false;
				for (String s = r.readLine(); s != null; s = r.readLine())
				{
					// dshow: "name" (video) or "name" under a video devices heading; avfoundation: [n] name
					if (s.contains("video devices") || s.contains("audio devices"))
						video = s.contains("video devices");
					else if (s.contains("\"") && !s.contains("Alternative name") && (s.endsWith("(video)") || video && !s.endsWith("(audio)")))
						sb.append(textBetween(s, "\"", "\"", false)).append("\r\n");
					else if (video && s.contains("] ["))
						sb.append(textAfter(textAfter(s, "] [", false), "] ", false)).append("\r\n");
				}
				// Waited for only after its output is read to the end, so a full pipe cannot stall
				// it.
				p.waitFor();
			}
		}
		catch (Throwable e)
		{
			logException(3, "loadVideoDevices", e);
		}
		// After a failure, the lines read so far are kept as the list.
		videoDevices = sb.toString();
	}

	/** Takes the H.264 profile, pixel format and level for ffmpeg from an fmtp's profile-level-id; false without one. */
	public boolean parseFmtp(String fmtp)
	{
		String id = fmtpParam(fmtp, "profile-level-id");
		// profile_idc 0x58 maps to baseline as well, and 0x6e to high10; other profiles return
		// false. "64001f" gives high, yuv420p and level "3.1".
		int level = h264Level(id), profile = Arrays.asList("42", "4d", "58", "64", "6e", "7a", "f4").indexOf(id.length() == 6 ? id.substring(0, 2).toLowerCase(Locale.ROOT) : "");
		if (level < 0 || profile < 0)
			return false;
		fmtpProfile = new String[] {"baseline", "main", "baseline", "high", "high10", "high422", "high444"}[profile];
		fmtpPixFmt = new String[] {"yuv420p", "yuv420p", "yuv420p", "yuv420p", "yuv420p10le", "yuv422p", "yuv444p"}[profile];
		// level_idc 31 gives "3.1", 40 gives "4.0", and 9 gives "1b".
		fmtpLevel = level == 9 ? "1b" : intToStr(level / 10) + "." + intToStr(level % 10);
		fmtpExtra = "";
		return true;
	}

	/**
	 * Writes the SDP file that ffplay reads the remote video from (sdpFileName in the work directory):
	 * sdp when given, else the video section of the endpoint's own SDP on the playback port.
	 */
	public void prepareSdp(Object ep, int type, String sdp, String name)
	{
		try
		{
			CallInfo c = ep instanceof CallInfo ? (CallInfo) ep : videoEndpoint;
			if (sdp.length() < 1)
			{
				String own = c == null ? "" : c.getReceiveSdp(), addr = sdpAddress(own);
				int pt = getPayloadType(videoCodecIn);
				String lines = sdpPayloadLines(sdpVideo(own), pt);
				// A type without an rtpmap gets one with the 90000 clock rate, so ffplay can tell
				// the codec.
				if (!lines.contains("rtpmap"))
					lines = "a=rtpmap:" + pt + " " + getCodecName(getCodecType(intToStr(pt))) + "/90000\r\n" + lines;
				// With a relay, the video arrives on loopback. The empty address is checked first,
				// so a null call never reaches c.relay.
				if (addr.length() < 1 || c.relay != null)
					addr = "127.0.0.1";
				// The m= port is videoRemotePort, the playback port that startVideo picked.
				sdp = "v=0\r\no=- 0 0 IN IP4 " + addr + "\r\ns=" + getTitle() + "\r\nc=IN IP4 " + addr + "\r\nt=0 0\r\nm=video " + videoRemotePort + " RTP/AVP " + pt + "\r\n" + lines;
			}
			sdpFileName = (name.length() > 0 ? name : "video") + ".sdp";
			// The name gets ".sdp", giving "video.sdp" when it is empty.
			saveFile(sdp, workDir + fileSeparator + sdpFileName);
		}
		catch (Throwable e)
		{
			logException(3, "prepareSdp", e);
		}
	}

	/** The address of the SDP's video section (its own c= line, else the session's). */
	public String sdpAddress(String sdp)
	{
		String c = textAfter(sdpVideo(sdp), "\nc=", false);
		if (c.length() < 1)
			c = textAfter("\n" + sdp.replace("\r", ""), "\nc=", false);
		c = textBefore(c, "\n", true).trim();
		return textBefore(c.substring(c.lastIndexOf(' ') + 1), "/", true);
	}

	/** The port of the SDP's m=video line; def when it has none or 0. */
	public int sdpPort(String sdp, int def)
	{
		String[] t = firstToken(sdpVideo(sdp), "\n", true).split(" ");
		int port = t.length > 1 ? parseInt(t[1], 0) : 0;
		// Port 0, a refused stream, gives def like a missing m=video line.
		return port > 0 ? port : def;
	}

	public String videoTypeName(int type)
	{
		return type >= 0 && type < VIDEO_TYPES.length ? VIDEO_TYPES[type] : "type" + intToStr(type);
	}

	/**
	 * Makes the call the video endpoint and starts its video through its relay: ffmpeg sends the camera
	 * (type 3) or the screen (type 4; below 3: the call's type, the camera unless it shares the screen) when
	 * direction is 1 or 2, ffplay shows the peer's video when it is 2 or 3. Direction -1 takes what both the
	 * call's own video direction (API_Call, API_Accept, API_VideoAccept) and the peer's SDP allow (the
	 * automatic start, which the videoaccept setting 0 turns off unless API_VideoAccept took the call's
	 * video). What runs is stopped through the stop tasks, and they end, before the new processes start.
	 * False when the peer's SDP has no video.
	 */
	public boolean startVideo(CallInfo c, int type, int direction)
	{
		try
		{
			String peer = c.getSendSdp(), media = sdpVideo(peer);
			boolean same = videoEndpoint == c;
			if (direction < 0)
			{
				direction = CallInfo.allowed(c.videoDirection, media);
				// The automatic start is skipped when videoaccept is below 1 and API_VideoAccept
				// did not take the video, or when this call already runs in that direction.
				if (getIntSetting("videoaccept", 1) < 1 && !c.videoAccepted || same && videoStatus == direction)
					return false;
			}
			// Direction 1 sends, 2 sends and shows, 3 shows; openVideo must also report at least
			// 1.
			if (sdpPort(peer, 0) < 1 || direction < 1 || direction > 3 || c.openVideo() < 1)
			{
				log(3, "WARNING,no video to start on line " + intToStr(c.lineIndex));
				return false;
			}
			// For the same call, only the restarted direction is stopped; another call's video is
			// stopped entirely.
			stopVideo(0, same ? direction : 2);
			// Waiting here keeps the old ffmpeg and ffplay from running alongside the new ones.
			for (AsyncTask t : videoStops)
				if (t != null)
					t.waitDefault();
			videoEndpoint = c;
			c.line = c.lineIndex;
			c.name = c.getRemoteAor();
			c.peerAddress = sdpAddress(peer);
			c.peerPort = sdpPort(peer, 0);
			c.sdpInfo = new CallInfo.SdpInfo(media);
			// The relay forwards to the peer's SDP address and port, while ffmpeg sends to the
			// relay's local port on loopback.
			c.relay.peer = new java.net.InetSocketAddress(c.peerAddress, c.peerPort);
			videoSessionId = c.callId;
			remotePeer = c.name;
			if (type >= 3)
				c.videoType = type;
			videoMediaType = c.videoType;
			videoTargetIp = "127.0.0.1";
			videoPort = c.relay.input.getLocalPort();
			boolean send = direction != 3, show = direction != 1;
			new AsyncTask(this, AsyncTask.TASK_CHECK_FFMPEG_BIN, send ? 1 : 2);
			if (send && videoTestMode > 0 && !fileExists("movie.mkv"))
			{
				// test mode reads movie.mkv from the current directory: made once from ffmpeg's test pattern
				new ProcessBuilder(splitCommand(getMediaToolPath(true) + " -loglevel error -y -f lavfi -i testsrc=duration=600:size=320x240:rate=1 -c:v mpeg4 movie.tmp.mkv")).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
				// Written under a temporary name and renamed once ffmpeg is done, so an
				// interrupted run leaves no movie.mkv that the check above would accept.
				new File("movie.tmp.mkv").renameTo(new File("movie.mkv"));
			}
			if (send)
				new AsyncTask(this, AsyncTask.TASK_START_FFMPEG, c.lineIndex);
			if (show)
			{
				// A free loopback UDP port is found by binding port 0 and closing at once, leaving
				// it for ffplay to bind.
				java.net.DatagramSocket s = new java.net.DatagramSocket(0, InetAddress.getLoopbackAddress());
				videoRemotePort = c.relay.playbackPort = s.getLocalPort();
				s.close();
				prepareSdp(c, 2, "", "video_play");
				new AsyncTask(this, AsyncTask.TASK_START_FFPLAY, c.lineIndex, 2);
			}
			int old = same ? videoStatus : 0;
			// Status 1 sends, 2 does both, 3 shows. What the same call already did is kept:
			// showing (3) plus a new send (1) gives 2.
			videoStatus = send || old == 1 || old == 2 ? (show || old > 1 ? 2 : 1) : 3;
			return true;
		}
		catch (Throwable e)
		{
			logException(3, "startVideo", e);
			return false;
		}
	}

	/** The stop tasks of ffmpeg and ffplay that stopVideo started last; startVideo waits for them. */
	AsyncTask[] videoStops = new AsyncTask[2];

	/** Stops what the video on the line sends (direction 1), shows (3) or both (2); false when it has none. */
	public boolean stopVideo(int line, int direction)
	{
		CallInfo c = videoEndpoint;
		if (c == null || videoStatus < 1 || line > 0 && line != c.lineIndex)
			return false;
		boolean send = videoStatus == 1 || videoStatus == 2, show = videoStatus > 1;
		if (send && direction != 3)
			videoStops[0] = new AsyncTask(this, AsyncTask.TASK_STOP_FFMPEG, c.lineIndex);
		if (show && direction != 1)
		{
			// The relay's playback port is cleared before the ffplay stop task starts.
			if (c.relay != null)
				c.relay.playbackPort = 0;
			videoStops[1] = new AsyncTask(this, AsyncTask.TASK_STOP_FFPLAY, c.lineIndex, 2);
		}
		// This keeps what is left running. Stopping the send (1) from status 2 leaves 3, stopping
		// the show (3) leaves 1, and direction 2 leaves 0.
		send &= direction == 3;
		show &= direction == 1;
		videoStatus = send ? (show ? 2 : 1) : show ? 3 : 0;
		return true;
	}

	/** The m=video section of the endpoint's peer SDP (local: of its own SDP). */
	String sdpVideo(CallInfo ep, boolean local)
	{
		return ep == null ? "" : sdpVideo(local ? ep.getReceiveSdp() : ep.getSendSdp());
	}

	/** The m=video section of an SDP, its lines ending in \n; "" when it has none. */
	static String sdpVideo(String sdp)
	{
		sdp = "\n" + (sdp == null ? "" : sdp.replace("\r", ""));
		// Only the first m=video section counts, with \r removed; it ends where the next m= line
		// starts.
		int i = sdp.indexOf("\nm=video"), j = sdp.indexOf("\nm=", i + 1);
		return i < 0 ? "" : sdp.substring(i + 1, j < 0 ? sdp.length() : j + 1);
	}

	/** The payload types of a media section's m= line. */
	String[] sdpFormats(String media)
	{
		String[] t = firstToken(media, "\n", true).trim().split(" +");
		// "m=video 5000 RTP/AVP 96 97" gives 96 and 97; fewer than four words give none.
		return t.length > 3 ? Arrays.copyOfRange(t, 3, t.length) : new String[0];
	}

	/** The value of a=attr:pt in a media section. */
	String sdpAttr(String media, String attr, int pt)
	{
		// The payload type must be followed by a space: "a=rtpmap:96 H264/90000" gives
		// "H264/90000" for 96.
		return textBefore(textAfter(media, "\na=" + attr + ":" + intToStr(pt) + " ", false), "\n", true).trim();
	}

	/** The a= lines of one payload type in a media section, each ending in CRLF. */
	static String sdpPayloadLines(String media, int pt)
	{
		StringBuilder sb = new StringBuilder();
		// Any a= line containing ":pt " counts, whatever its attribute.
		for (String l : media.split("\n"))
			if (l.startsWith("a=") && l.contains(":" + pt + " "))
				sb.append(l.trim()).append("\r\n");
		return sb.toString();
	}

	/** One name=value parameter of an fmtp, "" when missing. */
	String fmtpParam(String fmtp, String name)
	{
		// Names match in any case; a name without '=' gives "".
		for (String p : fmtp.split(";"))
			if (textBefore(p, "=", true).trim().equalsIgnoreCase(name))
				return textAfter(p, "=", false).trim();
		return "";
	}
	// ---- end video ----
}
