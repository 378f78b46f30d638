/*
 * A SIP user agent core. It binds a UDP socket and runs one daemon thread that receives messages,
 * retransmits pending requests and unacknowledged 200 OKs, renews registrations and drains queued
 * commands. Synchronized methods register accounts and place, answer, hold, transfer and end calls
 * on numbered lines. Outgoing requests are built by request or inDialog, recorded as a ClientTx by
 * sendRequest and written by sendText, either over UDP or over one TCP/TLS connection whose reader
 * thread feeds received. Incoming text is dispatched under this object's lock to onRequest or
 * onResponse, and onFinal then routes each final answer by its transaction's owner. start must run
 * first, because sendText drops everything while the socket is not open.
 */
package quarivia;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * The SIP user agent's main logic: UDP (or TCP/TLS) transport, transactions, registration of the accounts and
 * the calls (one CallInfo a line). One thread receives, retransmits, refreshes and runs the
 * queued commands; API calls lock this object as the thread does.
 */
public class MainLogic implements Runnable
{
	Engine engine = null;
	/**
	 * sendText checks this socket before sending over TCP/TLS as well, so stream sending also
	 * needs start to have opened it.
	 */
	DatagramSocket socket = null;
	Thread thread = null;
	/**
	 * Read without the lock by the receive loop and by the stream reader thread; stop sets it
	 * false to end both loops.
	 */
	volatile boolean running = false;
	/**
	 * localIp and localPort go into every Via, Contact and Call-ID; localPort is the bound UDP
	 * port even when TCP or TLS carries the messages.
	 */
	String localIp = "127.0.0.1";
	int localPort = 0;
	/** udp, tcp or tls (setting transport); over tcp/tls one connection to the server carries all messages. */
	String transport = "udp";
	/**
	 * Opened on first use by sendStream, closed by stop, and closed on a failed write so the next
	 * send connects again.
	 */
	java.net.Socket conn = null;
	/** The context of API_SetSSLContext for tls, else the JVM's default. */
	javax.net.ssl.SSLContext sslContext = null;
	/** Call lines, 1..engine.lineCount (index 0 unused). */
	CallInfo[] lines = new CallInfo[5];
	/**
	 * The call most recently moved to FINISHED by setState, kept after its line slot is cleared.
	 */
	CallInfo lastCall = null;
	/**
	 * The line used when a call, accept or freeLine request gives no valid line; placing and
	 * accepting a call move it.
	 */
	int currentLine = 1;
	/**
	 * Index 0 is the account built from the settings by primary(); onTimer walks all entries to
	 * renew registered ones.
	 */
	ArrayList<Account> accounts = new ArrayList<Account>();
	/**
	 * Pending client transactions. An entry leaves on its final answer, on timeout in onTimer,
	 * when register replaces the account's pending REGISTER, or when stop clears the list.
	 */
	ArrayList<ClientTx> transactions = new ArrayList<ClientTx>();
	/** Responses sent, by branch and method, repeated when a request comes again. */
	Map<String, String[]> responses = new LinkedHashMap<String, String[]>()
	{
		// Insertion-ordered map: once more than 200 answers are cached the oldest is dropped, and
		// a repeat of that request is then handled as new instead of being answered from the
		// cache.
		protected boolean removeEldestEntry(Map.Entry<String, String[]> e)
		{
			return size() > 200;
		}
	};
	/**
	 * Guarded by its own monitor rather than this object's, so sendCommand never waits for a long
	 * SIP operation; run polls it empty on every pass.
	 */
	LinkedList<Object[]> commands = new LinkedList<Object[]>();
	/**
	 * Raw texts of the last messages, kept for inspection; lastServer holds the Server header of
	 * the last REGISTER answer.
	 */
	String lastSentInvite = "", lastRecInvite = "", lastRecMessage = "", lastServer = "";
	/**
	 * When set, stop skips the un-REGISTER of registered accounts even when it is not fast.
	 */
	boolean noUnregister = false;
	/** Headers and SDP lines for the next call when no line is given. */
	String nextHeaders = "", nextSdpFields = "";
	/**
	 * Cleared when command 34 is handled.
	 */
	boolean gatewayRequestPending = false;

	/** One SIP account: the settings' account or one of API_RegisterEx. */
	static class Account
	{
		/**
		 * If ha1 is non-empty it replaces the hash of user, realm and password in digest answers.
		 */
		String server = "", user = "", password = "", authUser = "", display = "", ha1 = "";
		/**
		 * callId and tag stay the same across refreshes of one registration; primary clears callId
		 * when user or server change, so the next REGISTER opens a new one.
		 */
		String callId = "", tag = "", failReason = "";
		/**
		 * cseq goes up by one for each REGISTER and each authenticated retry; expires is the value
		 * last requested, and 0 means the last request was an un-REGISTER.
		 */
		int cseq = 0, expires = 3600;
		/** 0 not registered, 1 registering, 2 registered, 3 failed, 4 unregistering */
		int state = 0;
		/**
		 * Absolute time in ms when onTimer re-REGISTERs; 0 means no refresh is due.
		 */
		long refreshAt = 0;
	}

	/** A request sent and waiting for its final answer, retransmitted over UDP (RFC 3261 17.1). */
	static class ClientTx
	{
		/**
		 * owner says who gets the final answer: an Account, a CallInfo, or another object such as
		 * a String[] for messaging.
		 */
		SipMessage req;
		String dest;
		Object owner;
		/**
		 * next is when the request is sent again; end is when a 408 is synthesized and the
		 * transaction dropped.
		 */
		long next, end;
		/**
		 * interval starts at 500 ms and doubles after each retransmission; authTries limits the
		 * account to one digest answer per request.
		 */
		int interval = 500, authTries = 0;
		/**
		 * Set by any 1xx: INVITE retransmission stops, and other requests wait 4 s before the next
		 * copy.
		 */
		boolean provisional = false;
	}

	public MainLogic(Engine engine)
	{
		this.engine = engine;
	}

	/**
	 * n random hex digits from SecureRandom, used for branches, tags, Call-IDs and cnonces;
	 * token(4) gives four characters, each 0-9 or a-f.
	 */
	static String token(int n)
	{
		StringBuilder sb = new StringBuilder();
		java.util.Random r = new java.security.SecureRandom();
		for (int i = 0; i < n; i++)
			sb.append(Character.forDigit(r.nextInt(16), 16));
		return sb.toString();
	}

	static String md5(String s)
	{
		try
		{
			// The BigInteger with signum 1 stays non-negative, and %032x restores the leading
			// zeros it drops, so a digest starting with a zero byte still yields 32 hex digits.
			// Any failure yields "".
			return String.format("%032x", new java.math.BigInteger(1, java.security.MessageDigest.getInstance("MD5").digest(Engine.strToBytes(s))));
		}
		catch (Throwable e)
		{
			return "";
		}
	}

	// ---- life cycle ----
	/** Starts the SIP transport and, when credentials are set, registers. */
	public synchronized boolean start()
	{
		try
		{
			// A second start while running returns true and changes nothing.
			if (running)
				return true;
			engine.sipStarting = true;
			// maxLines defaults to the line count when unset.
			if (engine.maxLines < 1)
				engine.maxLines = engine.lineCount;
			// Slot 0 is unused, so the array holds lineCount + 1 entries; copyOf keeps calls that
			// already exist.
			if (lines.length != engine.lineCount + 1)
				lines = java.util.Arrays.copyOf(lines, engine.lineCount + 1);
			// Any other value is logged and replaced by udp.
			transport = engine.getSetting("transport", "udp").toLowerCase();
			if (!transport.matches("udp|tcp|tls"))
			{
				engine.log(2, "WARNING,transport " + transport + " is not supported, using udp");
				transport = "udp";
			}
			// Blocks until the local-address task finishes when no address is known yet.
			if (engine.localAddress.length() < 1)
				new AsyncTask(engine, AsyncTask.TASK_LOCAL_IP_FROM_GOOGLE).waitDefault();
			localIp = engine.localAddress;
			// sipport 0 lets the system choose a free port; the chosen one is read back below.
			socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(engine.getSetting("bindaddress", "0.0.0.0")), engine.getIntSetting("sipport", 0)));
			// The 100 ms receive timeout lets the loop run the timer and commands about ten times
			// a second even without traffic.
			socket.setSoTimeout(100);
			localPort = socket.getLocalPort();
			// Set before the thread starts, or run would find it false and return at once.
			running = true;
			thread = new Thread(this, "MainLogic");
			thread.setDaemon(true);
			thread.start();
			engine.sipStarted = true;
			engine.sipStarting = false;
			engine.log(3, "EVENT,sip started on " + localIp + ":" + localPort);
			// auto_register becomes 1 only with a username and autoregister above 0; onTimer sees
			// 1, sets 2 and registers once.
			if (engine.quarivia != null)
				engine.quarivia.auto_register = engine.getSetting("username", "").length() > 0 && engine.getIntSetting("autoregister", 1) > 0 ? 1 : 0;
			return true;
		}
		catch (Throwable e)
		{
			engine.logException(1, "MainLogic start", e);
			engine.sipStarting = false;
			return false;
		}
	}

	/** Stops the SIP transport; unless fast, unregisters first. */
	public void stop(boolean fast)
	{
		try
		{
			// Hangups and un-REGISTERs are queued under the lock, which is then released so the
			// run thread can take the lock and process their answers.
			synchronized (this)
			{
				for (int i = 1; i < lines.length; i++)
					if (lines[i] != null)
						hangup(i, "stop");
				// Only accounts in state 2 (registered) are unregistered.
				if (!fast && !noUnregister)
					for (Account a : accounts)
						if (a.state == 2)
							register(a, 0);
			}
			// Waits up to 2 s for the transactions to empty; a fast stop gives a deadline of now,
			// so the loop does not run.
			long end = Engine.now() + (fast ? 0 : 2000);
			while (Engine.now() < end && pendingCount() > 0)
				Engine.sleep(20);
			synchronized (this)
			{
				running = false;
				// the next start looks the local address up again
				engine.localAddress = "";
				if (socket != null)
					socket.close();
				if (conn != null)
					conn.close();
				conn = null;
				// Unanswered transactions are dropped and all accounts return to state 0 without
				// any answer.
				transactions.clear();
				for (Account a : accounts)
					a.state = 0;
			}
			// The join is skipped when stop runs on the SIP thread itself, which cannot wait for
			// its own end.
			if (thread != null && thread != Thread.currentThread())
				thread.join(1000);
		}
		catch (Throwable e)
		{
			engine.logException(2, "MainLogic stop", e);
		}
		engine.sipStarted = false;
	}

	synchronized int pendingCount()
	{
		return transactions.size();
	}

	/** Stops and starts the stack; unregisters first when asked. */
	public void restart(boolean unregister)
	{
		// stop(false) unregisters first, so restart(true) unregisters and restart(false) stops
		// fast.
		stop(!unregister);
		start();
	}

	/** Runs once before the start (TASK_MAIN_LOGIC_PREINIT): the local address unless the start has it already, and the lines. */
	public void preInit()
	{
		if (engine.localAddress.length() < 1)
			engine.localAddress = engine.queryLocalAddress();
		if (lines.length != engine.lineCount + 1)
			lines = java.util.Arrays.copyOf(lines, engine.lineCount + 1);
	}

	/** Commands: 27 refresh the contacts' presence, 34 register through the gateway (direct here), else run later on the SIP thread. */
	public void sendCommand(int command, Object data, int line, String text1, String text2)
	{
		synchronized (commands)
		{
			// The ints are boxed here; run casts elements 0 and 2 back to Integer.
			commands.add(new Object[] { command, data, line, text1, text2 });
		}
	}

	public void handleEvent(int command, Object data, int line, String text1, String text2)
	{
		try
		{
			engine.log(5, "EVENT,main logic command " + command);
			// Command 27 runs only with a non-empty contact list; 34 registers the primary account
			// with expiry -1, meaning the registerexpiry setting. Any other command is only
			// logged.
			if (command == 27 && engine.contactList.length() > 0)
				engine.quarivia.API_CheckPresence(engine.contactList);
			else if (command == 34)
			{
				gatewayRequestPending = false;
				register(primary(), -1);
			}
		}
		catch (Throwable e)
		{
			engine.logException(3, "handleEvent", e);
		}
	}

	/** After the cached events went to a reconnected client, it gets the calls' states too. */
	public synchronized void onNotificationsResent()
	{
		// Runs only while a client API object exists; each live line is sent as a STATUS event.
		for (int i = 1; i < lines.length; i++)
			if (lines[i] != null && engine.quarivia != null && engine.quarivia.wpapi != null)
				engine.sendNotification(statusEvent(lines[i], lines[i].statusText()));
	}

	/** STATUS,line,status,peer,callid,in|out,reason */
	String statusEvent(CallInfo c, String status)
	{
		return "STATUS," + c.lineIndex + "," + status + "," + c.peer + "," + c.callId + "," + (c.incoming ? "in" : "out") + "," + c.discReason;
	}

	/** The receive loop; between packets it retransmits, refreshes registrations and runs commands. */
	public void run()
	{
		// One 65536-byte buffer serves every datagram; only the first p.getLength() bytes belong
		// to the current one.
		byte[] buf = new byte[65536];
		while (running)
		{
			try
			{
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				try
				{
					// The 100 ms timeout ends here, and the catch below lets the timer and
					// commands run anyway.
					socket.receive(p);
					received(Engine.bytesToStr(buf, 0, p.getLength()), p.getAddress().getHostAddress() + ":" + p.getPort());
				}
				catch (SocketTimeoutException e)
				{
				}
				// Runs after every packet or timeout, so retransmissions and refreshes are checked
				// at least every 100 ms or so.
				onTimer();
				Object[] c;
				// All queued commands run before the next receive.
				while ((c = pollCommand()) != null)
					handleEvent((Integer) c[0], c[1], (Integer) c[2], (String) c[3], (String) c[4]);
			}
			catch (Throwable e)
			{
				// Errors after stop, such as the closed socket, are not logged.
				if (running)
					engine.logException(3, "MainLogic run", e);
			}
		}
	}

	/** One message from udp or the tcp/tls connection, handled under this object's lock. */
	void received(String text, String source)
	{
		// Text that does not parse is dropped without an answer.
		SipMessage m = SipMessage.parse(text);
		if (m != null)
		{
			m.source = source;
			engine.log(6, "EVENT,sip received from " + m.source + "\r\n" + text);
			// Called from both the UDP loop and the stream reader thread; the lock keeps their
			// dispatching in sequence.
			synchronized (this)
			{
				if (m.isRequest())
					onRequest(m, text);
				else
					onResponse(m);
			}
		}
	}

	Object[] pollCommand()
	{
		synchronized (commands)
		{
			return commands.poll();
		}
	}

	synchronized void onTimer()
	{
		long now = Engine.now();
		QuariviaCore q = engine.quarivia;
		// The 1 to 2 step makes the automatic registration happen once per start.
		if (q != null && q.auto_register == 1)
		{
			q.auto_register = 2;
			register(primary(), -1);
		}
		if (q != null && q.asyncrec_statuschanged)
			pushGlobalStatus();
		// A copy is iterated because onFinal and its handlers can add or remove transactions.
		for (ClientTx t : new ArrayList<ClientTx>(transactions))
		{
			if (now >= t.end)
			{
				transactions.remove(t);
				// The 408 carries the request's headers, so Call-ID, CSeq and Via match for the
				// handlers in onFinal.
				SipMessage r = new SipMessage("SIP/2.0 408 Request Timeout");
				r.headers.addAll(t.req.headers);
				onFinal(t, r);
			}
			else if (now >= t.next && !(t.provisional && t.req.method().equals("INVITE")) && transport.equals("udp"))
			{
				sendText(t.req.toString(), t.dest);
				// INVITE intervals double without a cap (500, 1000, 2000, 4000, 8000, 16000 ms
				// within the 32 s deadline); other requests cap at 4000 (500, 1000, 2000, 4000,
				// 4000, ...).
				t.interval = t.req.method().equals("INVITE") ? t.interval * 2 : Math.min(t.interval * 2, 4000);
				t.next = now + t.interval;
			}
		}
		for (int i = 1; i < lines.length; i++)
		{
			CallInfo c = lines[i];
			// okText is the 200 OK to an INVITE, sent again until the ACK clears it in onRequest.
			if (c != null && c.okText.length() > 0 && now >= c.okNext)
			{
				// 32 s after the answer (okEnd) without an ACK, the call is ended with a BYE.
				if (now > c.okEnd)
				{
					c.okText = "";
					sendBye(c, "no ACK");
					continue;
				}
				sendText(c.okText, c.inviteSource);
				// The OK is sent again after 500, 1000, 2000 and then every 4000 ms.
				c.okInterval = Math.min(c.okInterval * 2, 4000);
				c.okNext = now + c.okInterval;
			}
		}
		// A renewal is due once refreshAt passes; register sets state 1, so the same account is
		// not renewed again on the next pass.
		for (Account a : accounts)
			if (a.state == 2 && a.refreshAt > 0 && now >= a.refreshAt)
			{
				// the server's name is looked up again; a changed address restarts the stack
				String host = serverHostPort(a).split(":")[0];
				if (!engine.pendingDnsHosts.contains("," + host + ","))
				{
					engine.pendingDnsHosts += host + ",";
					new AsyncTask(engine, AsyncTask.TASK_DNS_LOOKUP_G, host, "A");
				}
				// Renews with the expiry last requested.
				register(a, a.expires);
			}
		if (q != null)
			q.refreshSubscriptions(now);
	}

	/** When to renew what the server granted for so many seconds: 30 s before the end (half way for short times). */
	static long refreshAt(int granted)
	{
		// granted 3600 renews after 3570 s; granted 40 after 40 - min(20, 30) = 20 s; granted 1 or
		// 0 after 1 s, the floor.
		return Engine.now() + Math.max(granted - Math.min(granted / 2, 30), 1) * 1000L;
	}

	// ---- transport ----
	/** host:port of the account's server (SRV lookup when the address has no port and a resolver is set). */
	String serverHostPort(Account a)
	{
		String s = a != null && a.server.length() > 0 ? a.server : engine.getSetting("serveraddress", "127.0.0.1");
		// sip: or sips: is removed, so sips:host:5061 becomes host:5061.
		s = s.replaceFirst("^sips?:", "");
		// SRV is tried only for an address without a port and only when a dnsserver is set.
		if (s.indexOf(':') < 0 && engine.getSetting("dnsserver", "").length() > 0)
		{
			// the SRV task's last result serves while it is for this host
			String r = s.equals(engine.srvHost) ? engine.srvResult : "";
			// Without a cached host:port for this host, the lookup runs and this thread waits for
			// it.
			if (r.indexOf(':') < 0)
			{
				AsyncTask t = new AsyncTask(engine, AsyncTask.TASK_DNS_LOOKUP_SRV, s, "");
				t.waitDefault();
				r = t.answer;
			}
			// An answer without a colon after its first character is not used, and the host falls
			// back to port 5060.
			if (r.indexOf(':') > 0)
				return r;
		}
		// host becomes host:5060; host:5080 is kept.
		return s.indexOf(':') < 0 ? s + ":5060" : s;
	}

	/** The local address toward a host: no packet is sent. */
	static String localAddressFor(String host)
	{
		try (DatagramSocket s = new DatagramSocket())
		{
			// Connecting a UDP socket only picks the route and local address; nothing is
			// transmitted.
			s.connect(InetAddress.getByName(host), 5060);
			String a = s.getLocalAddress().getHostAddress();
			// When the route gives the wildcard address, the host's own address is used; any
			// failure gives 127.0.0.1.
			return a.equals("0.0.0.0") ? InetAddress.getLocalHost().getHostAddress() : a;
		}
		catch (Throwable e)
		{
			return "127.0.0.1";
		}
	}

	void sendText(String text, String dest)
	{
		try
		{
			// Without an open socket the message is dropped, even over TCP/TLS.
			if (socket == null || socket.isClosed())
				return;
			// On a stream transport dest is ignored: every message goes over the one connection to
			// the server.
			if (!transport.equals("udp"))
			{
				sendStream(text);
				engine.log(6, "EVENT,sip sent over " + transport + "\r\n" + text);
				return;
			}
			String host = dest.substring(0, dest.lastIndexOf(':'));
			// A non-empty cached address is used; otherwise the name is resolved here.
			String ip = engine.cachedAddress(host, true);
			byte[] b = Engine.strToBytes(text);
			socket.send(new DatagramPacket(b, b.length, InetAddress.getByName(ip.length() > 0 ? ip : host), Engine.parseInt(dest.substring(dest.lastIndexOf(':') + 1), 5060)));
			engine.log(6, "EVENT,sip sent to " + dest + "\r\n" + text);
		}
		catch (Throwable e)
		{
			engine.logException(3, "sip send to " + dest, e);
		}
	}

	/** ;transport=tcp|tls for the Contact URIs, empty over udp. */
	String uriTransport()
	{
		return transport.equals("udp") ? "" : ";transport=" + transport;
	}

	/** Writes to the connection to the server, connecting (again) when there is none; a reader thread takes what comes back. */
	synchronized void sendStream(String text) throws Exception
	{
		// Connects lazily, and again after the connection was closed.
		if (conn == null || conn.isClosed())
		{
			String[] hp = serverHostPort(null).split(":");
			String ip = engine.cachedAddress(hp[0], true);
			// tcp uses plain sockets; tls uses the context set by API_SetSSLContext if any, else
			// the default SSL socket factory.
			javax.net.SocketFactory f = !transport.equals("tls") ? javax.net.SocketFactory.getDefault() : sslContext != null ? sslContext.getSocketFactory() : javax.net.ssl.SSLSocketFactory.getDefault();
			java.net.Socket s = f.createSocket();
			// The connect waits at most 5 s, to the cached address when there is one.
			s.connect(new InetSocketAddress(ip.length() > 0 ? ip : hp[0], Engine.parseInt(hp[1], 5060)), 5000);
			if (s instanceof javax.net.ssl.SSLSocket)
				((javax.net.ssl.SSLSocket) s).startHandshake();
			conn = s;
			// Each connection gets its own reader thread, bound to that socket rather than to the
			// conn field.
			Thread t = new Thread(() -> readStream(s), "MainLogic-" + transport);
			t.setDaemon(true);
			t.start();
			engine.log(3, "EVENT,sip " + transport + " connected to " + s.getRemoteSocketAddress());
		}
		try
		{
			conn.getOutputStream().write(Engine.strToBytes(text));
		}
		catch (java.io.IOException e)
		{
			// A failed write closes the connection so the next send reconnects; the exception goes
			// on to sendText, which logs it.
			conn.close();
			throw e;
		}
	}

	/** The messages of a connection, framed by Content-Length (RFC 3261 18.3); CRLF keep-alives between them are skipped. */
	void readStream(java.net.Socket s)
	{
		try
		{
			java.io.InputStream in = new java.io.BufferedInputStream(s.getInputStream());
			String source = s.getInetAddress().getHostAddress() + ":" + s.getPort();
			while (running)
			{
				java.io.ByteArrayOutputStream head = new java.io.ByteArrayOutputStream();
				int b, n = 0;
				// n counts how much of CRLF CRLF has been matched so far; reading stops at 4 or at
				// end of stream.
				while (n < 4 && (b = in.read()) >= 0)
				{
					// CR or LF bytes before a header starts are keep-alives and are skipped.
					if (head.size() == 0 && (b == '\r' || b == '\n'))
						continue;
					head.write(b);
					// CR LF CR LF gives 1, 2, 3, 4; a wrong byte drops n to 1 if it is a CR, else
					// to 0, so a bare CR never counts as a line end.
					n = b == (n % 2 == 0 ? '\r' : '\n') ? n + 1 : b == '\r' ? 1 : 0;
				}
				// A stream that ends mid-header ends the loop and closes the socket.
				if (n < 4)
					break;
				String text = head.toString("UTF-8");
				SipMessage m = SipMessage.parse(text);
				// The body is exactly Content-Length bytes: missing or unparsable gives 0,
				// negative is clamped to 0, and a header that does not parse reads none.
				byte[] body = in.readNBytes(m == null ? 0 : Math.max(0, Engine.parseInt(m.get("Content-Length"), 0)));
				// Header and body are joined and parsed again by received, as a datagram would be.
				received(text + Engine.bytesToStr(body, 0, body.length), source);
			}
		}
		catch (Throwable e)
		{
			if (running)
				engine.log(3, "WARNING,sip " + transport + " connection: " + e);
		}
		try
		{
			s.close();
		}
		catch (Throwable e)
		{
		}
	}

	/** A new request from the account, with Via, Max-Forwards, CSeq and Contact. */
	SipMessage request(String method, String uri, String from, String to, String callId, int cseq, Account a)
	{
		SipMessage m = new SipMessage(method + " " + uri + " SIP/2.0");
		// Each request gets a new branch with the z9hG4bK prefix, which is how answers are matched
		// to it, and asks for rport.
		m.add("Via", "SIP/2.0/" + transport.toUpperCase() + " " + localIp + ":" + localPort + ";branch=z9hG4bK" + token(12) + ";rport");
		m.add("Max-Forwards", "70").add("From", from).add("To", to).add("Call-ID", callId).add("CSeq", cseq + " " + method);
		// MESSAGE is sent without a Contact; without an account the Contact has no user part.
		if (!method.equals("MESSAGE"))
			m.add("Contact", "<sip:" + (a == null ? "" : a.user + "@") + localIp + ":" + localPort + uriTransport() + ">");
		m.add("User-Agent", "Quarivia/" + Engine.version);
		return m;
	}

	/** Sends a request as a client transaction; ACK goes without one. */
	void sendRequest(SipMessage req, String dest, Object owner)
	{
		if (req.method().equals("INVITE"))
			lastSentInvite = req.toString();
		if (owner instanceof CallInfo)
			((CallInfo) owner).lastSent = req;
		// ACK gets no transaction, so it is never retransmitted or timed out by onTimer.
		if (!req.method().equals("ACK"))
		{
			ClientTx t = new ClientTx();
			t.req = req;
			t.dest = dest;
			t.owner = owner;
			// The first copy follows after 500 ms; after 32 s onTimer gives up with a 408.
			t.next = Engine.now() + t.interval;
			t.end = Engine.now() + 32000;
			transactions.add(t);
		}
		sendText(req.toString(), dest);
	}

	/** Answers a request; the answer is kept for a repeated request. */
	void respond(SipMessage req, int code, String reason, String toTag, String headers, String body)
	{
		SipMessage r = new SipMessage("SIP/2.0 " + code + " " + reason);
		// Only 101-299 answers to an INVITE create a dialog; they copy Record-Route and get a
		// Contact.
		boolean dialog = req.method().equals("INVITE") && code > 100 && code < 300;
		// Via, From, To, Call-ID and CSeq are matched case-insensitively and copied as cloned
		// arrays, so setting To below does not change the request's own entry.
		for (String[] h : req.headers)
			if (h[0].matches("(?i)Via|From|To|Call-ID|CSeq") || dialog && h[0].equalsIgnoreCase("Record-Route"))
				r.headers.add(h.clone());
		// A tag is added only for code above 100 and only when To has none; 100 Trying and
		// in-dialog answers keep To as received, and a null toTag adds nothing.
		if (toTag != null && code > 100 && SipMessage.param(r.get("To"), "tag").length() < 1)
			r.set("To", r.get("To") + ";tag=" + toTag);
		if (dialog)
			r.add("Contact", "<sip:" + localIp + ":" + localPort + uriTransport() + ">");
		r.add("Server", "Quarivia/" + Engine.version);
		// headers holds CRLF-separated Name: value lines; a line without a colon after its first
		// character is skipped.
		for (String h : headers.split("\r\n"))
			if (h.indexOf(':') > 0)
				r.add(h.substring(0, h.indexOf(':')).trim(), h.substring(h.indexOf(':') + 1).trim());
		r.body = body;
		// A body without a given Content-Type is declared as SDP.
		if (body.length() > 0 && r.get("Content-Type").length() < 1)
			r.add("Content-Type", "application/sdp");
		CallInfo c = callById(req.get("Call-ID"));
		if (c != null)
			c.lastSent = r;
		String text = r.toString();
		// Keyed by branch plus method, such as z9hG4bKabc123INVITE, so a repeated request gets the
		// same text from onRequest; accept and re-INVITE handling read the OK back from here.
		responses.put(SipMessage.param(req.get("Via"), "branch") + req.method(), new String[] { text, req.source });
		sendText(text, req.source);
	}

	// ---- digest authentication (RFC 2617, MD5) ----
	static String authParam(String challenge, String name)
	{
		// The name must follow the start, a space or a comma; a quoted value is group 2, an
		// unquoted one group 1. For realm="x", nonce="n1", qop=auth this gives x, n1 and auth, and
		// "" for a missing name.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)(?:^|[\\s,])" + name + "\\s*=\\s*(\"([^\"]*)\"|[^,\\s]*)").matcher(challenge);
		return !m.find() ? "" : m.group(2) != null ? m.group(2) : m.group(1);
	}

	String authorization(String challenge, String method, String uri, Account a)
	{
		String realm = authParam(challenge, "realm"), nonce = authParam(challenge, "nonce"), qop = authParam(challenge, "qop"), opaque = authParam(challenge, "opaque");
		String user = a.authUser.length() > 0 ? a.authUser : a.user;
		// The md5 setting, when set, stands in for the hash of user:realm:password.
		String ha1 = a.ha1.length() > 0 ? a.ha1 : md5(user + ":" + realm + ":" + a.password);
		String ha2 = md5(method + ":" + uri), cnonce = token(16);
		// Any qop value containing auth is answered as qop=auth.
		boolean auth = qop.toLowerCase().contains("auth");
		// With qop the response hashes HA1:nonce:00000001:cnonce:auth:HA2, else HA1:nonce:HA2; the
		// count stays 00000001 as each challenge is answered once per request.
		String resp = auth ? md5(ha1 + ":" + nonce + ":00000001:" + cnonce + ":auth:" + ha2) : md5(ha1 + ":" + nonce + ":" + ha2);
		return "Digest username=\"" + user + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"" + uri + "\", response=\"" + resp + "\", algorithm=MD5"
			+ (auth ? ", qop=auth, nc=00000001, cnonce=\"" + cnonce + "\"" : "") + (opaque.length() > 0 ? ", opaque=\"" + opaque + "\"" : "");
	}

	Account accountOf(Object owner)
	{
		// An owner that is neither an Account nor a CallInfo with an account, such as a String[],
		// authenticates as the primary account.
		if (owner instanceof Account)
			return (Account) owner;
		if (owner instanceof CallInfo && ((CallInfo) owner).account != null)
			return ((CallInfo) owner).account;
		return primary();
	}

	// ---- responses ----
	void onResponse(SipMessage r)
	{
		lastRecMessage = r.toString();
		// Matching needs branch and method both: a CANCEL reuses its INVITE's Via, and the method
		// tells the two answers apart.
		String branch = SipMessage.param(r.get("Via"), "branch");
		ClientTx t = null;
		for (ClientTx x : transactions)
			if (SipMessage.param(x.req.get("Via"), "branch").equals(branch) && x.req.method().equals(r.method()))
				t = x;
		// Answers with no transaction are dropped, except a repeated 2xx to an INVITE, which gets
		// the stored ACK again.
		if (t == null)
		{
			CallInfo c = callById(r.get("Call-ID"));
			if (c != null && r.method().equals("INVITE") && r.status() >= 200 && r.status() < 300 && c.ackText.length() > 0)
				sendText(c.ackText, routeDest(c));
			return;
		}
		if (t.owner instanceof CallInfo)
			((CallInfo) t.owner).lastReceived = r;
		int code = r.status();
		// A 1xx keeps the transaction open and marks it provisional.
		if (code < 200)
		{
			t.provisional = true;
			// An INVITE now may wait calltimeout seconds (default 180) instead of 32; other
			// requests are next sent 4 s later.
			if (t.req.method().equals("INVITE"))
			{
				t.end = Engine.now() + 1000L * engine.getIntSetting("calltimeout", 180);
				onInviteProvisional((CallInfo) t.owner, r);
			}
			else
				t.next = Engine.now() + 4000;
			return;
		}
		// The transaction ends even when a retry follows, since the retry opens a new one.
		transactions.remove(t);
		// 401 carries WWW-Authenticate and 407 Proxy-Authenticate; for other codes the lookup only
		// yields a value the check below does not use.
		String challenge = r.get(code == 401 ? "WWW-Authenticate" : "Proxy-Authenticate");
		Account a = accountOf(t.owner);
		// Only one digest retry: the new transaction carries authTries 1, so a second challenge
		// goes to onFinal as a failure.
		if ((code == 401 || code == 407) && t.authTries < 1 && challenge.length() > 0 && a != null)
		{
			// A rejected INVITE must still be ACKed on the same branch before the retry.
			if (t.req.method().equals("INVITE"))
				sendText(ackFor(t.req, r).toString(), t.dest);
			// A copy is made by reparsing, so the first request, possibly still referenced
			// elsewhere, stays unchanged.
			SipMessage req = SipMessage.parse(t.req.toString());
			req.set("Via", "SIP/2.0/" + transport.toUpperCase() + " " + localIp + ":" + localPort + ";branch=z9hG4bK" + token(12) + ";rport");
			// The retry takes the next CSeq, stored back into the owner: the account's cseq, the
			// call's localCseq, or element 4 of a String[] owner.
			int cseq = t.req.cseq() + 1;
			req.set("CSeq", cseq + " " + t.req.method());
			if (t.owner instanceof Account)
				a.cseq = cseq;
			else if (t.owner instanceof CallInfo)
			{
				CallInfo c = (CallInfo) t.owner;
				c.localCseq = Math.max(c.localCseq, cseq);
				// c.invite moves to the retried INVITE, so onInviteFinal still sees it as the
				// first INVITE and not a re-INVITE, and CANCEL copies its Via.
				if (c.invite == t.req)
					c.invite = req;
			}
			else if (t.owner instanceof String[])
				((String[]) t.owner)[4] = "" + cseq;
			req.set(code == 401 ? "Authorization" : "Proxy-Authorization", authorization(challenge, t.req.method(), t.req.uri(), a));
			sendRequest(req, t.dest, t.owner);
			// sendRequest appended the new transaction last, so this entry is the retry.
			transactions.get(transactions.size() - 1).authTries = t.authTries + 1;
			return;
		}
		onFinal(t, r);
	}

	/** The ACK of a non-2xx answer to an INVITE: same branch, the answer's To. */
	SipMessage ackFor(SipMessage inv, SipMessage r)
	{
		SipMessage ack = new SipMessage("ACK " + inv.uri() + " SIP/2.0");
		// The ACK reuses the INVITE's Via, so its branch matches, and takes To from the answer,
		// which carries the remote tag.
		ack.add("Via", inv.get("Via")).add("Max-Forwards", "70").add("From", inv.get("From")).add("To", r.get("To")).add("Call-ID", inv.get("Call-ID")).add("CSeq", inv.cseq() + " ACK");
		for (String h : inv.getAll("Route"))
			ack.add("Route", h);
		return ack;
	}

	void onFinal(ClientTx t, SipMessage r)
	{
		String method = t.req.method();
		// Dispatch by owner first, then method. Answers to a call's BYE, INFO, NOTIFY or CANCEL
		// fall through every branch and are dropped; owners that are not calls go to the messaging
		// handler.
		if (t.owner instanceof Account)
			onRegisterAnswer((Account) t.owner, r);
		else if (t.owner instanceof CallInfo && method.equals("INVITE"))
			onInviteFinal((CallInfo) t.owner, t, r);
		else if (t.owner instanceof CallInfo && method.equals("REFER"))
			engine.sendNotification("TRANSFER," + ((CallInfo) t.owner).lineIndex + "," + r.status() + " " + r.reason());
		else if (method.equals("OPTIONS"))
			engine.sendNotification("OPTIONS," + SipMessage.uriOf(t.req.get("To")) + "," + r.status() + " " + r.reason() + "," + r.get("Allow"));
		else if (engine.quarivia != null && !(t.owner instanceof CallInfo))
			engine.quarivia.onMessagingAnswer(t.req, r);
	}

	// ---- registration ----
	/** The account of the settings (serveraddress, username, password, authusername, displayname). */
	synchronized Account primary()
	{
		// The primary account is created on first use and refreshed from the settings on every
		// call.
		if (accounts.size() < 1)
			accounts.add(new Account());
		Account a = accounts.get(0);
		String user = engine.getSetting("username", "");
		// A changed user or server clears the Call-ID, so register starts a new registration with
		// a new Call-ID and tag.
		if (!user.equals(a.user) || !engine.getSetting("serveraddress", "").equals(a.server))
			a.callId = "";
		a.user = user;
		a.server = engine.getSetting("serveraddress", "");
		a.password = engine.getSetting("password", "");
		a.authUser = engine.getSetting("authusername", "");
		a.display = engine.getSetting("displayname", "");
		a.ha1 = engine.getSetting("md5", "");
		return a;
	}

	String domain(Account a)
	{
		String s = a.server.length() > 0 ? a.server : engine.getSetting("serveraddress", "127.0.0.1");
		// A server of sips:host:5061 gives host:5061, and aor then gives sip:user@host:5061.
		return s.replaceFirst("^sips?:", "");
	}

	String aor(Account a)
	{
		return "sip:" + a.user + "@" + domain(a);
	}

	String fromHeader(Account a, String tag)
	{
		// The display name is quoted when present, and the tag is always appended.
		return (a.display.length() > 0 ? "\"" + a.display + "\" " : "") + "<" + aor(a) + ">;tag=" + tag;
	}

	/** REGISTER (expires below 0: the register expiry setting, 0: unregister). */
	synchronized boolean register(Account a, int expires)
	{
		// Returns false while stopped or when the account has no user.
		if (!running || a.user.length() < 1)
			return false;
		if (expires < 0)
			expires = engine.getIntSetting("registerexpiry", 3600);
		if (a.callId.length() < 1)
		{
			a.callId = token(20) + "@" + localIp;
			a.tag = token(10);
		}
		// A new REGISTER replaces any of the account's requests still pending, so only one is in
		// flight.
		transactions.removeIf(x -> x.owner == a);
		// The Call-ID and From tag stay while CSeq rises, so the server sees one registration
		// being refreshed.
		SipMessage m = request("REGISTER", "sip:" + domain(a), fromHeader(a, a.tag), "<" + aor(a) + ">", a.callId, ++a.cseq, a);
		m.add("Expires", "" + expires);
		a.expires = expires;
		// State 1 for registering and 4 for unregistering until the answer comes.
		a.state = expires > 0 ? 1 : 4;
		sendRequest(m, serverHostPort(a), a);
		return true;
	}

	void onRegisterAnswer(Account a, SipMessage r)
	{
		lastServer = r.get("Server");
		if (r.status() >= 200 && r.status() < 300 && a.expires > 0)
		{
			// The Expires header overrides the requested time, and a Contact naming this ip:port
			// with an expires parameter overrides both: requesting 3600 and getting ;expires=600
			// renews after 570 s.
			int granted = Engine.parseInt(r.get("Expires"), a.expires);
			for (String c : r.getAll("Contact"))
				if (SipMessage.uriOf(c).contains(localIp + ":" + localPort))
					granted = Engine.parseInt(SipMessage.param(c, "expires"), granted);
			a.state = 2;
			a.failReason = "";
			a.refreshAt = refreshAt(granted);
		}
		else if (r.status() >= 200 && r.status() < 300)
			a.state = 0;
		else
		{
			// A 2xx to an un-REGISTER gives state 0. A failed REGISTER gives 3 with the status as
			// reason; a failed un-REGISTER still gives 0.
			a.state = a.expires > 0 ? 3 : 0;
			a.failReason = r.status() + " " + r.reason();
		}
		// Reports the primary account's state, whichever account this answer was for.
		engine.registerState = primary().state;
		// Both states 0 and 4 are reported as Unregistered.
		String state = a.state == 2 ? "Registered" : a.state == 3 ? "Failed" : "Unregistered";
		engine.log(3, "EVENT,register " + a.user + " " + state + " " + r.first);
		engine.sendNotification("REGISTER," + a.user + "," + state + "," + a.failReason);
		pushGlobalStatus();
	}

	/** Sends the global status when it differs from the last one sent, or when it was asked for again. */
	void pushGlobalStatus()
	{
		QuariviaCore q = engine.quarivia;
		String s = globalStatus();
		// Sends when the text changed or when a resend was asked for, then clears that request.
		if (q != null && (q.asyncrec_statuschanged || !s.equals(q.oldstatustext)))
		{
			q.oldstatustext = s;
			q.asyncrec_statuschanged = false;
			engine.sendNotification("STATUS,-1," + s);
		}
	}

	String accountStatus(Account a)
	{
		// State indexes the texts 0..4, and only state 3 appends the failure reason; a missing
		// account is Not registered.
		return a == null ? "Not registered" : new String[] { "Not registered", "Registering", "Registered", "Registration failed: " + a.failReason, "Unregistering" }[a.state];
	}

	synchronized String globalStatus()
	{
		// The first line in a call state from CALLING to HOLD gives the status, before any account
		// text.
		for (int i = 1; i < lines.length; i++)
			if (lines[i] != null && lines[i].state >= CallInfo.CALLING && lines[i].state <= CallInfo.HOLD)
				return lines[i].statusText();
		return accountStatus(accounts.size() > 0 ? accounts.get(0) : null);
	}

	synchronized Account findAccount(String user, String domain)
	{
		// An empty user or domain matches any account; the domain matches as a prefix of the
		// account's.
		for (Account a : accounts)
			if ((user.length() < 1 || a.user.equals(user)) && (domain.length() < 1 || domain(a).startsWith(domain)))
				return a;
		return null;
	}

	// ---- calls ----
	synchronized CallInfo callById(String callId)
	{
		// Finished calls have left lines, so their Call-IDs are no longer found.
		for (int i = 1; i < lines.length; i++)
			if (lines[i] != null && lines[i].callId.equals(callId))
				return lines[i];
		return null;
	}

	/** The call of a line; line below 1: the current line's, else the first call found. */
	synchronized CallInfo call(int line)
	{
		// A valid line number returns that slot even if it is empty; 0, negative or too large
		// numbers fall back to the current line, then to the lowest busy one.
		if (line > 0 && line < lines.length)
			return lines[line];
		if (lines[currentLine] != null)
			return lines[currentLine];
		for (int i = 1; i < lines.length; i++)
			if (lines[i] != null)
				return lines[i];
		return null;
	}

	synchronized int freeLine(int line)
	{
		// A requested line that is busy gives -1 with no fallback to another line.
		if (line > 0 && line < lines.length)
			return lines[line] == null ? line : -1;
		if (lines[currentLine] == null)
			return currentLine;
		for (int i = 1; i < lines.length; i++)
			if (lines[i] == null)
				return i;
		return -1;
	}

	void setState(CallInfo c, int state, String reason)
	{
		// FINISHED is final: later changes of a finished call are ignored.
		if (c.state == CallInfo.FINISHED)
			return;
		c.state = state;
		// An empty reason keeps the earlier one.
		if (reason.length() > 0)
			c.discReason = reason;
		engine.log(3, "EVENT,line " + c.lineIndex + " " + c.statusText() + " " + c.peer + " " + reason);
		engine.sendNotification(statusEvent(c, c.statusText()));
		if (engine.quarivia != null)
			engine.quarivia.callStateChanged(c);
		// On finishing, media stop and the slot is freed only if it still holds this call.
		if (state == CallInfo.FINISHED)
		{
			c.endTime = Engine.now();
			c.stopMedia();
			if (c.lineIndex < lines.length && lines[c.lineIndex] == c)
				lines[c.lineIndex] = null;
			lastCall = c;
		}
		engine.lastCallActivity = Engine.now();
	}

	String routeDest(CallInfo c)
	{
		// Requests go to the first route when there is one, else to the remote target, as
		// host:port.
		return SipMessage.hostPortOf(c.routes.size() > 0 ? c.routes.get(0) : c.remoteTarget);
	}

	/** A request inside the call's dialog (route set, tags, next CSeq), with the headers set for it. */
	SipMessage inDialog(CallInfo c, String method)
	{
		// From and To follow the call's direction; ACK reuses the INVITE's CSeq number and any
		// other method takes the next localCseq.
		SipMessage m = request(method, c.remoteTarget, c.incoming ? c.invite.get("To") : c.invite.get("From"), c.incoming ? c.invite.get("From") : c.invite.get("To"), c.callId, method.equals("ACK") ? c.invite.cseq() : ++c.localCseq, c.account);
		// Incoming: our From is the INVITE's To with our tag added unless it had one. Outgoing:
		// the remote tag is added to To when the INVITE's To had none.
		if (c.incoming)
			m.set("From", SipMessage.param(c.invite.get("To"), "tag").length() > 0 ? c.invite.get("To") : c.invite.get("To") + ";tag=" + c.localTag);
		else if (c.remoteTag.length() > 0 && SipMessage.param(m.get("To"), "tag").length() < 1)
			m.set("To", m.get("To") + ";tag=" + c.remoteTag);
		// Contact and User-Agent from request are removed; only an INVITE gets a Contact back.
		m.remove("Contact");
		m.remove("User-Agent");
		for (String r : c.routes)
			m.add("Route", r);
		if (method.equals("INVITE"))
			m.add("Contact", "<sip:" + c.account.user + "@" + localIp + ":" + localPort + uriTransport() + ">");
		// Extra headers replace same-named ones; every method but ACK consumes them, so an ACK
		// leaves them for the next request.
		addExtra(m, c.extraHeaders);
		if (!method.equals("ACK"))
			c.extraHeaders = "";
		return m;
	}

	static void addExtra(SipMessage m, String headers)
	{
		// set replaces an existing header of the same name, while respond adds one.
		for (String h : headers.split("\r\n"))
			if (h.indexOf(':') > 0)
				m.set(h.substring(0, h.indexOf(':')).trim(), h.substring(h.indexOf(':') + 1).trim());
	}

	/** Places a call; the line used, or -1. calltype 1 or more adds video; directions 0 none, 1 send, 2 both, 3 receive. */
	synchronized int call(int line, String peer, int calltype, int audioDirection, int videoDirection)
	{
		try
		{
			Account a = accounts.size() > 1 && line > 1 && line <= accounts.size() && engine.getIntSetting("lineaccounts", 0) > 0 ? accounts.get(line - 1) : primary();
			line = freeLine(line);
			if (!running || line < 1 || peer.trim().length() < 1)
				return -1;
			CallInfo c = new CallInfo(engine, line);
			currentLine = line;
			c.account = a;
			// peer is the user part of the address when there is one, else the trimmed text.
			c.peer = SipMessage.userOf(peer).length() > 0 ? SipMessage.userOf(peer) : peer.trim();
			// 1001 becomes sip:1001@ followed by the account's domain; a sip: address is used as
			// given.
			c.remoteUri = peer.startsWith("sip:") ? peer : "sip:" + peer.trim() + "@" + domain(a);
			c.localUri = aor(a);
			c.callId = token(20) + "@" + localIp;
			c.localTag = token(10);
			c.video = calltype > 0;
			c.setDirections(audioDirection, videoDirection);
			c.remoteTarget = c.remoteUri;
			c.extraHeaders = nextHeaders;
			c.sdpFields = nextSdpFields;
			// Headers and SDP fields given for the next call are used once.
			nextHeaders = nextSdpFields = "";
			// The lock is held, so an answer cannot be handled before the line is filled in below.
			sendInvite(c, "<" + c.remoteUri + ">");
			lines[line] = c;
			setState(c, CallInfo.CALLING, "");
			return line;
		}
		catch (Throwable e)
		{
			engine.logException(2, "call", e);
			return -1;
		}
	}

	void sendInvite(CallInfo c, String to)
	{
		// The INVITE uses localCseq unchanged; a redirect raises it first.
		SipMessage m = request("INVITE", c.remoteTarget, fromHeader(c.account, c.localTag), to, c.callId, c.localCseq, c.account);
		m.add("Allow", "INVITE, ACK, CANCEL, BYE, OPTIONS, INFO, MESSAGE, REFER, NOTIFY, SUBSCRIBE").add("Session-ID", c.sipSessionId).add("Content-Type", "application/sdp");
		addExtra(m, c.extraHeaders);
		// The SDP offer is built with the local address; the recording hook may then change the
		// message before it is stored and sent.
		m.body = c.buildSdp(localIp, "");
		if (engine.quarivia != null)
			engine.quarivia.siprecInvite(c, m);
		c.invite = m;
		sendRequest(m, serverHostPort(c.account), c);
	}

	void onInviteProvisional(CallInfo c, SipMessage r)
	{
		// Only the first 101-199 answer while CALLING counts: it takes the SDP and moves to
		// RINGING, and later ones are ignored.
		if (c.state == CallInfo.CALLING && r.status() > 100)
		{
			c.setRemoteSdp(r.body, false);
			setState(c, CallInfo.RINGING, "");
			// Media start early when the provisional answer offers audio.
			if (r.body.contains("m=audio"))
				c.startMediaAsync("early media");
		}
	}

	void onInviteFinal(CallInfo c, ClientTx t, SipMessage r)
	{
		int code = r.status();
		// Any INVITE other than the call's stored one is a re-INVITE, such as a hold change.
		boolean reinvite = t.req != c.invite;
		if (code >= 200 && code < 300)
		{
			if (!reinvite)
			{
				// The dialog comes from the first 2xx: remote tag, Contact as target, and
				// Record-Route reversed, since the caller uses the routes in reverse.
				c.remoteTag = SipMessage.param(r.get("To"), "tag");
				c.remoteTarget = SipMessage.uriOf(r.get("Contact")).length() > 0 ? SipMessage.uriOf(r.get("Contact")) : c.remoteTarget;
				c.routes.clear();
				for (String rr : r.getAll("Record-Route"))
					c.routes.add(0, rr);
				c.remoteInfo.sessionId = r.get("Session-ID");
				c.remoteDisplay = SipMessage.displayOf(r.get("To"));
				// A call placed for a REFER reports the answer back to the referring call.
				notifyRefer(c.referrer, r.first);
			}
			SipMessage ack = inDialog(c, "ACK");
			// The ACK takes the CSeq of the INVITE answered, which differs from c.invite's for a
			// re-INVITE.
			ack.set("CSeq", t.req.cseq() + " ACK");
			// Kept so a repeated 2xx gets the same ACK in onResponse.
			c.ackText = ack.toString();
			sendRequest(ack, routeDest(c), c);
			// If a 2xx arrives after a CANCEL, the call was answered anyway; it is ACKed and then
			// ended with a BYE.
			if (c.cancelled)
			{
				sendBye(c, "cancelled");
				return;
			}
			c.setRemoteSdp(r.body, false);
			if (!reinvite)
				c.connectTime = Engine.now();
			setState(c, c.hold ? CallInfo.HOLD : CallInfo.SPEAKING, "");
			c.startMediaAsync(reinvite ? "re-invite" : "answered");
		}
		else if (code >= 300)
		{
			// Every 300-699 answer is ACKed on the INVITE's branch.
			sendText(ackFor(t.req, r).toString(), t.dest);
			// A rejected re-INVITE reverts the hold flag the request had set, and the call goes
			// on.
			if (reinvite)
			{
				c.hold = !c.hold;
				return;
			}
			String contact = SipMessage.uriOf(r.get("Contact"));
			// A 3xx with a Contact redirects: same Call-ID and tag, new target and peer, CSeq plus
			// one, and a Forwarded event.
			if (code < 400 && contact.length() > 0 && !c.cancelled)
			{
				c.remoteTarget = contact;
				c.peer = SipMessage.userOf(contact);
				engine.sendNotification(statusEvent(c, "Forwarded"));
				c.localCseq++;
				sendInvite(c, "<" + contact + ">");
				return;
			}
			notifyRefer(c.referrer, r.first);
			// Any other failure ends the call with code and reason, such as 486 Busy Here.
			setState(c, CallInfo.FINISHED, code + " " + r.reason());
		}
	}

	/** Accepts the incoming call of the line with 200 OK and the SDP answer; calltype 0 declines offered video, -1 takes it; a direction outside 0..3 keeps the call's. */
	synchronized boolean accept(int line, boolean strict, int calltype, int audioDirection, int videoDirection)
	{
		CallInfo c = line > 0 || strict ? call(line) : incomingCall();
		if (c == null || c.state != CallInfo.INCOMING)
			return false;
		// Video stays only if calltype is not 0 and the offer has an m=video line.
		c.video &= calltype != 0 && c.invite.body.contains("m=video");
		c.setDirections(audioDirection, videoDirection);
		c.setRemoteSdp(c.invite.body, true);
		c.buildSdp(localIp, c.invite.body);
		respond(c.invite, 200, "OK", c.localTag, "Session-ID: " + c.sipSessionId, c.localSdp);
		// The 200 OK just cached by respond is kept, so onTimer resends it until the ACK.
		c.okText = responses.get(SipMessage.param(c.invite.get("Via"), "branch") + "INVITE")[0];
		c.okInterval = 500;
		c.okNext = Engine.now() + 500;
		// Without an ACK within 32 s onTimer ends the call.
		c.okEnd = Engine.now() + 32000;
		c.connectTime = Engine.now();
		currentLine = c.lineIndex;
		setState(c, CallInfo.SPEAKING, "");
		c.startMediaAsync("accepted");
		return true;
	}

	/** Rejects an incoming call (code 486 busy, 603 decline, 302 forward with a Contact). */
	synchronized boolean reject(int line, int code, String reason, String contact)
	{
		CallInfo c = line > 0 ? call(line) : incomingCall();
		if (c == null || c.state != CallInfo.INCOMING)
			return false;
		// A contact of 1002 gives Contact: <sip:1002@domain>; no Contact is sent when it is empty.
		String target = contact.startsWith("sip:") ? contact : "sip:" + contact + "@" + domain(c.account);
		respond(c.invite, code, reason, c.localTag, contact.length() > 0 ? "Contact: <" + target + ">" : "", "");
		setState(c, CallInfo.FINISHED, code + " " + reason);
		return true;
	}

	synchronized boolean ignore(int line)
	{
		CallInfo c = line > 0 ? call(line) : incomingCall();
		if (c == null || c.state != CallInfo.INCOMING)
			return false;
		c.ignored = true;
		// The call stays INCOMING; setting it again sends a new status event.
		setState(c, CallInfo.INCOMING, "");
		return true;
	}

	/** Ends the call: CANCEL before an answer, decline an incoming one, else BYE. line -2: all lines. */
	synchronized boolean hangup(int line, String reason)
	{
		if (line == -2)
		{
			// Each busy line is hung up, even after one succeeded, because the hangup is evaluated
			// before any; the result says whether any did.
			boolean any = false;
			for (int i = 1; i < lines.length; i++)
				any = lines[i] != null && hangup(i, reason) || any;
			return any;
		}
		CallInfo c = call(line);
		if (c == null)
			return false;
		// A ringing incoming call is declined with 603.
		if (c.state == CallInfo.INCOMING)
			return reject(c.lineIndex, 603, "Decline", "");
		// Unanswered outgoing calls get a CANCEL. If a 2xx still arrives, onInviteFinal sees
		// cancelled, ACKs it and sends BYE.
		if (c.state == CallInfo.CALLING || c.state == CallInfo.RINGING)
		{
			c.cancelled = true;
			SipMessage inv = c.invite;
			SipMessage m = new SipMessage("CANCEL " + inv.uri() + " SIP/2.0");
			// The CANCEL copies the INVITE's Via, so the server matches it to that INVITE's
			// branch.
			m.add("Via", inv.get("Via")).add("Max-Forwards", "70").add("From", inv.get("From")).add("To", inv.get("To")).add("Call-ID", c.callId).add("CSeq", inv.cseq() + " CANCEL");
			if (reason.length() > 0)
				m.add("Reason", "SIP;cause=487;text=\"" + reason + "\"");
			sendRequest(m, serverHostPort(c.account), c);
			// The call finishes at once, without waiting for the answer to the CANCEL.
			setState(c, CallInfo.FINISHED, reason.length() > 0 ? reason : "Cancelled");
			return true;
		}
		return sendBye(c, reason.length() > 0 ? reason : "Hangup");
	}

	boolean sendBye(CallInfo c, String reason)
	{
		SipMessage m = inDialog(c, "BYE");
		// A plain Hangup sends no Reason header.
		if (!reason.equals("Hangup"))
			m.add("Reason", "SIP;text=\"" + reason + "\"");
		sendRequest(m, routeDest(c), c);
		// The call ends as the BYE is sent; its answer is not awaited.
		setState(c, CallInfo.FINISHED, reason);
		return true;
	}

	/** Hold or resume with a re-INVITE (direction 0 inactive, else sendonly). */
	synchronized boolean hold(int line, boolean hold, int direction)
	{
		CallInfo c = call(line);
		if (c == null || (c.state != CallInfo.SPEAKING && c.state != CallInfo.HOLD))
			return false;
		c.hold = hold;
		// Direction 0 means inactive, any other value sendonly, when the SDP is built for hold.
		c.holdDirection = direction == 0 ? 0 : 1;
		reinvite(c);
		// Local audio is held when either side holds the call.
		if (c.audio != null)
			c.audio.setHold(hold || c.remoteHold);
		return true;
	}

	void reinvite(CallInfo c)
	{
		SipMessage m = inDialog(c, "INVITE");
		m.add("Content-Type", "application/sdp");
		m.body = c.buildSdp(localIp, "");
		sendRequest(m, routeDest(c), c);
	}

	/** DTMF: RFC 2833 in the RTP when the media runs and the peer takes telephone-event (dtmfmode 0/1), else SIP INFO (dtmfmode 2). */
	synchronized boolean dtmf(int line, String digits)
	{
		CallInfo c = call(line);
		if (c == null || c.state < CallInfo.SPEAKING || c.state > CallInfo.HOLD)
			return false;
		// Mode 2 forces SIP INFO; otherwise RTP events are used while media run and the peer
		// negotiated a telephone-event payload, and INFO is the fallback.
		int mode = engine.getIntSetting("dtmfmode", 0);
		for (char d : digits.toCharArray())
		{
			// Characters not in DTMF_EVENTS, after upper-casing, are skipped without error.
			if (AudioStream.DTMF_EVENTS.indexOf(Character.toUpperCase(d)) < 0)
				continue;
			if (mode != 2 && c.mediaStarted && c.dtmfPayloadType() >= 0)
				c.audio.sendDtmf(d);
			else
				info(c, "application/dtmf-relay", "Signal=" + d + "\r\nDuration=160\r\n");
		}
		return true;
	}

	boolean info(CallInfo c, String type, String body)
	{
		if (c == null || c.state < CallInfo.SPEAKING || c.state > CallInfo.HOLD)
			return false;
		SipMessage m = inDialog(c, "INFO");
		m.add("Content-Type", type);
		m.body = body;
		sendRequest(m, routeDest(c), c);
		return true;
	}

	/** Tells the call that sent a REFER how it goes: a NOTIFY with the status line as message/sipfrag. */
	void notifyRefer(CallInfo c, String status)
	{
		if (c == null || c.state == CallInfo.FINISHED)
			return;
		SipMessage m = inDialog(c, "NOTIFY");
		// Only a status ending in 100 Trying keeps the subscription active; any other status ends
		// it.
		m.add("Event", "refer").add("Subscription-State", status.endsWith(" 100 Trying") ? "active" : "terminated;reason=noresource").add("Content-Type", "message/sipfrag");
		m.body = status + "\r\n";
		sendRequest(m, routeDest(c), c);
	}

	/** Blind transfer: REFER to the target; the call ends when the NOTIFY tells the target answered. */
	synchronized boolean transfer(int line, String target)
	{
		CallInfo c = call(line);
		if (c == null || c.state < CallInfo.SPEAKING || c.state > CallInfo.HOLD || target.length() < 1)
			return false;
		SipMessage m = inDialog(c, "REFER");
		m.add("Refer-To", "<" + (target.startsWith("sip:") ? target : "sip:" + target + "@" + domain(c.account)) + ">").add("Referred-By", "<" + c.localUri + ">");
		// inDialog dropped the Contact, so the REFER gets one here.
		m.add("Contact", "<sip:" + c.account.user + "@" + localIp + ":" + localPort + uriTransport() + ">");
		sendRequest(m, routeDest(c), c);
		return true;
	}

	synchronized CallInfo incomingCall()
	{
		for (int i = 1; i < lines.length; i++)
			if (lines[i] != null && lines[i].state == CallInfo.INCOMING)
				return lines[i];
		return null;
	}

	// ---- requests ----
	void onRequest(SipMessage m, String text)
	{
		String method = m.method();
		lastRecMessage = text;
		// A repeat of an answered request gets the cached answer again; ACK is never answered.
		String[] previous = responses.get(SipMessage.param(m.get("Via"), "branch") + method);
		if (previous != null && !method.equals("ACK"))
		{
			sendText(previous[0], m.source);
			return;
		}
		CallInfo c = callById(m.get("Call-ID"));
		if (c != null)
			c.lastReceived = m;
		// A To tag marks an in-dialog request. In-dialog INVITE, BYE, INFO, REFER and any CANCEL
		// without a known call get 481.
		boolean dialog = SipMessage.param(m.get("To"), "tag").length() > 0;
		if (method.equals("INVITE") && !dialog)
			onInvite(m);
		else if (method.equals("ACK"))
		{
			// The ACK stops the 200 OK resends in onTimer.
			if (c != null)
				c.okText = "";
		}
		else if (c == null && (method.matches("INVITE|BYE|INFO|REFER") || method.equals("CANCEL")))
			respond(m, 481, "Call/Transaction Does Not Exist", null, "", "");
		else if (method.equals("INVITE"))
		{
			// A re-INVITE is answered at once with 200 and a new SDP answer, resent like the first
			// OK until ACKed, and the media restart.
			c.setRemoteSdp(m.body, true);
			if (SipMessage.uriOf(m.get("Contact")).length() > 0)
				c.remoteTarget = SipMessage.uriOf(m.get("Contact"));
			c.buildSdp(localIp, m.body);
			respond(m, 200, "OK", null, "", c.localSdp);
			c.inviteSource = m.source;
			c.okText = responses.get(SipMessage.param(m.get("Via"), "branch") + "INVITE")[0];
			c.okInterval = 500;
			c.okNext = Engine.now() + 500;
			c.okEnd = Engine.now() + 32000;
			engine.sendNotification(statusEvent(c, c.statusText()));
			c.startMediaAsync("remote re-invite");
		}
		else if (method.equals("BYE"))
		{
			respond(m, 200, "OK", null, "", "");
			if (c != null)
				setState(c, CallInfo.FINISHED, "Remote hangup");
		}
		else if (method.equals("CANCEL"))
		{
			// CANCEL works only while the call still rings; otherwise 481.
			if (c.state != CallInfo.INCOMING)
			{
				respond(m, 481, "Call/Transaction Does Not Exist", null, "", "");
				return;
			}
			// The CANCEL gets 200, and the pending INVITE a 487 with the same tag.
			respond(m, 200, "OK", c.localTag, "", "");
			respond(c.invite, 487, "Request Terminated", c.localTag, "", "");
			setState(c, CallInfo.FINISHED, "Cancelled");
		}
		else if (method.equals("INFO"))
		{
			respond(m, 200, "OK", null, "", "");
			// Body lines become ;-separated parameters so Signal can be read; a Signal value gives
			// a DTMF event, else the body goes out in an INFO event.
			String sig = SipMessage.param(";" + m.body.replaceAll("[ \t]", "").replace("\n", ";"), "Signal");
			if (sig.length() > 0)
				engine.sendNotification("DTMF," + c.lineIndex + "," + sig);
			else
				engine.sendNotification("INFO," + c.lineIndex + "," + m.get("Content-Type") + "," + m.body.trim().replace("\r\n", " "));
		}
		else if (method.equals("REFER"))
		{
			respond(m, 202, "Accepted", null, "", "");
			String target = SipMessage.uriOf(m.get("Refer-To"));
			engine.sendNotification("TRANSFER," + c.lineIndex + ",referred to " + target);
			notifyRefer(c, "SIP/2.0 100 Trying");
			// The referred call starts on any free line with audio and video both ways; a success
			// links it back so its answer is NOTIFYed, a failure sends 503 at once.
			int line = call(-1, target, 0, 2, 2);
			if (line > 0)
				lines[line].referrer = c;
			else
				notifyRefer(c, "SIP/2.0 503 Service Unavailable");
		}
		else if (method.equals("NOTIFY") && c != null)
		{
			respond(m, 200, "OK", null, "", "");
			engine.sendNotification("TRANSFER," + c.lineIndex + "," + m.body.trim());
			// A 2xx sipfrag means the transfer target answered, which ends this call.
			if (m.body.startsWith("SIP/2.0 2") && c.state != CallInfo.FINISHED)
				sendBye(c, "Transferred");
		}
		else if (method.equals("OPTIONS"))
			respond(m, 200, "OK", null, "Allow: INVITE, ACK, CANCEL, BYE, OPTIONS, INFO, MESSAGE, REFER, NOTIFY, SUBSCRIBE\r\nAccept: application/sdp, text/plain", "");
		else if (engine.quarivia == null || !engine.quarivia.onMessagingRequest(m))
			respond(m, 501, "Not Implemented", null, "", "");
	}

	void onInvite(SipMessage m)
	{
		lastRecInvite = m.toString();
		String from = m.get("From");
		// Takes the current line if free, else the lowest free one.
		int line = freeLine(-1);
		if (line < 1 || engine.quarivia != null && engine.quarivia.isBlocked(SipMessage.userOf(from), "call"))
		{
			// No free line gives 486 Busy Here; a blocked caller gets 603 Decline.
			respond(m, line < 1 ? 486 : 603, line < 1 ? "Busy Here" : "Decline", token(10), "", "");
			return;
		}
		CallInfo c = new CallInfo(engine, line);
		// The line is filled before anything else, so callById finds the call from here on.
		lines[line] = c;
		c.account = primary();
		// The last account whose user appears in the request URI or To wins; with none, the
		// primary.
		for (Account a : accounts)
			if (m.uri().contains(a.user + "@") || SipMessage.userOf(m.get("To")).equals(a.user))
				c.account = a;
		c.incoming = true;
		c.invite = m;
		c.inviteSource = m.source;
		c.callId = m.get("Call-ID");
		c.localTag = token(10);
		c.remoteTag = SipMessage.param(from, "tag");
		c.remoteTarget = SipMessage.uriOf(m.get("Contact"));
		// Record-Route is kept in the order received, as the answering side uses it.
		c.routes.addAll(m.getAll("Record-Route"));
		c.peer = SipMessage.userOf(from);
		c.remoteUri = SipMessage.uriOf(from);
		c.remoteDisplay = SipMessage.displayOf(from);
		c.localUri = SipMessage.uriOf(m.get("To"));
		c.remoteInfo.sessionId = m.get("Session-ID");
		c.video = m.body.contains("m=video");
		c.setRemoteSdp(m.body, true);
		// 180 Ringing carries the local tag that the later 200 OK uses too.
		respond(m, 180, "Ringing", c.localTag, "", "");
		setState(c, CallInfo.INCOMING, "");
	}

	// ---- queries (MainLogic's members the facade and the server use) ----
	public synchronized int getConnectedCallCount()
	{
		int n = 0;
		for (int i = 1; i < lines.length; i++)
			if (lines[i] != null && (lines[i].state == CallInfo.SPEAKING || lines[i].state == CallInfo.HOLD))
				n++;
		return n;
	}

	/** 0 no call, 1 a call being set up or ringing, 2 a connected call. */
	public synchronized int getInCallState()
	{
		// A connected call gives 2 even while other lines are still ringing.
		if (getConnectedCallCount() > 0)
			return 2;
		return hasCallInProgress() ? 1 : 0;
	}

	public synchronized boolean hasCallInProgress()
	{
		for (int i = 1; i < lines.length; i++)
			if (lines[i] != null && lines[i].state != CallInfo.FINISHED)
				return true;
		return false;
	}

	public synchronized boolean hasSpeakingCall()
	{
		for (int i = 1; i < lines.length; i++)
			if (lines[i] != null && lines[i].state == CallInfo.SPEAKING)
				return true;
		return false;
	}

	public CallInfo getIncomingCall()
	{
		// incomingCall is synchronized, so the lock is taken there.
		return incomingCall();
	}
}
