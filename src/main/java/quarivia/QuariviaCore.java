package quarivia;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import javax.net.ssl.SSLContext;

/**
 * The phone's API object: the facade's phone and the command server's engine.quarivia.
 */
public class QuariviaCore
{
	Engine common = null;
	MainLogic mainthread = null;
	static int stopfromapi = 0;
	boolean afterstartdone = false;
	CallInfo asyncrec_call = null;
	boolean asyncrec_statuschanged = false;
	int auto_register = 0;
	String oldstatustext = "";
	WpApiServer wpapi = null;

	public QuariviaCore()
	{
	}

	// ---- life cycle, settings, info and notifications ----
	/**
	 * The start: creates the engine and the phone, applies key=value arguments as settings,
	 * starts the stack with its command server and opens the window when a display exists.
	 */
	public static void main(String[] args)
	{
		QuariviaCore phone = new QuariviaCore();
		phone.common = new Engine();
		phone.common.attach(phone);
		for (String a : args)
		{
			// Arguments without '=', or starting with it, are skipped. The value keeps any further
			// '=' characters.
			if (a.indexOf('=') > 0)
				phone.API_SetParameter(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
		}
		phone.API_Start();
		// When headless there is no window, but the loop still runs until exit.
		MainWindow window = GraphicsEnvironment.isHeadless() ? null : new MainWindow(phone);
		if (window != null)
			window.setVisible(true);
		while (!Engine.exitFlag)
		{
			Engine.sleep(200);
			if (window != null && phone.common.popupRequest > 0)
			{
				// The request is cleared before popup, so one request shows the window once; it is
				// checked every 200 ms.
				phone.common.popupRequest = 0;
				window.popup(phone.asyncrec_call);
			}
		}
		// Reached only after exit() sets the flag.
		System.exit(0);
	}

	public boolean API_AddLog(String text)
	{
		return API_AddLog(1, text);
	}

	public boolean API_AddLog(int level, String text)
	{
		common.log(level, text);
		return true;
	}

	public boolean API_DelSettings(int level)
	{
		common.deleteSettings();
		return true;
	}

	public String API_GetAltWorkdir()
	{
		return common.getSetting("altworkdir", common.dataDir);
	}

	public String API_GetBindir()
	{
		try
		{
			// Uses the directory that holds this class's code source, such as the jar's folder; on
			// failure, the working directory.
			return common.toDirPath(new java.io.File(QuariviaCore.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent());
		}
		catch (Throwable e)
		{
			common.logException(3, "API_GetBindir", e);
			return common.workDir;
		}
	}

	/** MD5 of all settings, in hex. */
	public String API_GetConfigHash()
	{
		try
		{
			return MainLogic.md5(common.settings.toString());
		}
		catch (Throwable e)
		{
			common.logException(3, "API_GetConfigHash", e);
			return "";
		}
	}

	/** A random id made once and kept in the settings. */
	public String API_GetDeviceID()
	{
		// The id is made once and saved, so later calls return the same id.
		if (common.getSetting("deviceid", "").length() < 1)
			common.saveNote("deviceid", java.util.UUID.randomUUID().toString());
		return common.getSetting("deviceid", "");
	}

	public String API_GetLineParameter(int line, String param)
	{
		return common.getSetting(param + "_line" + line, common.getSetting(param, ""));
	}

	public String API_GetLogPath()
	{
		return common.workDir + "log.txt";
	}

	public String API_GetMAC()
	{
		try
		{
			for (java.net.NetworkInterface ni : Collections.list(java.net.NetworkInterface.getNetworkInterfaces()))
			{
				byte[] mac = ni.getHardwareAddress();
				// Interfaces without a hardware address, and loopback ones, are skipped; the first
				// other one is used.
				if (mac == null || mac.length < 1 || ni.isLoopback())
					continue;
				StringBuilder sb = new StringBuilder();
				for (byte b : mac)
					sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02X", b));
				return sb.toString();
			}
		}
		catch (Throwable e)
		{
			common.logException(3, "API_GetMAC", e);
		}
		return "";
	}

	public String API_GetParameter(String name)
	{
		return common.getSetting(name, "");
	}

	public String API_GetVersion()
	{
		// A version of 1234 gives the parts 12 and 34.
		return Engine.intToStr(Engine.version / 100) + "." + Engine.intToStr(Engine.version % 100);
	}

	public String API_GetWorkdir()
	{
		return common.workDir;
	}

	public boolean API_IsOnline()
	{
		return common.getOnlineState() > 0;
	}

	/** True while no call would be cut by a stop. */
	public boolean API_MightStop()
	{
		return !common.isInCall();
	}

	public boolean API_NeedRatingRequest()
	{
		return common.getIntSetting("needrating", 0) > 0;
	}

	public String API_Poll()
	{
		return common.pollNotifications(0);
	}

	/** Waits for a notification up to the pollsynctimeout setting (ms). */
	public String API_PollSync()
	{
		return common.pollNotifications(common.getIntSetting("pollsynctimeout", 10000));
	}

	public boolean API_ReStart()
	{
		API_Stop(true);
		return API_Start() > 0;
	}

	public boolean API_SetLineParameter(int line, String param, String value, int permanent)
	{
		boolean ok = common.setSetting(param + "_line" + line, value);
		if (permanent > 0)
			common.saveSettings();
		return ok;
	}

	public boolean API_SetParameter(String name, String value)
	{
		return common.setSetting(name, value);
	}

	public boolean API_SetParameter(String name, boolean value)
	{
		return API_SetParameter(name, Engine.boolToStr(value));
	}

	public boolean API_SetParameter(String name, int value)
	{
		return API_SetParameter(name, Engine.intToStr(value));
	}

	public boolean API_SetParameter(String name, long value)
	{
		return API_SetParameter(name, Engine.longToStr(value));
	}

	/** Settings as key=value, one a line. */
	public boolean API_SetParameters(String parameters)
	{
		boolean ok = true;
		// Runs of CR/LF split the text, so blank lines vanish. Only lines with a name before '='
		// are applied.
		for (String line : parameters.split("[\r\n]+"))
		{
			if (line.indexOf('=') > 0)
				ok = API_SetParameter(common.textBefore(line, "=", false).trim(), common.textAfter(line, "=", false).trim()) && ok;
		}
		return ok;
	}

	public boolean API_SetSSID(String ssid)
	{
		return API_SetParameter("ssid", ssid);
	}

	/** 1 when the stack was stopped or failed and should be started again. */
	public int API_ShouldReset()
	{
		return common.stopped || !common.sipStarted ? 1 : 0;
	}

	public boolean API_ShouldResetBeforeCall()
	{
		return API_ShouldReset() > 0;
	}

	/** Starts the SIP stack and the command server; 1 when the stack runs. */
	public int API_Start()
	{
		try
		{
			// Flags left by a previous stop or exit are cleared, so a start works after API_Stop.
			common.stopped = false;
			common.stopping = false;
			common.terminating = false;
			common.exiting = false;
			stopfromapi = 0;
			// initTime stays non-zero afterwards, so this block runs on the first start only.
			// INIT2 is waited for; the other two tasks run on their own.
			if (common.initTime == 0)
			{
				common.initTime = (int) (Engine.now() / 1000);
				new AsyncTask(common, AsyncTask.TASK_COMMON_INIT2).waitDefault();
				new AsyncTask(common, AsyncTask.TASK_DELAYED_STARTUP_TASKS);
				new AsyncTask(common, AsyncTask.TASK_CHECK_GEO);
			}
			// The command server starts only when a port, forced TLS or an address to connect to
			// is set.
			if (wpapi == null && (common.apiListenPort > 0 || common.apiUdpListenPort > 0 || common.apiTlsListenPort > 0 || Engine.forceTls > 0 || common.apiConnectAddress.length() > 0))
				new WpApiServer(common).startThreads();
			if (common.getSetting("licenseserver", "").length() > 0)
				new AsyncTask(common, AsyncTask.TASK_CHECK_LICENSE, common.getSetting("licensekey", ""));
			new AsyncTask(common, AsyncTask.TASK_MAIN_LOGIC_PREINIT).waitDefault();
			// Returns 0 when the stack fails to start, leaving afterstartdone unchanged.
			if (!mainthread.start())
				return 0;
			afterstartdone = true;
			return 1;
		}
		catch (Throwable e)
		{
			common.logException(1, "API_Start", e);
			return 0;
		}
	}

	public int API_Start2()
	{
		return API_Start();
	}

	public boolean API_StartStack()
	{
		return API_Start() > 0;
	}

	/** Sets the SIP server address and starts the stack. */
	public int API_ServerInit(String address)
	{
		if (address.length() > 0)
			API_SetParameter("serveraddress", address);
		return API_Start();
	}

	/** Stops the SIP stack; fast skips the unregister. */
	public void API_Stop(boolean fast)
	{
		try
		{
			common.stopping = true;
			if (mainthread != null)
				mainthread.stop(fast);
			common.stopped = true;
			common.stopping = false;
		}
		catch (Throwable e)
		{
			common.logException(2, "API_Stop", e);
		}
	}

	public void API_Stop(int fast)
	{
		API_Stop(fast > 0);
	}

	/** Stops the stack, the command server and the log writer; main then ends. */
	public void API_Exit()
	{
		API_Stop(false);
		exit();
	}

	/** As API_Exit, without unregistering first. */
	public void API_ExitEx()
	{
		API_Stop(true);
		exit();
	}

	void exit()
	{
		// Flags are set first, then the command server and the log writer stop. exitFlag ends
		// main's loop, which exits the JVM.
		common.exiting = true;
		common.terminating = true;
		if (wpapi != null)
			wpapi.stop();
		wpapi = null;
		if (common.logWriter != null)
			common.logWriter.requestStop();
		Engine.exitFlag = true;
	}

	public boolean API_Test()
	{
		return common != null && mainthread != null && !common.stopped;
	}

	public String API_TestEcho(String s)
	{
		return s;
	}

	public boolean API_TestEx()
	{
		return API_Test() && common.sipStarted;
	}

	public void API_TestPrint()
	{
		LogEnvironment();
	}

	/** A test text encoded as encrypted__ commands carry it. */
	public String API_TestEncoded()
	{
		return common.encrypt("API_TestEcho,echo=ok");
	}

	public String API_TestService()
	{
		return "OK";
	}

	/** Waits up to 10 s for the stack to start. */
	public boolean API_WaitFor()
	{
		return API_WaitFor(10000);
	}

	public boolean API_WaitFor(int ms)
	{
		long end = Engine.now() + ms;
		// Polls every 50 ms. The result is the state at the end, so a late start still gives true.
		while (!common.sipStarted && Engine.now() < end)
			Engine.sleep(50);
		return common.sipStarted;
	}

	public void SaveAllSettings()
	{
		common.saveSettings();
	}

	public int API_GetBuildNumber()
	{
		return Engine.version;
	}

	public int API_GetExeVersion()
	{
		return Engine.version;
	}

	public String API_GuiStarted()
	{
		afterstartdone = true;
		return "OK";
	}

	/** A browser page connected again: the cached notifications go to it. */
	public void API_IsNewBrowserConnection()
	{
		if (wpapi != null)
			wpapi.onNewBrowserSession();
	}

	/** Sends the registration and line states as notifications. */
	public void API_RequestStatus()
	{
		common.sendNotification("STATUS,-1," + API_GetGlobalStatus());
		for (int line = 1; line <= common.lineCount; line++)
			common.sendNotification("STATUS," + line + "," + API_GetStatus(line));
	}

	public boolean API_JSSendTest(int count)
	{
		for (int i = 0; i < count; i++)
			common.sendNotification("TEST," + i);
		return true;
	}

	public void API_SetAChange()
	{
		common.saveNote("note_achange", Engine.timestamp());
	}

	public void API_SetBChange()
	{
		common.saveNote("note_bchange", Engine.timestamp());
	}

	public boolean API_SetDIDChange(String did1, String did2, String fromCode)
	{
		return API_SetParameter("did1", did1) && API_SetParameter("did2", did2) && API_SetParameter("fromcode", fromCode);
	}

	/** Writes the log buffer to the log file. */
	public boolean API_ShowLog()
	{
		common.saveFile(common.logBuffer.toString(), API_GetLogPath());
		return common.fileExists(API_GetLogPath());
	}

	public void LogEnvironment()
	{
		common.log(1, "EVENT,version " + API_GetVersion() + " java " + System.getProperty("java.version") + " os " + System.getProperty("os.name") + " workdir " + common.workDir);
	}
	// ---- end life cycle ----

	// ---- registration, calls and in-call control ----
	/** Stores the account settings (server, username, password, auth name, display name) given. */
	public boolean API_SetCredentials(String server, String username, String password, String authname, String displayname)
	{
		String[][] kv = { { "serveraddress", server }, { "username", username }, { "password", password }, { "authusername", authname }, { "displayname", displayname } };
		// Null or empty values keep the stored ones.
		for (String[] p : kv)
			if (p[1] != null && p[1].length() > 0)
				common.setSetting(p[0], p[1]);
		// A new password clears a stored md5 HA1.
		if (password != null && password.length() > 0)
			common.setSetting("md5", "");
		// Returns true when a user name is stored, whether new or from earlier.
		return common.getSetting("username", "").length() > 0;
	}

	public boolean API_SetCredentials(String server, String username, String password)
	{
		return API_SetCredentials(server, username, password, "", "");
	}

	/** Applies the stored credentials: registers with them. */
	public boolean API_SetCredentials()
	{
		return API_Register();
	}

	/** Credentials with the MD5 HA1 (md5(user:realm:password)) instead of the password. */
	public boolean API_SetCredentialsMD5(String server, String username, String md5, String realm)
	{
		// The empty password is ignored by that call, so it is cleared next, leaving the HA1 as
		// the only secret.
		API_SetCredentials(server, username, "", "", "");
		common.setSetting("password", "");
		common.setSetting("realm", realm);
		return common.setSetting("md5", md5);
	}

	public boolean API_ClearCredentials()
	{
		API_Unregister(0);
		for (String n : new String[] { "username", "password", "authusername", "md5", "displayname" })
			common.setSetting(n, "");
		return true;
	}

	/** True when the user name or password differs from the stored ones. */
	public boolean API_CredentialsChanged(String username, String password)
	{
		return !common.getSetting("username", "").equals(username) || !common.getSetting("password", "").equals(password);
	}

	public boolean API_Register()
	{
		return mainthread.register(mainthread.primary(), -1);
	}

	/** Registers with these credentials (empty ones keep the stored); save writes the settings. */
	public boolean API_Register(String server, String username, String password, String authname, String displayname, boolean save)
	{
		API_SetCredentials(server, username, password, authname, displayname);
		if (save)
			common.saveSettings();
		return API_Register();
	}

	public int API_Register(String server, String username, String password, String authname, String displayname)
	{
		return API_Register(server, username, password, authname, displayname, false) ? 1 : 0;
	}

	public int API_RegisterNoParam()
	{
		return API_Register() ? 1 : 0;
	}

	/** Registers more accounts: entries user:password@server[:port], separated by ';' or new lines. */
	public boolean API_RegisterEx(String accounts)
	{
		// Blank input gives false. Entries with no '@' after their first character are skipped.
		boolean ok = accounts.trim().length() > 0;
		for (String e : accounts.split("[;\r\n]+"))
		{
			if (e.indexOf('@') < 1)
				continue;
			// The last '@' splits the credentials from the server, so a user name may contain '@'.
			// The password is everything after the first ':'.
			String cred = e.substring(0, e.lastIndexOf('@')).trim();
			MainLogic.Account a = mainthread.findAccount(common.textBefore(cred, ":", true), e.substring(e.lastIndexOf('@') + 1).trim());
			if (a == null)
			{
				a = new MainLogic.Account();
				mainthread.primary();
				mainthread.accounts.add(a);
			}
			a.user = common.textBefore(cred, ":", true);
			a.password = common.textAfter(cred, ":", false);
			a.server = e.substring(e.lastIndexOf('@') + 1).trim();
			ok = mainthread.register(a, -1) && ok;
		}
		return ok;
	}

	/** Unregisters every account; waitfor above 0 waits up to that many ms for the answers. */
	public boolean API_Unregister(int waitfor)
	{
		boolean any = false;
		auto_register = 0;
		// Loops over a copy, so the account list may change while accounts unregister.
		for (MainLogic.Account a : new java.util.ArrayList<MainLogic.Account>(mainthread.accounts))
			if (a.state == 1 || a.state == 2)
				any = mainthread.register(a, 0) || any;
		long end = Engine.now() + waitfor;
		// waitfor 0 or below does not wait; otherwise this polls every 20 ms until no request is
		// pending.
		while (Engine.now() < end && mainthread.pendingCount() > 0)
			Engine.sleep(20);
		return any;
	}

	/** The stack stops without unregistering. */
	public boolean API_NoUnregister()
	{
		mainthread.noUnregister = true;
		return true;
	}

	public boolean API_IsRegistered()
	{
		return API_IsRegisteredEx() == 2;
	}

	/** The settings' account: 0 not registered, 1 registering, 2 registered, 3 failed, 4 unregistering. */
	public int API_IsRegisteredEx()
	{
		// Only the first account, the one from the settings, counts; with no accounts this is 0.
		return mainthread.accounts.size() < 1 ? 0 : mainthread.accounts.get(0).state;
	}

	public boolean API_Registered()
	{
		return API_IsRegistered();
	}

	/** Why the last registration failed ("403 Forbidden"); extended adds the account. */
	public String API_GetRegFailReason(boolean extended)
	{
		for (MainLogic.Account a : mainthread.accounts)
			if (a.failReason.length() > 0)
				return extended ? a.user + "@" + mainthread.domain(a) + ": " + a.failReason : a.failReason;
		return "";
	}

	public int API_GetAccountRegState(String domain, String proxy, String username, String sipusername, boolean push, boolean strict)
	{
		MainLogic.Account a = mainthread.findAccount(sipusername.length() > 0 ? sipusername : username, domain.length() > 0 ? domain : proxy);
		return a == null ? (strict ? -1 : 0) : a.state;
	}

	public String API_GetAccountRegStateString(String domain, String proxy, String username, String sipusername, boolean push, boolean strict)
	{
		return mainthread.accountStatus(mainthread.findAccount(sipusername.length() > 0 ? sipusername : username, domain.length() > 0 ? domain : proxy));
	}

	public String API_GetProfileStatusText(String username)
	{
		return mainthread.accountStatus(mainthread.findAccount(username, ""));
	}

	public String API_GetGlobalStatus()
	{
		return mainthread.globalStatus();
	}

	/** Asks the server with OPTIONS; the answer comes as an OPTIONS event. */
	public void API_CheckConnection()
	{
		API_CapabilityRequest("", "");
	}

	/** Refreshes the registration now; false when not registered. */
	public boolean API_HTTPKeepAlive()
	{
		// Registers again only when already registered.
		return API_IsRegistered() && API_Register();
	}

	/** Sends a CRLF keep-alive to the server (or the given host:port) over the SIP socket. */
	public boolean API_NATKeepAlive(String server)
	{
		if (!mainthread.running)
			return false;
		// A server without a port gets 5060; with no server, the account's server is used.
		mainthread.sendText("\r\n\r\n", server.length() > 0 ? (server.indexOf(':') > 0 ? server : server + ":5060") : mainthread.serverHostPort(null));
		return true;
	}

	/** OPTIONS to the user at the server (the server itself when no user). */
	public boolean API_CapabilityRequest(String server, String username)
	{
		synchronized (mainthread)
		{
			MainLogic.Account a = mainthread.primary();
			if (!mainthread.running)
				return false;
			String host = server.length() > 0 ? server : mainthread.domain(a);
			String uri = "sip:" + (username.length() > 0 ? username + "@" : "") + host;
			SipMessage m = mainthread.request("OPTIONS", uri, mainthread.fromHeader(a, MainLogic.token(10)), "<" + uri + ">", MainLogic.token(20), 1, a);
			// When a server is given, the OPTIONS goes straight to it; otherwise it goes to the
			// account's server.
			mainthread.sendRequest(m, server.length() > 0 ? SipMessage.hostPortOf(uri) : mainthread.serverHostPort(a), null);
			return true;
		}
	}

	public String API_GetMySIPURI(boolean all)
	{
		StringBuilder sb = new StringBuilder();
		// With all false, only the first account is used. With no accounts, the URI comes from the
		// settings.
		for (MainLogic.Account a : all ? mainthread.accounts : mainthread.accounts.subList(0, Math.min(1, mainthread.accounts.size())))
			sb.append(sb.length() > 0 ? "," : "").append(mainthread.aor(a));
		return sb.length() > 0 ? sb.toString() : "sip:" + common.getSetting("username", "") + "@" + common.getSetting("serveraddress", "");
	}

	/** The local SIP address, ip:port. */
	public String API_GetAddress()
	{
		return mainthread.localIp + ":" + mainthread.localPort;
	}

	public boolean API_ServerIsMizu()
	{
		return mainthread.lastServer.contains("Quarivia");
	}

	public boolean API_PeerIsMizu(int line)
	{
		CallInfo c = mainthread.call(line);
		return c != null && c.lastReceived != null && (c.lastReceived.get("User-Agent") + c.lastReceived.get("Server")).contains("Quarivia");
	}

	/** The context the SIP transport uses for tls (the next connection); null goes back to the JVM's default. */
	public boolean API_SetSSLContext(SSLContext context)
	{
		mainthread.sslContext = context;
		return true;
	}

	public boolean API_Call(int line, String peer)
	{
		return API_Call(line, peer, -1, 2, 2) > 0;
	}

	public boolean API_Call(int line, String peer, int calltype)
	{
		return API_Call(line, peer, calltype, 2, 2) > 0;
	}

	public boolean API_CallEx(int line, String peer, int calltype)
	{
		return API_Call(line, peer, calltype, 2, 2) > 0;
	}

	/** Calls the peer (user name or SIP URI) on the line (-1: a free one); the line, or -1. */
	public int API_Call(int line, String peer, int calltype, int audiodirection, int videodirection)
	{
		return mainthread.call(line, peer, calltype, audiodirection, videodirection);
	}

	public boolean API_Accept(int line)
	{
		return mainthread.accept(line, false, -1, -1, -1);
	}

	public boolean API_AcceptStrict(int line)
	{
		return mainthread.accept(line, true, -1, -1, -1);
	}

	public int API_Accept(int line, int calltype, int strict, int audiodirection, int videodirection)
	{
		return mainthread.accept(line, strict > 0, calltype, audiodirection, videodirection) ? 1 : 0;
	}

	public boolean API_Reject(int line)
	{
		return mainthread.reject(line, 486, "Busy Here", "");
	}

	public boolean API_RejectEx(int line, String reason)
	{
		return mainthread.reject(line, 603, reason.length() > 0 ? reason : "Decline", "");
	}

	public boolean API_Ignore(int line)
	{
		return mainthread.ignore(line);
	}

	/** Forwards the incoming call with 302 to the peer. */
	public boolean API_Forward(int line, String peer)
	{
		// An empty peer forwards nothing.
		return peer.length() > 0 && mainthread.reject(line, 302, "Moved Temporarily", peer);
	}

	public boolean API_Hangup()
	{
		return API_Hangup(-1, "");
	}

	public boolean API_Hangup(int line)
	{
		return API_Hangup(line, "");
	}

	public boolean API_Hangup(int line, String reason)
	{
		return mainthread.hangup(line, reason);
	}

	public boolean API_Hold(int line, boolean hold)
	{
		return mainthread.hold(line, hold, 1);
	}

	/** direction: 0 inactive, 1 sendonly (hold), 2 sendrecv (resume), -1 toggle; media kind as the SDP carries it. */
	public int API_Hold(int line, int direction, int media)
	{
		CallInfo c = mainthread.call(line);
		// -1 toggles, and a missing call counts as not held. 0 and 1 hold; 2 and above resume.
		boolean hold = direction < 0 ? c != null && !c.hold : direction < 2;
		return mainthread.hold(line, hold, direction) ? 1 : 0;
	}

	public boolean API_HoldChange(int line)
	{
		return API_Hold(line, -1, 2) > 0;
	}

	public int API_IsOnHold(int line)
	{
		CallInfo c = mainthread.call(line);
		return c == null ? -1 : c.hold ? 1 : 0;
	}

	public boolean API_Mute(int line, boolean mute)
	{
		return API_MuteEx(line, mute, 4);
	}

	/** Mutes the microphone of the line (all lines when line is -2). */
	public boolean API_MuteEx(int line, boolean mute, int direction)
	{
		boolean any = false;
		// Line slots start at 1, and line -2 matches every call.
		for (int i = 1; i < mainthread.lines.length; i++)
		{
			CallInfo c = mainthread.lines[i];
			if (c != null && (line == -2 || c == mainthread.call(line)))
			{
				c.mute = mute;
				if (c.audio != null)
					c.audio.setMute(mute);
				any = true;
			}
		}
		return any;
	}

	public int API_Mute(int line, boolean mute, int direction)
	{
		return API_MuteEx(line, mute, direction) ? 1 : 0;
	}

	public int API_IsMuted(int line)
	{
		CallInfo c = mainthread.call(line);
		return c == null ? -1 : c.mute ? 1 : 0;
	}

	public boolean API_Dtmf(int line, String digits)
	{
		return mainthread.dtmf(line, digits);
	}

	/** SIP INFO with the text in the call of the line. */
	public boolean API_Info(int line, String msg)
	{
		synchronized (mainthread)
		{
			return mainthread.info(mainthread.call(line), "text/plain", msg);
		}
	}

	public boolean API_Transfer(int line, String peer)
	{
		return mainthread.transfer(line, peer);
	}

	public int API_Transfer(int line, String peer, int kind)
	{
		return mainthread.transfer(line, peer) ? 1 : 0;
	}

	/** Transfers the current line's call to the other connected line's peer. */
	public boolean API_TransferDialog()
	{
		CallInfo c = mainthread.call(-1);
		// Runs only with a current call; the first other speaking line's peer becomes the transfer
		// target.
		for (int i = 1; c != null && i < mainthread.lines.length; i++)
			if (mainthread.lines[i] != null && mainthread.lines[i] != c && mainthread.lines[i].state == CallInfo.SPEAKING)
				return mainthread.transfer(c.lineIndex, mainthread.lines[i].remoteUri);
		return false;
	}

	/** Adds a peer to the conference: calls it on a new line; the lines are marked for mixing. */
	public boolean API_Conf(String peer)
	{
		return API_ConfEx(-1, peer, true, -1);
	}

	/** add with an empty peer: the line joins (or with add false leaves) the conference. */
	public boolean API_ConfEx(int line, String peer, boolean add, int confline)
	{
		CallInfo c = mainthread.call(line);
		if (peer.length() > 0)
		{
			// The peer is called first, and its new line is the one that joins.
			int peerLine = mainthread.call(-3, peer, 0, 2, 2);
			if (peerLine < 1)
				return false;
			c = mainthread.lines[peerLine];
		}
		if (c == null)
			return false;
		c.conference = add;
		// Adding marks every speaking or held line. Each line's audio then follows its own flag,
		// so leaving affects only the line named.
		for (int i = 1; i < mainthread.lines.length; i++)
		{
			CallInfo l = mainthread.lines[i];
			if (add && l != null && (l.state == CallInfo.SPEAKING || l.state == CallInfo.HOLD))
				l.conference = true;
			if (l != null && l.audio != null)
				l.audio.setConference(l.conference);
		}
		return true;
	}

	public String API_GetCallerID()
	{
		return API_GetCallerID(-1);
	}

	public String API_GetCallerID(int line)
	{
		CallInfo c = mainthread.call(line);
		return c == null ? "" : c.peer;
	}

	/** kind 1: the peer's SIP URI, 2: its display name, else the user. */
	public String API_GetCallerID(int line, int kind)
	{
		CallInfo c = mainthread.call(line);
		return c == null ? "" : kind == 1 ? c.remoteUri : kind == 2 ? c.remoteDisplay : c.peer;
	}

	public String API_GetIncomingDisplay(int line)
	{
		CallInfo c = line > 0 ? mainthread.call(line) : mainthread.incomingCall();
		return c == null || !c.incoming ? "" : c.remoteDisplay.length() > 0 ? c.remoteDisplay : c.peer;
	}

	/** Why the call of the line (or the last call) ended. */
	public String API_GetDiscReasonText(String line)
	{
		CallInfo c = mainthread.call(Engine.parseInt(line, -1));
		// A line below 1, or one without a call, falls back to the last call unless the found call
		// has a reason.
		if (c == null || Engine.parseInt(line, -1) < 1)
			c = c != null && c.discReason.length() > 0 ? c : mainthread.lastCall;
		return c == null ? "" : c.discReason;
	}

	public String API_GetLastCallDetails()
	{
		return mainthread.lastCall == null ? "" : mainthread.lastCall.getDetails();
	}

	public String API_GetLastRecInvite()
	{
		return mainthread.lastRecInvite;
	}

	public String API_GetLastSentInvite()
	{
		return mainthread.lastSentInvite;
	}

	public String API_GetLastRecSIPMessage(String line)
	{
		CallInfo c = Engine.parseInt(line, -1) > 0 ? mainthread.call(Engine.parseInt(line, -1)) : null;
		return c != null && c.lastReceived != null ? c.lastReceived.toString() : mainthread.lastRecMessage;
	}

	/** dir 0: the last message received on the line, 1: sent; format 1: the start line only. */
	public String API_GetSIPMessage(int line, int dir, int format)
	{
		CallInfo c = mainthread.call(line);
		SipMessage m = c == null ? null : dir == 1 ? c.lastSent : c.lastReceived;
		String s = m == null ? (dir == 1 ? "" : mainthread.lastRecMessage) : m.toString();
		return format == 1 ? common.textBefore(s, "\r\n", true) : s;
	}

	public int API_GetLine()
	{
		return mainthread.currentLine;
	}

	public boolean API_SetLine(int line)
	{
		// Valid lines run from 1 to lines.length - 1; index 0 is not a line.
		if (line < 1 || line >= mainthread.lines.length)
			return false;
		mainthread.currentLine = line;
		return true;
	}

	/** The line by number or by call id. */
	public boolean API_SetLineEx(String line)
	{
		// The text is read as a line number first. A non-number is looked up as a Call-ID, and an
		// unknown one gives -1, which API_SetLine refuses.
		return API_SetLine(Engine.parseInt(line, CallIDToLine(line)));
	}

	/** The line past the visible ones, for a call the user does not see. */
	public int API_HiddenLine()
	{
		return mainthread.lines.length - 1;
	}

	public int CallIDToLine(String callid)
	{
		CallInfo c = mainthread.callById(callid);
		return c == null ? -1 : c.lineIndex;
	}

	public String LineToCallID(int line)
	{
		CallInfo c = mainthread.call(line);
		return c == null ? "" : c.callId;
	}

	/** The status text of the line; line -1 or 0: the global status. */
	public String API_GetStatus(int line)
	{
		return API_GetStatus(line, 0);
	}

	public String API_GetStatus(int line, int strict)
	{
		if (line < 1)
			return API_GetGlobalStatus();
		CallInfo c = mainthread.call(line);
		return c == null ? "Idle" : c.statusText();
	}

	/** The status id of the line: 0 idle, 1 calling, 2 ringing, 3 incoming, 4 speaking, 5 hold, 6 finished. */
	public int API_GetStatusId(int line)
	{
		CallInfo c = line < 1 ? mainthread.call(-1) : mainthread.call(line);
		return c == null ? 0 : c.state;
	}

	public int API_GetLineStatus(int line)
	{
		return API_GetStatusId(line);
	}

	public String API_GetLineStatusText(int line)
	{
		return line < 1 ? API_GetStatus(mainthread.currentLine) : API_GetStatus(line);
	}

	/** line,status,peer,display,callid,direction,seconds,reason */
	public String API_GetLineDetails(int line)
	{
		CallInfo c = mainthread.call(line);
		return c == null ? "" : c.getDetails();
	}

	public int API_GetCurrentConnectedCallCount()
	{
		return mainthread.getConnectedCallCount();
	}

	public boolean API_IsInCall()
	{
		return mainthread.hasCallInProgress();
	}

	public boolean API_IsSpeaking()
	{
		return mainthread.hasSpeakingCall();
	}

	/** "Name: value" added to the next request of the line (no line: the next call); empty clears. */
	public boolean API_SetSIPHeader(int line, String header)
	{
		CallInfo c = line > 0 ? mainthread.call(line) : null;
		String h = header.length() > 0 ? header.trim() + "\r\n" : "";
		// Headers accumulate, each ended by CRLF, until an empty header clears them.
		if (c != null)
			c.extraHeaders = h.length() > 0 ? c.extraHeaders + h : "";
		else
			mainthread.nextHeaders = h.length() > 0 ? mainthread.nextHeaders + h : "";
		return true;
	}

	/** A header of the last message received on the line (or of the last received at all). */
	public String API_GetSIPHeader(int line, String name)
	{
		CallInfo c = mainthread.call(line);
		SipMessage m = c != null && c.lastReceived != null ? c.lastReceived : SipMessage.parse(mainthread.lastRecMessage);
		return m == null ? "" : m.get(name);
	}

	public String API_GetSIPHeaderInternal(int line, String name)
	{
		return API_GetSIPHeader(line, name);
	}

	/** An SDP line ("a=x:y") for the next SDP of the line (no line: the next call); empty clears. */
	public boolean API_SetSDPField(int line, String field, int type)
	{
		CallInfo c = line > 0 ? mainthread.call(line) : null;
		String f = field.length() > 0 ? field.trim() + "\r\n" : "";
		if (c != null)
			c.sdpFields = f.length() > 0 ? c.sdpFields + f : "";
		else
			mainthread.nextSdpFields = f.length() > 0 ? mainthread.nextSdpFields + f : "";
		return true;
	}

	/** The values of the remote SDP's field ("m", "a", "c=" ...), one a line. */
	public String API_GetSDPField(int line, String field)
	{
		CallInfo c = mainthread.call(line);
		StringBuilder sb = new StringBuilder();
		// "m" and "m=" are the same field. The line "m=audio 4000 RTP/AVP 0" gives "audio 4000
		// RTP/AVP 0", and lines ended by LF alone split too.
		String f = field.endsWith("=") ? field : field + "=";
		for (String l : (c == null ? "" : c.remoteSdp).split("\r?\n"))
			if (l.startsWith(f))
				sb.append(sb.length() > 0 ? "\r\n" : "").append(l.substring(f.length()));
		return sb.toString();
	}

	/** A raw SIP message sent as it is to the server. */
	public boolean API_SendSIP(String msg)
	{
		if (!mainthread.running || msg.trim().length() < 1)
			return false;
		// Bare LF and CRLF line ends both become CRLF.
		mainthread.sendText(msg.replaceAll("\r?\n", "\r\n"), mainthread.serverHostPort(null));
		return true;
	}

	/** A request with the method msg (or a raw message) and a text body: inside the line's call, else to the server. */
	public boolean API_SendSIPMessage(int line, String msg, String body, String account)
	{
		// Text containing "SIP/2.0" is taken as a whole message and sent raw.
		if (msg.contains("SIP/2.0"))
			return API_SendSIP(msg);
		synchronized (mainthread)
		{
			CallInfo c = line > 0 ? mainthread.call(line) : null;
			if (c != null)
			{
				SipMessage m = mainthread.inDialog(c, msg.trim().toUpperCase());
				if (body.length() > 0)
					m.add("Content-Type", "text/plain").body = body;
				mainthread.sendRequest(m, mainthread.routeDest(c), c);
				return true;
			}
			// Uses the named account when it exists, else the primary one.
			MainLogic.Account a = account.length() > 0 && mainthread.findAccount(account, "") != null ? mainthread.findAccount(account, "") : mainthread.primary();
			SipMessage m = mainthread.request(msg.trim().toUpperCase(), "sip:" + mainthread.domain(a), mainthread.fromHeader(a, MainLogic.token(10)), "<" + mainthread.aor(a) + ">", MainLogic.token(20), 1, a);
			if (body.length() > 0)
				m.add("Content-Type", "text/plain").body = body;
			mainthread.sendRequest(m, mainthread.serverHostPort(a), null);
			return mainthread.running;
		}
	}

	/** User-to-User data (RFC 7433) in the next request of the line, or of the next call. */
	public boolean API_SetUUI(int line, String value, int fortarget)
	{
		return API_SetSIPHeader(line, value.length() > 0 ? "User-to-User: " + value + ";encoding=hex" : "");
	}

	/** An RTP header extension (RFC 8285) offered in the line's next SDP: a=extmap:id uri. */
	public boolean API_RTPHeaderExtension(int line, int profile, String extension)
	{
		CallInfo c = mainthread.call(line);
		if (c == null)
			return false;
		// profile becomes the extmap id, or 1 when it is not above 0. Profile 0 with extension 5
		// gives "a=extmap:1 urn:ietf:params:rtp-hdrext:5".
		c.rtpExtension = extension.length() > 0 ? "a=extmap:" + (profile > 0 ? profile : 1) + " " + extension + "\r\n" : "";
		return true;
	}

	public boolean API_RTPHeaderExtension(int line, int profile, int extension)
	{
		return API_RTPHeaderExtension(line, profile, extension > 0 ? "urn:ietf:params:rtp-hdrext:" + extension : "");
	}

	/** ED-137 push-to-talk state of the line (mode, the PTT type; -1 off) in the header extension of its RTP. */
	public boolean API_ED137PTT(int line, int mode, int pttid)
	{
		CallInfo c = mainthread.call(line);
		if (c == null || c.audio == null)
			return false;
		c.audio.headerExtension = AudioStream.ed137(mode, pttid);
		return true;
	}
	// ---- end registration and calls ----

	// ---- messaging, presence, contacts, blacklist ----
	/** Subscriptions by Call-ID: user, event package, local tag, remote tag, CSeq, Call-ID, time to renew ("" none). */
	java.util.Map<String, String[]> subscriptions = Collections.synchronizedMap(new java.util.LinkedHashMap<String, String[]>());
	/** Contacts by name: name, sip, phone, speed dial, presence. */
	java.util.Map<String, String[]> contacts = null;
	String presenceStatus = "", publishEtag = "";
	long publishRefreshAt = 0;

	/** An out-of-dialog request (MESSAGE, SUBSCRIBE, PUBLISH) to the user (sip URI, user or number); its Call-ID. sub: a subscription's dialog. */
	String sendOutside(String method, String user, String type, String body, String headers, String[] sub)
	{
		synchronized (mainthread)
		{
			MainLogic.Account a = mainthread.primary();
			String uri = user.startsWith("sip:") ? user : "sip:" + user + "@" + mainthread.domain(a);
			// A subscription reuses its Call-ID, local tag and remote tag, so a refresh stays in
			// the same dialog. Other requests get a fresh Call-ID and tag.
			String callId = sub != null && sub[5].length() > 0 ? sub[5] : MainLogic.token(20) + "@" + mainthread.localIp;
			// CSeq counts up per dialog: a new subscription stored with "0" sends 1, and its next
			// refresh sends 2.
			int cseq = sub != null ? Engine.parseInt(sub[4], 0) + 1 : 1;
			SipMessage m = mainthread.request(method, uri, mainthread.fromHeader(a, sub != null ? sub[2] : MainLogic.token(10)), "<" + uri + ">" + (sub != null && sub[3].length() > 0 ? ";tag=" + sub[3] : ""), callId, cseq, a);
			if (sub != null)
			{
				// Written back before sending, so the dialog's next request continues from this
				// CSeq.
				sub[4] = "" + cseq;
				sub[5] = callId;
			}
			MainLogic.addExtra(m, headers);
			if (body.length() > 0)
				m.add("Content-Type", type).body = body;
			mainthread.sendRequest(m, mainthread.serverHostPort(a), sub);
			// Returns "" when the stack is not running, and callers treat "" as not sent.
			return mainthread.running ? callId : "";
		}
	}

	/** SUBSCRIBE to the users' event package (comma or space separated); expires 0 ends them. */
	boolean subscribe(String users, String event, int expires)
	{
		boolean ok = false;
		for (String u : users.split("[,;\\s]+"))
		{
			String[] sub = null;
			// Searches a copy of the values, as other threads may change the synchronized map
			// meanwhile.
			for (String[] s : subscriptions.values().toArray(new String[0][]))
				if (s[0].equals(u) && s[1].equals(event))
					sub = s;
			// Empty names from the split are skipped, as is ending a subscription that does not
			// exist.
			if (u.length() < 1 || sub == null && expires == 0)
				continue;
			if (sub == null)
			{
				// The fields are user, event, local tag, remote tag, CSeq "0", Call-ID, and renew
				// time ("" for none yet).
				sub = new String[] { u, event, MainLogic.token(10), "", "0", MainLogic.token(20) + "@" + mainthread.localIp, "" };
				subscriptions.put(sub[5], sub);
			}
			String id = sendOutside("SUBSCRIBE", u, "", "", "Event: " + event + "\r\nExpires: " + expires + "\r\nAccept: " + (event.equals("presence") ? "application/pidf+xml" : event.equals("dialog") ? "application/dialog-info+xml" : "application/simple-message-summary"), sub);
			// A subscription that was ended, or could not be sent, leaves the map at once.
			if (expires == 0 || id.length() < 1)
				subscriptions.remove(sub[5]);
			ok = id.length() > 0 || ok;
		}
		return ok;
	}

	/** A request outside calls (MESSAGE, NOTIFY): false when not handled here. */
	boolean onMessagingRequest(SipMessage m)
	{
		String method = m.method(), from = SipMessage.userOf(m.get("From")), type = m.get("Content-Type").toLowerCase(Locale.ROOT);
		if (method.equals("MESSAGE"))
		{
			if (isBlocked(from, "chat"))
			{
				mainthread.respond(m, 603, "Decline", MainLogic.token(8), "", "");
				return true;
			}
			mainthread.respond(m, 200, "OK", MainLogic.token(8), "", "");
			if (type.contains("im-iscomposing"))
				common.sendNotification("COMPOSING," + from + "," + common.textBetween(m.body, "<state>", "</state>", false));
			else
				common.sendNotification((type.contains("ussd") ? "USSD," : "CHAT,") + from + "," + SipMessage.displayOf(m.get("From")) + "," + m.body.replace("\r\n", "\n").replace("\n", "\\n"));
			return true;
		}
		if (!method.equals("NOTIFY"))
			return false;
		// A NOTIFY is always answered 200, even for an unknown subscription.
		mainthread.respond(m, 200, "OK", null, "", "");
		String[] sub = subscriptions.get(m.get("Call-ID"));
		String user = sub != null ? sub[0] : from, event = m.get("Event").split(";")[0].trim();
		// The notifier's tag arrives in From and becomes the subscription's remote tag.
		if (sub != null)
			sub[3] = SipMessage.param(m.get("From"), "tag");
		if (m.get("Subscription-State").startsWith("terminated") && sub != null)
			subscriptions.remove(sub[5]);
		if (event.equals("presence"))
		{
			// Namespace prefixes are dropped first, so "<pidf:basic>" is found as "<basic>".
			String basic = common.textBetween(m.body.replaceAll("<(/?)\\w+:", "<$1"), "<basic>", "</basic>", false).trim();
			String note = common.textBetween(m.body.replaceAll("<(/?)\\w+:", "<$1"), "<note>", "</note>", false).trim();
			String[] c = contact(user);
			if (c != null)
				c[4] = note.length() > 0 ? note : basic;
			common.sendNotification("PRESENCE," + user + "," + basic + "," + note);
		}
		else if (event.equals("dialog"))
		{
			String state = common.textBetween(m.body, "<state>", "</state>", false);
			common.sendNotification("BLF," + user + "," + (state.length() > 0 ? state : "idle"));
		}
		else if (event.equals("message-summary"))
		{
			// A CRLF is appended so that a header on the body's last line still has an end to
			// match.
			String waiting = common.textBetween(m.body + "\r\n", "Messages-Waiting:", "\r\n", false).trim();
			String voice = common.textBetween(m.body + "\r\n", "Voice-Message:", "\r\n", false).trim();
			common.sendNotification("MWI," + waiting + "," + voice);
		}
		return true;
	}

	/** The final answer to a MESSAGE, SUBSCRIBE or PUBLISH sent. */
	void onMessagingAnswer(SipMessage req, SipMessage r)
	{
		String method = req.method();
		String[] sub = subscriptions.get(req.get("Call-ID"));
		if (method.equals("SUBSCRIBE") && sub != null)
		{
			if (r.status() >= 300)
				subscriptions.remove(sub[5]);
			else if (SipMessage.param(r.get("To"), "tag").length() > 0)
				sub[3] = SipMessage.param(r.get("To"), "tag");
			// The renew time follows the Expires granted, or 3600 s when the answer has none.
			sub[6] = "" + MainLogic.refreshAt(Engine.parseInt(r.get("Expires"), 3600));
			// 481 to a request inside an existing dialog (one with a To tag) means the dialog is
			// gone. Statuses of 300 or more already removed the entry, so subscribe starts a new
			// dialog.
			if (r.status() == 481 && SipMessage.param(req.get("To"), "tag").length() > 0)
				subscribe(sub[0], sub[1], Engine.parseInt(req.get("Expires"), 3600));
		}
		// A 412 to a refresh that carried an ETag makes the full presence be published again,
		// without SIP-If-Match.
		if (method.equals("PUBLISH") && r.status() == 412 && req.get("SIP-If-Match").length() > 0)
			API_SetPresenceStatus(presenceStatus);
		if (method.equals("PUBLISH") && r.status() < 300)
		{
			publishEtag = r.get("SIP-ETag");
			publishRefreshAt = MainLogic.refreshAt(Engine.parseInt(r.get("Expires"), 3600));
		}
		if (method.equals("MESSAGE") && !req.get("Content-Type").contains("iscomposing"))
			common.sendNotification("CHATREPORT," + SipMessage.userOf(req.get("To")) + "," + req.get("X-Msg-Id") + "," + r.status() + " " + r.reason());
		if (r.status() >= 300)
			common.log(3, "WARNING," + method + " to " + SipMessage.uriOf(req.get("To")) + ": " + r.first);
	}

	/** Renews the subscriptions and the published presence when their time has come (MainLogic.onTimer). */
	void refreshSubscriptions(long now)
	{
		for (String[] s : subscriptions.values().toArray(new String[0][]))
			if (now >= Engine.parseLong(s[6], Long.MAX_VALUE))
			{
				// The time is cleared before renewing, so a failed send is not retried on every
				// timer tick. A successful answer sets a new time.
				s[6] = "";
				subscribe(s[0], s[1], 3600);
			}
		if (publishRefreshAt > 0 && now >= publishRefreshAt)
		{
			publishRefreshAt = 0;
			sendOutside("PUBLISH", mainthread.aor(mainthread.primary()), "", "", "Event: presence\r\nExpires: 3600\r\nSIP-If-Match: " + publishEtag, null);
		}
	}

	/** True when the user is on the blacklist; a block event is sent. */
	boolean isBlocked(String user, String kind)
	{
		// Both sides are wrapped in commas so only whole entries match: "12" is not found in
		// "123,45".
		boolean b = user.length() > 0 && ("," + API_GetBlacklist() + ",").contains("," + user + ",");
		if (b)
			common.sendNotification("BLOCKED," + user + "," + kind);
		return b;
	}

	public boolean API_SendChat(int line, String peer, String msg)
	{
		return API_SendChat(line, peer, "", msg, 0);
	}

	public boolean API_SendChat(int line, String peer, String group, String msg)
	{
		return API_SendChat(line, peer, group, msg, 0);
	}

	/** SIP MESSAGE with the text to the peer (to each member of a comma separated group); msgid comes back in CHATREPORT. */
	public boolean API_SendChat(int line, String peer, String group, String msg, int msgid)
	{
		boolean ok = false;
		for (String p : (group.length() > 0 ? group : peer).split("[,;]"))
			if (p.trim().length() > 0)
				ok = sendOutside("MESSAGE", p.trim(), "text/plain", msg, msgid != 0 ? "X-Msg-Id: " + msgid : "", null).length() > 0 || ok;
		return ok;
	}

	/** The peer is told that the user is typing (RFC 3994). */
	public boolean API_SendChatIsComposing(int line, String peer)
	{
		return sendOutside("MESSAGE", peer, "application/im-iscomposing+xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<isComposing xmlns=\"urn:ietf:params:xml:ns:im-iscomposing\"><state>active</state><contenttype>text/plain</contenttype></isComposing>\r\n", "", null).length() > 0;
	}

	/** An SMS to the number, as a SIP MESSAGE. */
	public boolean API_SendSMS(int line, String peer, String msg)
	{
		return API_SendChat(line, peer, "", msg, 0);
	}

	public boolean API_SendSMS(int line, String peer, String msg, String from, int msgid)
	{
		return sendOutside("MESSAGE", peer, "text/plain", msg, (from.length() > 0 ? "P-Asserted-Identity: <sip:" + from + "@" + mainthread.domain(mainthread.primary()) + ">\r\n" : "") + (msgid != 0 ? "X-Msg-Id: " + msgid : ""), null).length() > 0;
	}

	public int API_SendSMS(int line, String peer, String msg, int msgid)
	{
		return API_SendSMS(line, peer, msg, "", msgid) ? 1 : 0;
	}

	/** A USSD string (3GPP TS 24.390 XML) by MESSAGE, or by INFO in the line's call when method is INFO. */
	public boolean API_SendUSSD(int line, String method, String ussd)
	{
		String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<ussd-data><language>en</language><ussd-string>" + ussd + "</ussd-string></ussd-data>\r\n";
		if (method.equalsIgnoreCase("INFO"))
			synchronized (mainthread)
			{
				return mainthread.info(mainthread.call(line), "application/vnd.3gpp.ussd+xml", body);
			}
		return sendOutside("MESSAGE", common.getSetting("ussdtarget", "ussd"), "application/vnd.3gpp.ussd+xml", body, "", null).length() > 0;
	}

	/** Opens a chat with the peer: its line is 0 (chats use no call line), -1 without a peer. */
	public int API_Chat(String peer)
	{
		return peer.length() > 0 ? 0 : -1;
	}

	/** Publishes the own presence (PIDF: basic open unless the status is offline/closed, the status as note). */
	public boolean API_SetPresenceStatus(String status)
	{
		presenceStatus = status;
		String basic = status.matches("(?i)offline|closed|invisible") ? "closed" : "open";
		String aor = mainthread.aor(mainthread.primary());
		String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" entity=\"" + aor + "\">\r\n<tuple id=\"t1\"><status><basic>" + basic + "</basic></status><note>" + status + "</note></tuple>\r\n</presence>\r\n";
		return sendOutside("PUBLISH", aor, "application/pidf+xml", body, "Event: presence\r\nExpires: 3600", null).length() > 0;
	}

	public String API_GetPresenceStatus()
	{
		return presenceStatus;
	}

	public boolean API_CheckPresence(String userlist)
	{
		return subscribe(userlist, "presence", 3600);
	}

	public boolean API_CheckBLF(String userlist)
	{
		return subscribe(userlist, "dialog", 3600);
	}

	public boolean API_DisableBLF(String userlist)
	{
		return subscribe(userlist, "dialog", 0);
	}

	/** Ends every subscription. */
	public boolean API_Unsubscribe()
	{
		boolean ok = false;
		for (String[] s : subscriptions.values().toArray(new String[0][]))
			ok = subscribe(s[0], s[1], 0) || ok;
		return ok;
	}

	/** Subscribes to the own message summary; the NOTIFY gives an MWI event. */
	public boolean API_CheckVoicemail(int line)
	{
		return subscribe(mainthread.primary().user, "message-summary", 3600);
	}

	/** The contacts, loaded from the contacts setting (one a line: name,sip,phone,speeddial). */
	java.util.Map<String, String[]> contacts()
	{
		// The contacts are loaded once; later changes go through this map and saveContacts.
		if (contacts == null)
		{
			contacts = Collections.synchronizedMap(new java.util.LinkedHashMap<String, String[]>());
			for (String l : common.getSetting("contacts", "").split("\\|"))
				if (l.trim().length() > 0)
					putContact(l);
		}
		return contacts;
	}

	String[] contact(String name)
	{
		// Looks up by name first, then by SIP user or phone number.
		String[] c = contacts().get(name);
		for (String[] x : contacts.values().toArray(new String[0][]))
			if (c == null && (x[1].equals(name) || x[2].equals(name)))
				c = x;
		return c;
	}

	boolean putContact(String line)
	{
		// split with -1 keeps trailing empty fields, so "bob,,555" keeps its empty SIP field.
		// copyOf pads to 5 fields with nulls, which become "" below.
		String[] f = java.util.Arrays.copyOf(line.trim().split(",", -1), 5);
		for (int i = 0; i < 5; i++)
			f[i] = f[i] == null ? "" : f[i].trim();
		// A line without a name is dropped, and a name already present is replaced.
		if (f[0].length() < 1)
			return false;
		contacts().put(f[0], f);
		return true;
	}

	/** Keeps the contacts in the settings and the contact list (their SIP users, else phones) in the engine. */
	boolean saveContacts()
	{
		StringBuilder sb = new StringBuilder(), list = new StringBuilder();
		for (String[] c : contacts().values().toArray(new String[0][]))
		{
			// Only name, SIP, phone and speed dial are stored, so presence lives only in memory.
			sb.append(sb.length() > 0 ? "|" : "").append(String.join(",", java.util.Arrays.copyOf(c, 4)));
			// The list holds each contact's SIP user, or its phone number when it has none.
			list.append(list.length() > 0 ? "," : "").append(c[1].length() > 0 ? c[1] : c[2]);
		}
		common.contactList = list.toString();
		return common.setSetting("contacts", sb.toString());
	}

	/** All contacts, one a line (name,sip,phone,speeddial), replacing the old ones. */
	public boolean API_SetContacts(String list)
	{
		contacts().clear();
		// CR, LF and '|' all separate contacts, so the stored form can be passed straight back in.
		for (String l : list.split("[\r\n|]+"))
			putContact(l);
		return saveContacts();
	}

	public String API_GetContacts()
	{
		StringBuilder sb = new StringBuilder();
		for (String[] c : contacts().values().toArray(new String[0][]))
			sb.append(String.join(",", c)).append("\r\n");
		return sb.toString();
	}

	/** name,sip,phone,speeddial */
	public boolean API_AddContact(String params)
	{
		return putContact(params) && saveContacts();
	}

	/** The contact's other fields: sip,phone,speeddial. */
	public boolean API_SetContact(String name, String params)
	{
		return putContact(name + "," + params) && saveContacts();
	}

	public boolean API_DelContact(String name)
	{
		return contacts().remove(name) != null && saveContacts();
	}

	/** name,sip,phone,speeddial,presence */
	public String API_GetContact(String name)
	{
		String[] c = contact(name);
		return c == null ? "" : String.join(",", c);
	}

	String contactField(String name, int i)
	{
		String[] c = contact(name);
		return c == null ? "" : c[i];
	}

	boolean setContactField(String name, int i, String value)
	{
		String[] c = contact(name);
		if (c == null)
			c = contacts().computeIfAbsent(name, k -> new String[] { k, "", "", "", "" });
		// Renaming moves the map entry to the new key, so the map stays keyed by name.
		if (i == 0)
			contacts.put(value, contacts.remove(c[0]));
		c[i] = value;
		// A presence change is not saved, in line with saveContacts, which leaves presence out.
		return i == 4 || saveContacts();
	}

	public String API_GetContactName(String name)
	{
		return contactField(name, 0);
	}

	public String API_GetContactSIP(String name)
	{
		return contactField(name, 1);
	}

	public String API_GetContactPhone(String name)
	{
		return contactField(name, 2);
	}

	public String API_GetContactSpeedDial(String name)
	{
		return contactField(name, 3);
	}

	/** The contact's presence: 0 offline (closed) or unknown, else 1. */
	public String API_GetContactPresence(String name)
	{
		// The pattern's empty alternative makes an unknown presence count as offline.
		return contactField(name, 4).matches("(?i)|offline|closed|invisible") ? "0" : "1";
	}

	public String API_GetContactPresenceStr(String name)
	{
		return contactField(name, 4);
	}

	public boolean API_SetContactName(String name, String value)
	{
		return setContactField(name, 0, value);
	}

	public boolean API_SetContactSIP(String name, String value)
	{
		return setContactField(name, 1, value);
	}

	public boolean API_SetContactPhone(String name, String value)
	{
		return setContactField(name, 2, value);
	}

	public boolean API_SetContactSpeedDial(String name, String value)
	{
		return setContactField(name, 3, value);
	}

	public boolean API_SetContactStatus(String name, String status)
	{
		return setContactField(name, 4, status);
	}

	/** The users (comma separated) become the contact list; their presence is asked for. */
	public boolean API_PushContactlist(String userlist)
	{
		for (String u : userlist.split("[,;\\s]+"))
			if (u.length() > 0 && contact(u) == null)
				putContact(u + "," + u);
		saveContacts();
		return API_CheckPresence(userlist);
	}

	/** Asks the server which contacts exist (TASK_API_REQ: SERVERCONTACTS event, existing/missing contacts). */
	public boolean API_NumExists()
	{
		contacts();
		saveContacts();
		new AsyncTask(common, AsyncTask.TASK_API_REQ, "numexists," + common.contactList);
		return common.contactList.length() > 0;
	}

	/** A new user's account settings (key=value lines) replace the account's; it registers with them. */
	public boolean API_NewUser(String userData)
	{
		API_Unregister(0);
		return API_SetParameters(userData) && API_Register();
	}

	/** Blocked callers and senders, comma separated. */
	public boolean API_SetBlacklist(String list)
	{
		// Semicolons and whitespace become commas: "a; b c" is stored as "a,b,c".
		return common.setSetting("blacklist", list.replaceAll("[;\\s]+", ","));
	}

	public String API_GetBlacklist()
	{
		return common.getSetting("blacklist", "");
	}

	public boolean API_AddToBlacklist(String user)
	{
		String b = API_GetBlacklist();
		// An entry already present returns true without writing.
		return ("," + b + ",").contains("," + user + ",") || API_SetBlacklist(b.length() > 0 ? b + "," + user : user);
	}
	// ---- end messaging ----

	// ---- audio devices and media ----
	/** The sound played locally (PlaySound, StreamSound*) and the ring tone. */
	AudioPlayer localPlayer = null;
	AudioStream.Sound localSound = null;
	AudioPlayer ringPlayer = null;
	static final String[] AUDIO_SLOTS = { "audioDeviceIn", "audioDeviceOut", "audioDeviceRing" };

	/** Device slots: 0 microphone, 1 speaker, 2 ringer; any other number lists every device. */
	public String API_GetAudioDeviceList(int slot)
	{
		return common.mixerNames(slot);
	}

	/** The slot's device: the one set, else the first that fits. */
	public String API_GetAudioDevice(int slot)
	{
		// An unknown slot counts as the speaker.
		slot = slot < 0 || slot > 2 ? 1 : slot;
		String d = common.getSetting(AUDIO_SLOTS[slot], "");
		return d.length() > 0 ? d : common.textBefore(common.mixerNames(slot), ",", true);
	}

	public boolean API_SetAudioDevice(int slot, String name)
	{
		return API_SetAudioDevice(slot, name, 1);
	}

	/** Sets the slot's device ("" the default); immediate moves the calls in progress to it. */
	public boolean API_SetAudioDevice(int slot, String name, int immediate)
	{
		// A non-empty name must match a device: an input device for slot 0, an output device
		// otherwise.
		if (slot < 0 || slot > 2 || name == null || (name.length() > 0 && common.findMixer(name, slot == 0) == null))
		{
			common.log(3, "WARNING,no audio device " + name + " for slot " + Engine.intToStr(slot));
			return false;
		}
		common.setSetting(AUDIO_SLOTS[slot], name);
		if (immediate != 0)
		{
			for (AudioStream s : AudioStream.of(common, -1))
				s.reopenDevices();
		}
		return true;
	}

	/** Checks the audio devices on async tasks; true when there are a microphone and a speaker. */
	public boolean API_AudioDevice()
	{
		runAudioTask(AsyncTask.TASK_REFRESH_MIXERS);
		runAudioTask(AsyncTask.TASK_GET_MIXER_INFO);
		return runAudioTask(AsyncTask.TASK_GET_AUDIO_CFG) == 3;
	}

	int runAudioTask(int type)
	{
		AsyncTask t = new AsyncTask(common, type);
		t.waitDefault();
		return t.taskResult;
	}

	public int API_GetVolume(int dev)
	{
		return API_GetVolume(dev, -2);
	}

	/** dev 0 microphone, 2 ringer, else speaker; a line of 0 or more gives that call's own volume. */
	public int API_GetVolume(int dev, int line)
	{
		List<AudioStream> l = AudioStream.of(common, line);
		// The ringer has no per-call volume, so dev 2 always gives the global value.
		if (line >= 0 && dev != 2 && !l.isEmpty())
			return dev == 0 ? l.get(0).volumeIn : l.get(0).volumeOut;
		return dev == 0 ? common.volumeIn : dev == 2 ? common.volumeRing : common.volumeOut;
	}

	public boolean API_SetVolume(int dev, int volume)
	{
		return API_SetVolume(dev, volume, -2);
	}

	/** Volume 0..100 (50 leaves the sound as it is); a line of 0 or more sets that call's own. */
	public boolean API_SetVolume(int dev, int volume, int line)
	{
		// Values are clamped, so 150 becomes 100 and -5 becomes 0.
		volume = Math.max(0, Math.min(100, volume));
		if (line >= 0)
		{
			List<AudioStream> l = AudioStream.of(common, line);
			for (AudioStream s : l)
			{
				// For a call's own volume, dev 0 sets the sent sound and any other dev sets the
				// received sound.
				if (dev == 0)
					s.volumeIn = volume;
				else
					s.volumeOut = volume;
			}
			return !l.isEmpty();
		}
		common.setIntSetting(dev == 0 ? "volumeIn" : dev == 2 ? "volumeRing" : "volumeOut", volume);
		AudioPlayer p = dev == 2 ? ringPlayer : localPlayer;
		// The microphone setting changes no player. The ringer setting changes the ring player,
		// the speaker setting the local player.
		if (p != null && dev != 0)
			p.volume = volume;
		return true;
	}

	public boolean API_SetVolumeIn(int volume)
	{
		return API_SetVolume(0, volume);
	}

	public boolean API_SetVolumeOut(int volume)
	{
		return API_SetVolume(1, volume);
	}

	/**
	 * Plays a sound file (WAV or another audio file, or raw 8 kHz 16-bit mono PCM) locally (on the
	 * named device, else the ringer with isring, else the speaker) and/or to the peer of the line's
	 * call in place of the microphone; looping repeats it until start 0 stops it; without async a
	 * single play returns at its end.
	 */
	public boolean API_PlaySound(int start, String file, int looping, boolean async, boolean islocal, boolean toremotepeer, int line, String audiodevice, boolean isring)
	{
		try
		{
			List<AudioStream> streams = AudioStream.of(common, line);
			// start 0 stops only the sides flagged: the peer's sound with toremotepeer, the local
			// one with islocal.
			if (start == 0)
			{
				for (AudioStream s : streams)
				{
					if (toremotepeer)
						s.peerSound = null;
				}
				if (islocal)
					stopLocalSound();
				return true;
			}
			byte[] pcm = AudioStream.loadPcm(common, file);
			// Fails when there is nothing to play to: no call on the line and no local play asked
			// for.
			if (pcm == null || (streams.isEmpty() && !islocal))
				return false;
			// last is both the sound waited on and the result. A local sound, set after the
			// peer's, is the one waited on.
			AudioStream.Sound last = null;
			for (AudioStream s : streams)
			{
				if (toremotepeer)
					s.peerSound = last = new AudioStream.Sound(pcm, looping != 0, false);
			}
			if (islocal)
				last = playLocal(new AudioStream.Sound(pcm, looping != 0, false), audiodevice.length() > 0 ? audiodevice : isring ? common.audioDeviceRing : common.audioDeviceOut, isring ? common.volumeRing : common.volumeOut);
			// At 8 kHz 16-bit mono, 16 bytes make 1 ms, so pcm.length / 16 is the length in ms. A
			// 32000-byte sound lasts 2000 ms, and the wait ends after at most 4000 ms even if
			// playback stalls.
			long until = Engine.currentTimeMs() + pcm.length / 16 + 2000;
			// Only a single, non-async play waits, since a looping sound never ends. last is null
			// when nothing could be started.
			while (!async && looping == 0 && last != null && !last.stopped && last.pos < last.len && Engine.currentTimeMs() < until)
				Engine.sleep(20);
			common.log(5, "EVENT,play sound " + file + " line " + Engine.intToStr(line) + (islocal ? " local" : "") + (toremotepeer ? " to peer" : ""));
			return last != null;
		}
		catch (Throwable e)
		{
			common.logException(3, "API_PlaySound", e);
			return false;
		}
	}

	/** Plays the sound locally in place of the one before; null when there is no device. */
	AudioStream.Sound playLocal(AudioStream.Sound snd, String device, int volume)
	{
		// Only one local sound plays at a time, so the previous player is closed first.
		stopLocalSound();
		AudioPlayer p = new AudioPlayer(common, device);
		// When the device cannot be opened, localPlayer stays null from stopLocalSound.
		if (!p.open())
			return null;
		p.volume = volume;
		p.play(snd);
		localPlayer = p;
		localSound = snd;
		return snd;
	}

	void stopLocalSound()
	{
		AudioPlayer p = localPlayer;
		// The field is cleared before the close, so nothing picks up the player while it closes.
		localPlayer = null;
		AudioStream.closeAudio(common, p, null, false);
	}

	/**
	 * Streams pieces of sound (raw 8 kHz 16-bit mono PCM, or a whole WAV): where 2 plays them
	 * locally, 3 locally and to the peer, else to the peer of the line's call; length 0 ends it.
	 */
	public boolean API_StreamSoundBuff(int line, int where, byte[] data, int len)
	{
		try
		{
			// len never exceeds the buffer, and null data counts as length 0, which ends the
			// stream.
			len = data == null ? 0 : Math.min(len, data.length);
			// A buffer that starts with "RIFF" and is longer than 12 bytes is taken as a WAV file
			// and decoded whole to PCM here.
			if (len > 12 && data[0] == 'R' && data[1] == 'I' && data[2] == 'F' && data[3] == 'F')
			{
				data = AudioStream.pcmStream(new java.io.ByteArrayInputStream(data, 0, len)).readAllBytes();
				len = data.length;
			}
			boolean ok = false;
			// where 0, 1 and 3 feed the peer; 2 and 3 (bit value 2) also play locally.
			if (where != 2)
			{
				for (AudioStream s : AudioStream.of(common, line))
				{
					s.peerSound = feed(s.peerSound, data, len);
					ok = true;
				}
			}
			if ((where & 2) != 0)
			{
				AudioStream.Sound snd = feed(localSound, data, len);
				// A sound still being fed and played just takes the data. Otherwise the sound
				// starts on a new local player.
				ok = snd == localSound && localPlayer != null && localPlayer.isPlaying() || playLocal(snd, common.audioDeviceOut, common.volumeOut) != null;
			}
			return ok;
		}
		catch (Throwable e)
		{
			common.logException(3, "API_StreamSoundBuff", e);
			return false;
		}
	}

	AudioStream.Sound feed(AudioStream.Sound snd, byte[] data, int len)
	{
		// A new sound starts when there is none, or when the old one was ended or stopped.
		if (snd == null || !snd.feeding || snd.stopped)
			snd = new AudioStream.Sound(new byte[0], false, true);
		if (len > 0)
			snd.append(data, 0, len);
		else
			snd.end();
		return snd;
	}

	/** Streams sound from in (see API_StreamSoundBuff) until it ends: where 2 locally, else to the peer of the line's call. */
	public boolean API_StreamSoundStream(int line, int where, InputStream in)
	{
		List<AudioStream> l = AudioStream.of(common, line);
		if (in == null || (where != 2 && l.isEmpty()))
			return false;
		AudioStream.Sound snd = AudioStream.streamSound(common, in);
		if (where == 2)
			return playLocal(snd, common.audioDeviceOut, common.volumeOut) != null;
		// Only the first stream of the line gets the sound.
		l.get(0).peerSound = snd;
		return true;
	}

	public boolean API_VoiceRecord(int startstop, int now, String filename)
	{
		return API_VoiceRecord(startstop, now, filename, -2);
	}

	/**
	 * startstop 0 stops; 1 records the sent audio, 2 the received, 3 both (stereo) to a WAV file
	 * (the name given, else one made up in the recording folder). For all lines (line below 0)
	 * and now 0, the calls that start later are recorded too.
	 */
	public boolean API_VoiceRecord(int startstop, int now, String filename, int line)
	{
		// Out-of-range values record both directions.
		if (startstop < 0 || startstop > 3)
			startstop = 3;
		List<AudioStream> l = AudioStream.of(common, line);
		// Stored as the recordCalls setting so calls that start later are recorded too; a stop for
		// all lines clears it.
		if (line < 0 && (now == 0 || startstop == 0))
			common.setIntSetting("recordCalls", startstop);
		if (filename != null && filename.length() > 0 && !new java.io.File(filename).isAbsolute())
			filename = common.recordDirPath() + filename;
		for (AudioStream s : l)
		{
			if (startstop == 0 && s.call != null && s.recordOf == null)
				siprecStop(s.call);
			if (startstop == 0)
				s.stopRecording();
			else
				s.startRecording(l.size() > 1 ? "" : filename, startstop);
		}
		// The mode for later calls (all lines, now 0) succeeds even when no call runs yet.
		return startstop == 0 || !l.isEmpty() || (line < 0 && now == 0);
	}

	/** record above 0 records all calls (both directions), 0 stops. */
	public boolean API_Record(int record)
	{
		return API_VoiceRecord(record > 0 ? 3 : 0, 0, "", -2);
	}

	public String API_GetLastRecFileName()
	{
		return common.lastRecFile;
	}

	/** Deletes the last recording. */
	public boolean API_RecFiles_Del()
	{
		boolean ok = common.lastRecFile.length() > 0 && common.fileExists(common.lastRecFile);
		common.deleteFile(common.lastRecFile);
		return ok;
	}

	/** Deletes all recordings. */
	public boolean API_RecFiles_Clear()
	{
		for (java.io.File f : recFiles(""))
			f.delete();
		return true;
	}

	/** The files named (comma separated; relative to the recording folder), or all recordings. */
	java.io.File[] recFiles(String list)
	{
		if (list == null || list.trim().length() < 1)
		{
			// listFiles gives null when the folder does not exist, which becomes an empty list.
			java.io.File[] a = new java.io.File(common.recordDirPath()).listFiles((d, n) -> n.endsWith(".wav"));
			return a == null ? new java.io.File[0] : a;
		}
		String[] n = list.split(",");
		java.io.File[] r = new java.io.File[n.length];
		for (int i = 0; i < n.length; i++)
			r[i] = new java.io.File(n[i].trim()).isAbsolute() ? new java.io.File(n[i].trim()) : new java.io.File(common.recordDirPath() + n[i].trim());
		return r;
	}

	public boolean API_RecFiles_Upload()
	{
		return API_RecFiles_UploadEx("", "");
	}

	/** Uploads the files (see recFiles) into the folder URL (else recUploadUrl): HTTP PUT, or FTP. */
	public boolean API_RecFiles_UploadEx(String filelist, String url)
	{
		if (url == null || url.length() < 1)
			url = common.recUploadUrl;
		java.io.File[] files = recFiles(filelist);
		boolean ok = files.length > 0 && url.length() > 0;
		// The first failed upload ends the loop and makes the result false.
		for (int i = 0; ok && i < files.length; i++)
		{
			try
			{
				// ";type=i" asks FTP for a binary transfer, so WAV bytes arrive unchanged.
				java.net.URLConnection c = new java.net.URL(url + (url.endsWith("/") ? "" : "/") + files[i].getName() + (url.startsWith("ftp:") ? ";type=i" : "")).openConnection();
				c.setDoOutput(true);
				if (c instanceof java.net.HttpURLConnection)
					((java.net.HttpURLConnection) c).setRequestMethod("PUT");
				try (java.io.OutputStream o = c.getOutputStream())
				{
					java.nio.file.Files.copy(files[i].toPath(), o);
				}
				// An HTTP status of 300 or more fails the upload like an exception.
				if (c instanceof java.net.HttpURLConnection && ((java.net.HttpURLConnection) c).getResponseCode() >= 300)
					throw new java.io.IOException("HTTP " + ((java.net.HttpURLConnection) c).getResponseCode());
				common.log(5, "EVENT,uploaded " + files[i] + " to " + url);
			}
			catch (Throwable e)
			{
				common.logException(3, "RecFiles upload " + files[i], e);
				ok = false;
			}
		}
		return ok;
	}

	public String API_VAD()
	{
		return API_VAD(-1);
	}

	/** VAD,line,sending voice (0/1),its level,receiving voice (0/1),its level; ";" between calls. */
	public String API_VAD(int line)
	{
		return mediaInfo(line, true);
	}

	/** RTPSTAT,line,sent packets,bytes,received packets,bytes,lost,jitter ms; ";" between calls. */
	public String API_RTPStat(int line)
	{
		return mediaInfo(line, false);
	}

	String mediaInfo(int line, boolean vad)
	{
		String r = "";
		for (AudioStream s : AudioStream.of(common, line))
			r += (r.length() > 0 ? ";" : "") + (vad ? s.vad() : s.rtpStat());
		return r;
	}

	public boolean API_StartRing(int line)
	{
		return ring(true, line, false);
	}

	public boolean API_StopRing(int line)
	{
		return ring(false, line, false);
	}

	/** Starts or stops the ring tone (outgoing: the ringback tone) on an async task. */
	public boolean ring(boolean start, int line, boolean outgoing)
	{
		// The tone runs on an async task, so the caller does not wait for the audio device to
		// open.
		AsyncTask t = new AsyncTask(common);
		t.taskType = AsyncTask.TASK_PLAY_RINGTONE;
		t.boolParam = start;
		t.intParam1 = line;
		t.stringParam2 = outgoing ? "outgoingcall" : "";
		t.start();
		return true;
	}

	/**
	 * Plays the ring tone looped, or stops it: the ringTone file, else 2 s of 440+480 Hz every 6 s,
	 * on the ringer; outgoing the ringbackTone file, else 1 s of 425 Hz every 5 s, on the speaker.
	 */
	public synchronized void PlayRingToneInner(boolean start, int line, boolean outgoing)
	{
		AudioPlayer p = ringPlayer;
		ringPlayer = null;
		// Any tone playing is always closed first, so start true replaces it and start false only
		// stops it.
		AudioStream.closeAudio(common, p, null, false);
		if (!start)
			return;
		String f = outgoing ? common.ringbackTone : common.ringTone;
		byte[] pcm = f.length() > 0 ? AudioStream.loadPcm(common, f) : null;
		if (pcm == null)
			pcm = outgoing ? AudioStream.tone(425, 425, 1000, 4000) : AudioStream.tone(440, 480, 2000, 4000);
		p = new AudioPlayer(common, outgoing ? common.audioDeviceOut : common.audioDeviceRing);
		if (!p.open())
			return;
		p.volume = outgoing ? common.volumeOut : common.volumeRing;
		p.play(new AudioStream.Sound(pcm, true, false));
		ringPlayer = p;
		common.log(5, "EVENT,ring tone line " + Engine.intToStr(line) + (outgoing ? " outgoing" : ""));
	}

	/** Speaker mode moves the calls' audio to the ringer device (slot 2), e.g. the loudspeakers. */
	public boolean API_SetSpeakerMode(boolean on)
	{
		common.audioRoute = on ? 2 : 0;
		for (AudioStream s : AudioStream.of(common, -1))
			s.reopenDevices();
		return true;
	}

	/** -1 without a call; 0 with one, as the calls' RTP is plain (no SRTP). */
	public int API_IsEncrypted()
	{
		return AudioStream.of(common, -1).isEmpty() ? -1 : 0;
	}

	/** SIPREC sessions: SRC legs sending recorded calls to the recording server, and SRS calls received. */
	List<SiprecSession> siprec = new java.util.concurrent.CopyOnWriteArrayList<SiprecSession>();
	CallInfo siprecPending = null;
	int ringLine = -1;

	/** MainLogic.setState calls this on every change: ring tones and SIPREC. */
	public void callStateChanged(CallInfo c)
	{
		try
		{
			// An incoming call rings unless ignored. An outgoing call that rings without a remote
			// SDP has no early media, so the ringback tone is played locally.
			if (c.state == CallInfo.INCOMING && !c.ignored || (c.state == CallInfo.RINGING && c.remoteSdp.length() < 1))
			{
				// ringLine records which line rings, so a state change on another line does not
				// stop the tone.
				ringLine = c.lineIndex;
				ring(true, c.lineIndex, !c.incoming);
			}
			else if (c.lineIndex == ringLine)
			{
				ringLine = -1;
				ring(false, c.lineIndex, !c.incoming);
			}
			if (c.state == CallInfo.INCOMING && !c.ignored && c.invite != null && c.invite.body.contains("application/rs-metadata+xml"))
			{
				// The metadata XML starts after the blank line that ends its part's headers and
				// ends before the next boundary line.
				String xml = common.textAfter(common.textAfter(c.invite.body, "application/rs-metadata+xml", false), "\r\n\r\n", false);
				SiprecSession s = new SiprecSession(SiprecSession.MODE_SRS, c);
				s.recvCount++;
				siprec.add(s);
				common.sendNotification(s.buildNotification(common.textBefore(xml, "\r\n--", true)));
			}
			if (c.state == CallInfo.FINISHED)
				siprecStop(c);
		}
		catch (Throwable e)
		{
			common.logException(3, "callStateChanged", e);
		}
	}

	/** A recorded call goes to the recording server (siprecServer) too: a new line calls it (see siprecInvite). */
	void siprecStart(CallInfo rc)
	{
		if (common.siprecServer.length() < 1 || mainthread == null)
			return;
		// A call already recorded, or a recording leg itself, gets no second SRC leg.
		for (SiprecSession s : siprec)
		{
			if (s.call == rc || s.peerCall == rc)
				return;
		}
		synchronized (mainthread)
		{
			// siprecInvite reads the pending call while call() builds the INVITE, all under the
			// engine's lock. The current line is put back so the recording leg does not become the
			// user's line.
			int cur = mainthread.currentLine;
			siprecPending = rc;
			mainthread.call(-1, common.siprecServer, 0, 2, 2);
			siprecPending = null;
			mainthread.currentLine = cur;
		}
	}

	/** MainLogic.sendInvite calls this: the INVITE of an SRC leg gets the recording metadata (multipart). */
	public void siprecInvite(CallInfo c, SipMessage m)
	{
		CallInfo rc = siprecPending;
		if (rc == null)
			return;
		// The pending call is taken once, so later INVITEs of other calls stay plain.
		siprecPending = null;
		SiprecSession s = new SiprecSession(SiprecSession.MODE_SRC, c);
		s.peerCall = rc;
		// The boundary parameter is the delimiter without its leading "--", and the last delimiter
		// gets "--" appended (multipart, RFC 2046).
		String delimiter = "--quarivia-siprec";
		m.set("Content-Type", "multipart/mixed;boundary=" + delimiter.substring(2)).add("Require", "siprec");
		m.set("Contact", m.get("Contact") + ";+sip.src");
		m.body = delimiter + "\r\nContent-Type: application/sdp\r\n\r\n" + m.body + delimiter + "\r\nContent-Type: application/rs-metadata+xml\r\nContent-Disposition: recording-session\r\n\r\n" + s.buildXml() + delimiter + "--\r\n";
		s.sentCount++;
		siprec.add(s);
	}

	/** The stream of the call that an SRC leg sends, or null. */
	AudioStream siprecSource(CallInfo c)
	{
		for (SiprecSession s : siprec)
		{
			if (s.mode == SiprecSession.MODE_SRC && s.call == c && s.peerCall != null)
				return s.peerCall.audio;
		}
		return null;
	}

	/** Ends the SIPREC sessions of the call, hanging up its SRC leg. */
	void siprecStop(CallInfo c)
	{
		for (SiprecSession s : siprec)
		{
			if (s.call != c && s.peerCall != c)
				continue;
			// The list is copy-on-write, so removing during this loop is allowed and the loop
			// still sees every session it began with.
			siprec.remove(s);
			// The SRC leg is hung up only when the recorded call ends. When the SRC leg itself
			// ends, just its session is removed.
			if (s.peerCall == c && s.call.state != CallInfo.FINISHED)
				API_Hangup(s.call.lineIndex);
		}
	}
	// ---- end media ----

	// ---- files, HTTP, licence ----
	/** A file name without a path names a file in the data directory. */
	String dataPath(String name)
	{
		return new java.io.File(name).isAbsolute() ? name : common.dataDir + name;
	}

	/** Writes the text (or, with data, the bytes) by a file write task; API_LoadFile of the file waits for it. */
	void queueFileWrite(String path, String text, byte[] data)
	{
		synchronized (common)
		{
			// The path is wrapped in commas so that API_LoadFile matches whole names only. It is
			// added before the task starts, so a load right after a save already waits.
			common.pendingFiles = common.pendingFiles + "," + path + ",";
		}
		if (data == null)
		{
			new AsyncTask(common, AsyncTask.TASK_WRITE_TEXT_FILE, text, path);
			return;
		}
		AsyncTask t = new AsyncTask(common);
		t.taskType = AsyncTask.TASK_WRITE_BINARY_FILE;
		t.data = data;
		t.intParam1 = data.length;
		t.stringParam1 = path;
		t.start();
	}

	/** Saves the text in the file (in the data directory when the name has no path). */
	public boolean API_SaveFile(String name, String content)
	{
		if (name.length() < 1)
			return false;
		queueFileWrite(dataPath(name), content, null);
		return true;
	}

	/** As API_SaveFile, each character written as one byte (ISO-8859-1), so the text can carry binary data. */
	public boolean API_SaveFileRaw(String name, String content)
	{
		if (name.length() < 1)
			return false;
		// ISO-8859-1 turns each char 0..255 into one byte of the same value.
		queueFileWrite(dataPath(name), "", content.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
		return true;
	}

	/** The file's text once a queued write of it has finished; "" when there is none. */
	public String API_LoadFile(String name)
	{
		String path = dataPath(name);
		// Waits at most 500 × 10 ms = 5 s, then reads the file as it is.
		for (int i = 0; i < 500 && common.pendingFiles.contains("," + path + ","); i++)
			Engine.sleep(10);
		return common.loadFile(path);
	}

	/** The file's address on the file server (setting fileserver, a base URL); "" when none is set. */
	String remoteFileUrl(String name)
	{
		String server = common.getSetting("fileserver", "");
		// The name is URL-encoded with form encoding (a space becomes '+') and appended to the
		// base URL unchanged.
		return server.length() < 1 || name.length() < 1 ? "" : server + java.net.URLEncoder.encode(name, java.nio.charset.StandardCharsets.UTF_8);
	}

	/** Stores the text on the file server by a POST to the file's address. */
	public boolean API_SaveFileRemote(String name, String content)
	{
		String url = remoteFileUrl(name);
		int[] st = new int[1];
		if (url.length() > 0)
			common.httpExchange(url, Engine.strToBytes(content), st);
		// Only 200..299 count as success. With no file server, st stays 0 and the result is false.
		return st[0] / 100 == 2;
	}

	/** Starts loading the file from the file server; its text comes as an ANSWER event. */
	public boolean API_LoadFileRemote(String name)
	{
		return API_HTTPReqAsync(remoteFileUrl(name), "");
	}

	public String API_LoadFileRemoteSync(String name)
	{
		String url = remoteFileUrl(name);
		return url.length() < 1 ? "ERROR: no fileserver" : common.httpRequest(url, "");
	}

	public String API_HTTPGet(String url)
	{
		return common.httpRequest(url, "");
	}

	/** True when the server took the POST (HTTP 2xx). */
	public boolean API_HTTPPost(String url, String data)
	{
		int[] st = new int[1];
		common.httpExchange(url, Engine.strToBytes(data), st);
		// A failed request leaves the status outside 200..299, so the result is false.
		return st[0] / 100 == 2;
	}

	/** The answer of a POST of data (a GET when data is empty), or "ERROR: ...". */
	public String API_HTTPReq(String url, String data)
	{
		return common.httpRequest(url, data);
	}

	/** Starts the request; its answer comes as an ANSWER event (API_Poll and the API clients). */
	public boolean API_HTTPReqAsync(String url, String data)
	{
		if (url.length() < 1)
			return false;
		new AsyncTask(common, AsyncTask.TASK_HTTP_REQ, url, data);
		return true;
	}

	public boolean API_HTTPReqAsyncFavafone(String url, String data)
	{
		return API_HTTPReqAsync(url, data);
	}

	/** True: the phone is unlicensed. The licence server is asked once; its refusal stands. */
	public boolean API_HasLicenseLimit()
	{
		if (!common.lccChecked)
			common.checkLicense("");
		return true;
	}

	/** Why no licence is in force, e.g. the licence server's refusal. */
	public String API_LcExpired()
	{
		API_HasLicenseLimit();
		return common.lccError;
	}

	/** A key can be entered when there is a licence server to check it. */
	public boolean API_CanShowLicKeyUserInput()
	{
		return common.getSetting("licenseserver", "").length() > 0;
	}

	/** Sends the key to the licence server by the key input task; no key makes the phone licensed. */
	public boolean API_EnterLicKey(String key)
	{
		new AsyncTask(common, AsyncTask.TASK_USER_LICENSE_KEY_INPUT, key).waitDefault();
		return false;
	}
	// ---- end files ----

	// ---- video ----
	/** The call of the line (below 1: the current call), null without one. */
	CallInfo videoCall(int line)
	{
		return mainthread == null ? null : mainthread.call(line);
	}

	/** The call with the peer (user name or URI; "" the current call). */
	CallInfo videoCall(String peer)
	{
		for (int i = 1; mainthread != null && i < mainthread.lines.length; i++)
		{
			CallInfo c = mainthread.lines[i];
			if (c != null && peer.length() > 0 && (c.peer.equals(peer) || c.remoteUri.contains(peer)))
				return c;
		}
		// A named peer with no match gives null; an empty peer gives the current call.
		return peer.length() > 0 ? null : videoCall(-1);
	}

	/**
	 * Adds video to the call of the line: calltype 4 the screen, else the camera; direction 1 send, 2 both,
	 * 3 show. Starts at once when the peer's SDP has video, else offers it with a re-INVITE and starts when
	 * the answer comes.
	 */
	public boolean API_AddVideo(int line, int calltype, int direction)
	{
		CallInfo c = videoCall(line);
		if (c == null)
			return false;
		c.video = true;
		// When the peer's SDP already carries video, it starts now. Otherwise videoType is kept
		// for when the re-INVITE's answer comes.
		if (common.sdpPort(c.getSendSdp(), 0) > 0)
			return common.startVideo(c, calltype == 4 ? 4 : 3, direction);
		c.videoType = calltype == 4 ? 4 : 3;
		synchronized (mainthread)
		{
			mainthread.reinvite(c);
		}
		return true;
	}

	/** Where the relay hands on the peer's video RTP for playback, as address:port; "" when nothing does. */
	public String API_GetVideoRTPAddrForPlayback()
	{
		CallInfo c = common.videoEndpoint;
		return c == null || c.relay == null || c.relay.playbackPort < 1 ? "" : "127.0.0.1:" + c.relay.playbackPort;
	}

	/** True when a ringing incoming call offers video. */
	public boolean API_IsIncomingVideo()
	{
		CallInfo c = mainthread == null ? null : mainthread.getIncomingCall();
		return c != null && common.sdpPort(c.getSendSdp(), 0) > 0;
	}

	/** Sends one video RTP packet to the peer of the line's call from its video port. */
	public boolean API_SendVideoRTP(int line, byte[] data, int len)
	{
		try
		{
			CallInfo c = videoCall(line);
			if (c == null || c.openVideo() < 1 || common.sdpPort(c.getSendSdp(), 0) < 1)
				return false;
			// The destination is taken from the SDP once and then kept.
			if (c.relay.peer == null)
				c.relay.peer = new java.net.InetSocketAddress(common.sdpAddress(c.getSendSdp()), common.sdpPort(c.getSendSdp(), 0));
			return c.relay.send(data, len);
		}
		catch (Throwable e)
		{
			common.logException(3, "API_SendVideoRTP", e);
			return false;
		}
	}

	public boolean API_StopVideo(int line, int direction)
	{
		return common.stopVideo(line, direction);
	}

	/**
	 * Takes or refuses (accept 0) video on the incoming or current call, starting it in the direction when
	 * the call runs; remember keeps the choice for the automatic start (setting videoaccept).
	 */
	public boolean API_VideoAccept(int accept, int direction, boolean remember)
	{
		// Uses the ringing call first, else the current one.
		CallInfo c = mainthread == null || mainthread.getIncomingCall() == null ? videoCall(-1) : mainthread.getIncomingCall();
		// The choice is saved even when there is no call.
		if (remember)
			common.saveNote("videoaccept", Engine.intToStr(accept));
		if (c == null)
			return false;
		c.video = c.videoAccepted = accept > 0;
		c.setDirections(-1, direction);
		// Refusing stops the shown video. Accepting starts it only in a running or held call.
		if (accept < 1)
			common.stopVideo(c.lineIndex, 2);
		else if (c.state == CallInfo.SPEAKING || c.state == CallInfo.HOLD)
			common.startVideo(c, 0, direction);
		return true;
	}

	/** Shows the video the peer of the current call sends. */
	public boolean API_VideoDisplayAccept()
	{
		CallInfo c = videoCall(-1);
		return c != null && common.startVideo(c, 0, 3);
	}

	public String API_VideoGetCodec()
	{
		return common.getCodecName(common.getCodecType(common.videoCodecOut));
	}

	/** The file container that suits the video codec (mp4, webm, ...). */
	public String API_VideoGetCointainer()
	{
		return Engine.VIDEO_CONTAINERS[-1020 - common.getCodecType(common.videoCodecOut)];
	}

	public int API_VideoGetPayload()
	{
		return common.getPayloadType(common.videoCodecOut);
	}

	/** True when the peer of the line's call (below 1: the current call) sends or offers video. */
	public boolean API_GetIncomingVideoEndpoint(int line)
	{
		CallInfo c = videoCall(line);
		return c != null && common.sdpPort(c.getSendSdp(), 0) > 0;
	}

	public String API_GetVideoDevice()
	{
		return common.videoDevice;
	}

	public String API_GetVideoDeviceList(int async, boolean strict)
	{
		return common.listVideoDevices(async, strict);
	}

	/** True while video runs on the line (below 1: on any line). */
	public boolean API_GetVideoEndpoint(int line)
	{
		CallInfo c = common.videoEndpoint;
		return c != null && common.videoStatus > 0 && (line < 1 || c.lineIndex == line);
	}

	/** Shares the screen into the call with the peer ("" the current call). */
	public boolean API_ScreenShare(String peer)
	{
		CallInfo c = videoCall(peer);
		return c != null && API_AddVideo(c.lineIndex, 4, 1);
	}

	/** Shows the screen the peer shares. */
	public boolean API_ScreenShareAccept(String peer)
	{
		CallInfo c = videoCall(peer);
		return c != null && common.startVideo(c, 0, 3);
	}

	/** Refuses the peer's screen share: its video is no longer shown. */
	public boolean API_ScreenShareReject(String peer)
	{
		CallInfo c = videoCall(peer);
		return c != null && common.stopVideo(c.lineIndex, 3);
	}

	public boolean API_SetVideoDevice(String name)
	{
		return common.setSetting("videoDevice", name);
	}

	/** Calls the peer with video from the screen. */
	public boolean API_SoftphoneScreenshare(String peer)
	{
		// under the SIP engine's lock: the answer's media start finds the call's type set
		synchronized (mainthread)
		{
			int line = API_Call(-1, peer, 1, 2, 2);
			if (line > 0)
				mainthread.lines[line].videoType = 4;
			return line > 0;
		}
	}

	/** Calls the peer with camera video. */
	public boolean API_SoftphoneVideoCall(String peer)
	{
		return API_Call(-1, peer, 1, 2, 2) > 0;
	}
	// ---- end video ----

	// ---- window ----
	/** The window's Save settings button: writes the settings (e.g. the volume set) to the settings file. */
	public void saveSettingsButton_actionPerformed(ActionEvent e)
	{
		try
		{
			SaveAllSettings();
		}
		catch (Throwable ex)
		{
			common.logException(2, "saveSettingsButton_actionPerformed", ex);
		}
	}
	// ---- end window ----
}
