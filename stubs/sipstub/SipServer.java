/*
 * Stand-in for the VoIP server the softphone is made for, which cannot be had here.
 *
 * A small SIP server (RFC 3261) over UDP and TCP (same port; TLS on tlsport= when a key store is given) for tests and manual runs on 127.0.0.1: a registrar with digest
 * authentication (RFC 2617/7616, MD5), a stateless proxy between registered users, a notifier for the
 * presence, dialog and message-summary event packages (RFC 6665, 3856, 3903, 4235, 3842) and one answering
 * account that echoes calls, chat and DTMF (see EchoAccount). Media between users is not relayed.
 *
 * Start: java -cp target/classes sipstub.SipServer [port=5060] [host=127.0.0.1] [users=alice:secret,bob:secret]
 *        [echo=echo] [realm=quarivia] [ring=200] [proxyauth=1] [verbose=0|1|2] [tlsport=5061 keystore=file.p12 storepass=pw]
 * Over TCP/TLS a message is framed by its Content-Length; what goes to a registered contact or back to a sender
 * uses the connection it came over.
 * In a test: try (SipServer sip = SipServer.start("port=0")) { int port = sip.port(); ... }
 */
package sipstub;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SipServer implements AutoCloseable
{
	static final String ALLOW = "INVITE, ACK, CANCEL, BYE, OPTIONS, INFO, MESSAGE, REFER, NOTIFY, SUBSCRIBE, PUBLISH, UPDATE, PRACK";
	static final String EVENTS = "presence, dialog, message-summary, refer";
	private static final String LOCAL_TAG = "px";
	private static final List<String> PACKAGES = List.of("presence", "dialog", "message-summary");
	private static final List<String> STATES = List.of("trying", "early", "confirmed", "terminated");

	final String host;
	final String realm;
	final String echoUser;
	final long ringMillis;
	final ScheduledExecutorService timer;
	private final int verbose;
	private final boolean proxyAuth;
	private final Map<String, String> passwords = new LinkedHashMap<>();
	private DatagramSocket socket;
	private ServerSocket tcp;
	private ServerSocket tls;
	/** TCP/TLS connections by their peer's address and by the loopback Contact address sent over them. */
	private final Map<InetSocketAddress, Socket> streams = new HashMap<>();
	private final Thread receiver;
	private final EchoAccount echo;
	private final SecureRandom random = new SecureRandom();
	private final Set<String> nonces = Collections.newSetFromMap(new LinkedHashMap<String, Boolean>()
	{
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest)
		{
			return size() > 1000;
		}
	});
	private final Map<String, LinkedHashMap<String, Binding>> registry = new HashMap<>();
	private final Map<String, Published> published = new HashMap<>();
	private final Map<String, Integer> voicemail = new HashMap<>();
	private final Map<String, Call> calls = new LinkedHashMap<>();
	private final List<Subscription> subscriptions = new ArrayList<>();
	private volatile boolean running = true;

	record Binding(String contact, InetSocketAddress address, long expiresAt)
	{
	}

	private static final class Published
	{
		String etag;
		String body;
		long expiresAt;
	}

	private static final class Call
	{
		final String caller;
		final String callee;
		String state;

		Call(String caller, String callee)
		{
			this.caller = caller;
			this.callee = callee;
		}
	}

	private static final class Subscription
	{
		String user;
		String event;
		String eventHeader;
		String callId;
		String localTag;
		String remote;
		String target;
		InetSocketAddress address;
		long expiresAt;
		int cseq = 1;
		int version;
	}

	public static void main(String[] args) throws Exception
	{
		SipServer server = start(args);
		System.out.println("SIP stand-in on udp/tcp " + server.hostPort() + (server.tls != null ? ", tls port " + server.tls.getLocalPort() : "") + ", realm " + server.realm + ", users "
			+ server.passwords.keySet() + ", echo account " + server.echoUser);
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
		server.receiver.join();
	}

	/** Starts a server; arguments as on the command line ("port=0" picks a free port). */
	public static SipServer start(String... args) throws IOException
	{
		Map<String, String> options = new HashMap<>();
		for (String arg : args)
		{
			int eq = arg.indexOf('=');
			if (eq < 0)
				options.put("port", arg);
			else
				options.put(arg.substring(0, eq).trim(), arg.substring(eq + 1).trim());
		}
		return new SipServer(options);
	}

	public static SipServer start(int port) throws IOException
	{
		return start("port=" + port);
	}

	public SipServer(Map<String, String> options) throws IOException
	{
		Map<String, String> o = new HashMap<>(Map.of("port", "5060", "host", "127.0.0.1", "users", "alice:secret,bob:secret",
			"echo", "echo", "realm", "quarivia", "ring", "200", "proxyauth", "1", "verbose", "0"));
		o.putAll(Map.of("tlsport", "", "keystore", "", "storepass", ""));
		for (Map.Entry<String, String> e : options.entrySet())
		{
			if (!o.containsKey(e.getKey()))
				throw new IllegalArgumentException("unknown option " + e.getKey() + ", known: " + o.keySet());
			o.put(e.getKey(), e.getValue());
		}
		host = o.get("host");
		realm = o.get("realm");
		echoUser = o.get("echo");
		ringMillis = Long.parseLong(o.get("ring"));
		verbose = Integer.parseInt(o.get("verbose"));
		proxyAuth = !o.get("proxyauth").equals("0");
		for (String pair : o.get("users").split(","))
		{
			int colon = pair.indexOf(':');
			if (colon > 0)
				passwords.put(pair.substring(0, colon).trim(), pair.substring(colon + 1).trim());
		}
		// port=0: UDP picks a free port; when its TCP twin is taken, another one is tried
		while (tcp == null)
		{
			socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(host), Integer.parseInt(o.get("port"))));
			try
			{
				tcp = new ServerSocket(socket.getLocalPort(), 50, socket.getLocalAddress());
			}
			catch (BindException e)
			{
				socket.close();
				if (!o.get("port").equals("0"))
					throw e;
			}
		}
		daemon(() -> accept(tcp), "sipstub-tcp").start();
		if (!o.get("tlsport").isEmpty())
		{
			try
			{
				char[] pass = o.get("storepass").toCharArray();
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(KeyStore.getInstance(new File(o.get("keystore")), pass), pass);
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(kmf.getKeyManagers(), null, null);
				tls = context.getServerSocketFactory().createServerSocket(Integer.parseInt(o.get("tlsport")), 50, socket.getLocalAddress());
			}
			catch (GeneralSecurityException e)
			{
				throw new IOException(e);
			}
			daemon(() -> accept(tls), "sipstub-tls").start();
		}
		timer = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "sipstub-timer"));
		echo = new EchoAccount(this);
		receiver = daemon(this::receive, "sipstub-udp");
		receiver.start();
		timer.scheduleWithFixedDelay(this::sweep, 1, 1, TimeUnit.SECONDS);
	}

	static Thread daemon(Runnable task, String name)
	{
		Thread thread = new Thread(task, name);
		thread.setDaemon(true);
		return thread;
	}

	public void stop()
	{
		running = false;
		socket.close();
		timer.shutdownNow();
		synchronized (this)
		{
			for (Socket s : streams.values())
				closeQuietly(s);
			closeQuietly(tcp);
			closeQuietly(tls);
			echo.closeAll();
		}
	}

	@Override
	public void close()
	{
		stop();
	}

	// ---- queries for tests

	/** The TLS port, or -1 without tlsport=. */
	public int tlsPort()
	{
		return tls == null ? -1 : tls.getLocalPort();
	}

	public int port()
	{
		return socket.getLocalPort();
	}

	public synchronized boolean isRegistered(String user)
	{
		return user.equals(echoUser) || !bindings(user).isEmpty();
	}

	/** The contact URIs currently bound to the user. */
	public synchronized List<String> bindings(String user)
	{
		List<String> list = new ArrayList<>();
		long now = System.currentTimeMillis();
		for (Binding b : registry.getOrDefault(user, new LinkedHashMap<>()).values())
			if (b.expiresAt() > now)
				list.add(b.contact());
		return list;
	}

	/** True while the user has a confirmed call through the stand-in. */
	public synchronized boolean isInCall(String user)
	{
		for (Call c : calls.values())
			if (c.state.equals("confirmed") && (c.caller.equals(user) || c.callee.equals(user)))
				return true;
		return false;
	}

	public synchronized void setVoicemail(String user, int count)
	{
		voicemail.put(user, count);
		notifyWatchers(user, "message-summary");
	}

	/** Number of active subscriptions to the user's state for the event package. */
	public synchronized int watchers(String user, String event)
	{
		int n = 0;
		for (Subscription s : subscriptions)
			if (s.user.equals(user) && s.event.equals(event))
				n++;
		return n;
	}

	/** DTMF digits the echo account received, by INFO or RFC 4733 telephone-event, in order. */
	public synchronized List<String> receivedDtmf()
	{
		return new ArrayList<>(echo.dtmf);
	}

	/** Calls of the echo account, answered or ringing. */
	public synchronized int echoCalls()
	{
		return echo.calls();
	}

	// ---- transport

	String hostPort()
	{
		return (host.contains(":") ? "[" + host + "]" : host) + ":" + port();
	}

	String ip()
	{
		return socket.getLocalAddress().getHostAddress();
	}

	private void receive()
	{
		byte[] buffer = new byte[65535];
		DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
		while (running)
		{
			try
			{
				packet.setLength(buffer.length);
				socket.receive(packet);
				InetSocketAddress from = (InetSocketAddress) packet.getSocketAddress();
				Msg msg = Msg.parse(buffer, packet.getLength());
				if (msg == null)
					continue;
				synchronized (this)
				{
					log("<-", from, msg);
					if (msg.isRequest())
						onRequest(msg, from);
					else
						onResponse(msg, from);
				}
			}
			catch (IOException e)
			{
				if (running)
					System.out.println("sipstub: " + e);
			}
			catch (RuntimeException e)
			{
				if (verbose > 0)
					System.out.println("sipstub: dropped a message: " + e);
			}
		}
	}

	private void accept(ServerSocket server)
	{
		while (running)
		{
			try
			{
				Socket s = server.accept();
				daemon(() -> read(s), "sipstub-stream").start();
			}
			catch (IOException e)
			{
				if (running)
					System.out.println("sipstub: " + e);
			}
		}
	}

	/** Messages of one TCP/TLS connection, framed by Content-Length (RFC 3261 18.3); CRLF keep-alives are skipped. */
	private void read(Socket s)
	{
		InetSocketAddress from = (InetSocketAddress) s.getRemoteSocketAddress();
		try
		{
			InputStream in = new BufferedInputStream(s.getInputStream());
			while (running)
			{
				java.io.ByteArrayOutputStream head = new java.io.ByteArrayOutputStream();
				int b, n = 0;
				while (n < 4 && (b = in.read()) >= 0)
				{
					if (head.size() == 0 && (b == '\r' || b == '\n'))
						continue;
					head.write(b);
					n = b == (n % 2 == 0 ? '\r' : '\n') ? n + 1 : b == '\r' ? 1 : 0;
				}
				if (n < 4)
					break;
				Msg msg = Msg.parse(head.toByteArray(), head.size());
				if (msg == null)
					continue;
				msg.body = new String(in.readNBytes(Math.max(0, parseInt(msg.get("Content-Length"), 0))), StandardCharsets.UTF_8);
				synchronized (this)
				{
					streams.put(from, s);
					String contact = msg.get("Contact");
					InetSocketAddress alias = contact == null || !contact.matches("(?i).*;transport=(tcp|tls)\\b.*") ? null : address(uriOf(contact), null);
					if (alias != null)
						streams.put(alias, s);
					log("<-", from, msg);
					if (msg.isRequest())
						onRequest(msg, from);
					else
						onResponse(msg, from);
				}
			}
		}
		catch (IOException | RuntimeException e)
		{
			if (running && verbose > 0)
				System.out.println("sipstub: connection " + from + ": " + e);
		}
		synchronized (this)
		{
			streams.values().removeIf(x -> x == s);
		}
		closeQuietly(s);
	}

	static void closeQuietly(AutoCloseable c)
	{
		try
		{
			if (c != null)
				c.close();
		}
		catch (Exception e)
		{
		}
	}

	synchronized void send(Msg msg, InetSocketAddress to)
	{
		log("->", to, msg);
		byte[] bytes = msg.toString().getBytes(StandardCharsets.UTF_8);
		try
		{
			if (streams.containsKey(to))
				streams.get(to).getOutputStream().write(bytes);
			else
				socket.send(new DatagramPacket(bytes, bytes.length, to));
		}
		catch (IOException | RuntimeException e)
		{
			if (running)
				System.out.println("sipstub: cannot send to " + to + ": " + e);
		}
	}

	private void log(String direction, InetSocketAddress peer, Msg msg)
	{
		if (verbose > 0)
			System.out.printf("%tT.%<tL %s %s:%d %s%n", System.currentTimeMillis(), direction, peer.getHostString(), peer.getPort(),
				verbose > 1 ? "\n" + msg : msg.firstLine());
	}

	// ---- requests

	/**
	 * REGISTER, SUBSCRIBE and PUBLISH are served here; the rest goes to the echo account or is forwarded
	 * statelessly: to the next Route, or (in a dialog) to the request-URI when it is a loopback contact,
	 * else to the latest binding of the request-URI's user (unknown user 404, known but offline 480).
	 */
	private void onRequest(Msg req, InetSocketAddress from)
	{
		String via = req.top("Via");
		if (via == null || req.get("From") == null || req.get("To") == null || req.get("Call-ID") == null || req.get("CSeq") == null)
			return;
		req.setTop("Via", via.replaceAll("(?i);\\s*(received|rport)(=[^;]*)?", "") + ";received=" + from.getAddress().getHostAddress()
			+ ";rport=" + from.getPort());
		String method = req.method;
		String toTag = tag(req.get("To"));
		boolean inDialog = !toTag.isEmpty();
		if (method.equals("ACK") && toTag.startsWith(LOCAL_TAG))
			return;
		if (method.equals("REGISTER"))
		{
			register(req, from);
			return;
		}
		if (method.equals("SUBSCRIBE") && !(inDialog && userOf(req.uri).equals(echoUser)))
		{
			subscribe(req, from);
			return;
		}
		if (method.equals("PUBLISH"))
		{
			publish(req, from);
			return;
		}
		String route = req.top("Route");
		if (route != null && isOurs(uriOf(route)))
			req.removeTop("Route");
		int maxForwards = parseInt(req.get("Max-Forwards"), 70);
		if (maxForwards <= 0)
		{
			reply(req, 483, "Too Many Hops", from);
			return;
		}
		if (proxyAuth && !inDialog && (method.equals("INVITE") || method.equals("MESSAGE")))
		{
			if (authenticate(req, from, true) == null)
				return;
			req.remove("Proxy-Authorization");
		}
		String user = userOf(req.uri);
		if (user.equals(echoUser) && (!inDialog || isOurs(req.uri)))
		{
			echo.onRequest(req, from);
			return;
		}
		InetSocketAddress dest = null;
		String next = req.top("Route");
		if (next != null)
			dest = address(uriOf(next), null);
		else if (inDialog && !isOurs(req.uri))
			dest = address(req.uri, null);
		if (dest == null)
		{
			Binding b = lookup(user, req.uri);
			if (b == null)
			{
				if (method.equals("OPTIONS") && user.isEmpty())
					reply(req, 200, "OK", from, "Allow", ALLOW, "Allow-Events", EVENTS, "Accept", "application/sdp, text/plain");
				else if (!method.equals("ACK"))
					reply(req, passwords.containsKey(user) ? 480 : 404, passwords.containsKey(user) ? "Temporarily Unavailable" : "Not Found", from);
				return;
			}
			req.uri = b.contact();
			dest = b.address();
		}
		req.set("Max-Forwards", String.valueOf(maxForwards - 1));
		if (method.equals("INVITE") && !inDialog)
		{
			req.addFirst("Record-Route", "<sip:" + hostPort() + ";lr>");
			callState(req.get("Call-ID"), userOf(uriOf(req.get("From"))), userOf(uriOf(req.get("To"))), "trying");
		}
		else if (method.equals("BYE"))
			callState(req.get("Call-ID"), null, null, "terminated");
		String branch = param(req.top("Via"), "branch") + req.get("Call-ID");
		req.addFirst("Via", "SIP/2.0/UDP " + hostPort() + ";branch=z9hG4bKsp" + md5(branch).substring(0, 16));
		send(req, dest);
	}

	private void onResponse(Msg resp, InetSocketAddress from)
	{
		String via = resp.top("Via");
		if (via == null || !via.replaceFirst("^\\S+\\s+", "").split(";")[0].trim().equalsIgnoreCase(hostPort()))
			return;
		String branch = param(via, "branch");
		resp.removeTop("Via");
		String next = resp.top("Via");
		if (next == null)
		{
			if (branch != null && branch.startsWith(EchoAccount.BRANCH))
				echo.onResponse(resp, from);
			else if (resp.status == 481 || resp.status == 404)
				subscriptions.removeIf(s -> s.callId.equals(resp.get("Call-ID")));
			return;
		}
		if (cseqMethod(resp).equals("INVITE"))
		{
			String id = resp.get("Call-ID");
			Call c = calls.get(id);
			if (resp.status > 100 && resp.status < 200)
				callState(id, null, null, "early");
			else if (resp.status >= 200 && resp.status < 300)
				callState(id, null, null, "confirmed");
			else if (resp.status >= 300 && c != null && !c.state.equals("confirmed"))
				callState(id, null, null, "terminated");
		}
		String received = param(next, "received");
		String rport = param(next, "rport");
		String[] sentBy = hostPort(next.replaceFirst("^\\S+\\s+", ""));
		String target = received != null && !received.isEmpty() ? received : sentBy[0];
		int port = rport != null && rport.matches("\\d+") ? Integer.parseInt(rport) : parseInt(sentBy[1], 5060);
		send(resp, new InetSocketAddress(target, port));
	}

	Msg response(Msg req, int status, String reason, String toTag)
	{
		Msg resp = new Msg();
		resp.status = status;
		resp.reason = reason;
		for (String[] h : req.headers)
			if (h[0].matches("(?i)Via|From|To|Call-ID|CSeq"))
				resp.headers.add(h.clone());
		if (toTag != null && tag(resp.get("To")).isEmpty())
			resp.set("To", resp.get("To") + ";tag=" + toTag);
		return resp;
	}

	private void reply(Msg req, int status, String reason, InetSocketAddress to, String... headers)
	{
		Msg resp = response(req, status, reason, status == 100 ? null : LOCAL_TAG + token(4));
		for (int i = 0; i + 1 < headers.length; i += 2)
			resp.add(headers[i], headers[i + 1]);
		send(resp, to);
	}

	// ---- registrar and authentication

	private void register(Msg req, InetSocketAddress from)
	{
		String aor = userOf(uriOf(req.get("To")));
		String user = authenticate(req, from, false);
		if (user == null)
			return;
		if (!user.equals(aor))
		{
			reply(req, 403, "Forbidden", from);
			return;
		}
		boolean before = isRegistered(aor);
		LinkedHashMap<String, Binding> map = registry.computeIfAbsent(aor, k -> new LinkedHashMap<>());
		long now = System.currentTimeMillis();
		map.values().removeIf(b -> b.expiresAt() <= now);
		int expires = parseInt(req.get("Expires"), 3600);
		for (String contact : req.values("Contact"))
		{
			if (contact.equals("*"))
			{
				map.clear();
				continue;
			}
			String uri = uriOf(contact);
			int seconds = parseInt(param(headerParams(contact), "expires"), expires);
			map.remove(uri);
			if (seconds > 0)
				map.put(uri, new Binding(uri, address(uri, from), now + seconds * 1000L));
		}
		Msg ok = response(req, 200, "OK", LOCAL_TAG + token(4));
		for (Binding b : map.values())
			ok.add("Contact", "<" + b.contact() + ">;expires=" + (b.expiresAt() - now + 999) / 1000);
		send(ok, from);
		if (before != isRegistered(aor))
			notifyWatchers(aor, "presence");
	}

	/** Returns the authenticated user name, or null after answering with a challenge or 403. */
	private String authenticate(Msg req, InetSocketAddress from, boolean proxy)
	{
		String credentials = req.get(proxy ? "Proxy-Authorization" : "Authorization");
		boolean stale = false;
		if (credentials != null && credentials.regionMatches(true, 0, "Digest ", 0, 7))
		{
			Map<String, String> p = authParams(credentials.substring(7));
			String password = passwords.get(p.getOrDefault("username", ""));
			if (realm.equals(p.get("realm")) && nonces.contains(p.getOrDefault("nonce", "")))
			{
				if (password != null && digest(p, password, req.method).equalsIgnoreCase(p.getOrDefault("response", "")))
					return p.get("username");
				reply(req, 403, "Forbidden", from);
				return null;
			}
			stale = realm.equals(p.get("realm"));
		}
		String nonce = token(16);
		nonces.add(nonce);
		String challenge = "Digest realm=\"" + realm + "\", nonce=\"" + nonce + "\", algorithm=MD5, qop=\"auth\"" + (stale ? ", stale=TRUE" : "");
		if (proxy)
			reply(req, 407, "Proxy Authentication Required", from, "Proxy-Authenticate", challenge);
		else
			reply(req, 401, "Unauthorized", from, "WWW-Authenticate", challenge);
		return null;
	}

	private String digest(Map<String, String> p, String password, String method)
	{
		String nonce = p.get("nonce");
		String cnonce = p.getOrDefault("cnonce", "");
		String qop = p.getOrDefault("qop", "");
		String ha1 = md5(p.get("username") + ":" + realm + ":" + password);
		if ("MD5-sess".equalsIgnoreCase(p.get("algorithm")))
			ha1 = md5(ha1 + ":" + nonce + ":" + cnonce);
		String ha2 = md5(method + ":" + p.getOrDefault("uri", ""));
		if (qop.isEmpty())
			return md5(ha1 + ":" + nonce + ":" + ha2);
		return md5(ha1 + ":" + nonce + ":" + p.getOrDefault("nc", "") + ":" + cnonce + ":" + qop + ":" + ha2);
	}

	/** The binding whose contact is the URI, else the user's latest binding, else null. */
	synchronized Binding lookup(String user, String uri)
	{
		long now = System.currentTimeMillis();
		for (Map<String, Binding> map : registry.values())
		{
			Binding b = map.get(uri);
			if (b != null && b.expiresAt() > now)
				return b;
		}
		Binding last = null;
		for (Binding b : registry.getOrDefault(user, new LinkedHashMap<>()).values())
			if (b.expiresAt() > now)
				last = b;
		return last;
	}

	/** Where to send to the URI: its host and port when that is a loopback address, else the fallback. */
	InetSocketAddress address(String uri, InetSocketAddress fallback)
	{
		String[] hp = hostPort(uri);
		boolean loopback = hp[0].startsWith("127.") || hp[0].equalsIgnoreCase("localhost") || hp[0].equals("::1");
		return loopback ? new InetSocketAddress(hp[0], parseInt(hp[1], 5060)) : fallback;
	}

	private boolean isOurs(String uri)
	{
		String[] hp = hostPort(uri);
		boolean host = hp[0].equalsIgnoreCase(this.host) || hp[0].equals(ip()) || hp[0].equalsIgnoreCase(realm)
			|| hp[0].equalsIgnoreCase("localhost") && ip().startsWith("127.");
		return host && (hp[1] == null || parseInt(hp[1], 0) == port());
	}

	// ---- calls, presence, voicemail and subscriptions

	/** Moves a call through trying, early, confirmed, terminated (never back); caller null only updates a known call. */
	synchronized void callState(String callId, String caller, String callee, String state)
	{
		Call c = calls.get(callId);
		if (c == null)
		{
			if (caller == null || state.equals("terminated"))
				return;
			c = new Call(caller, callee);
			calls.put(callId, c);
		}
		else if (STATES.indexOf(state) <= STATES.indexOf(c.state))
			return;
		c.state = state;
		if (state.equals("terminated"))
			calls.remove(callId);
		notifyWatchers(c.caller, "dialog");
		notifyWatchers(c.callee, "dialog");
	}

	synchronized void addVoicemail(String user)
	{
		setVoicemail(user, voicemail.getOrDefault(user, 0) + 1);
	}

	private Subscription findSubscription(Msg req)
	{
		for (Subscription s : subscriptions)
			if (s.callId.equals(req.get("Call-ID")) && s.localTag.equals(tag(req.get("To"))))
				return s;
		return null;
	}

	private void subscribe(Msg req, InetSocketAddress from)
	{
		int expires = parseInt(req.get("Expires"), 3600);
		Subscription s = findSubscription(req);
		if (s == null && !tag(req.get("To")).isEmpty())
		{
			reply(req, 481, "Subscription Does Not Exist", from);
			return;
		}
		if (s == null)
		{
			String header = req.get("Event") == null ? "presence" : req.get("Event");
			String event = header.split(";")[0].trim().toLowerCase();
			String user = userOf(req.uri);
			if (!PACKAGES.contains(event))
			{
				reply(req, 489, "Bad Event", from, "Allow-Events", EVENTS);
				return;
			}
			if (!passwords.containsKey(user) && !user.equals(echoUser))
			{
				reply(req, 404, "Not Found", from);
				return;
			}
			s = new Subscription();
			s.user = user;
			s.event = event;
			s.eventHeader = header;
			s.callId = req.get("Call-ID");
			s.localTag = "s" + token(4);
			s.remote = req.get("From");
			subscriptions.add(s);
		}
		String contact = uriOf(req.get("Contact"));
		s.target = contact.isEmpty() ? uriOf(req.get("From")) : contact;
		s.address = address(s.target, from);
		s.expiresAt = System.currentTimeMillis() + expires * 1000L;
		Msg ok = response(req, 200, "OK", s.localTag);
		ok.add("Expires", String.valueOf(expires));
		ok.add("Contact", "<" + aor(s.user) + ">");
		send(ok, from);
		sendNotify(s, expires <= 0);
		if (expires <= 0)
			subscriptions.remove(s);
	}

	private void publish(Msg req, InetSocketAddress from)
	{
		String user = userOf(req.uri);
		String event = req.get("Event") == null ? "" : req.get("Event").split(";")[0].trim();
		if (!event.equalsIgnoreCase("presence"))
		{
			reply(req, 489, "Bad Event", from, "Allow-Events", "presence");
			return;
		}
		if (!user.equals(userOf(uriOf(req.get("From")))) || !passwords.containsKey(user))
		{
			reply(req, 403, "Forbidden", from);
			return;
		}
		int expires = parseInt(req.get("Expires"), 3600);
		String etag = req.get("SIP-If-Match");
		Published p = published.get(user);
		if (etag != null && (p == null || !p.etag.equals(etag)) || etag == null && req.body.isEmpty())
		{
			reply(req, etag != null ? 412 : 400, etag != null ? "Conditional Request Failed" : "Bad Request", from);
			return;
		}
		Msg ok = response(req, 200, "OK", LOCAL_TAG + token(4));
		if (expires <= 0)
			published.remove(user);
		else
		{
			if (p == null || etag == null)
				p = new Published();
			if (!req.body.isEmpty())
				p.body = req.body;
			p.etag = token(6);
			p.expiresAt = System.currentTimeMillis() + expires * 1000L;
			published.put(user, p);
			ok.add("SIP-ETag", p.etag);
		}
		ok.add("Expires", String.valueOf(Math.max(expires, 0)));
		send(ok, from);
		notifyWatchers(user, "presence");
	}

	private void notifyWatchers(String user, String event)
	{
		for (Subscription s : subscriptions)
			if (s.user.equals(user) && s.event.equals(event))
				sendNotify(s, false);
	}

	private void sendNotify(Subscription s, boolean terminated)
	{
		Msg n = Msg.request("NOTIFY", s.target);
		n.add("Via", "SIP/2.0/UDP " + hostPort() + ";branch=z9hG4bKnfy" + token(6));
		n.add("Max-Forwards", "70");
		n.add("From", "<" + aor(s.user) + ">;tag=" + s.localTag);
		n.add("To", s.remote);
		n.add("Call-ID", s.callId);
		n.add("CSeq", s.cseq++ + " NOTIFY");
		n.add("Contact", "<" + aor(s.user) + ">");
		n.add("Event", s.eventHeader);
		long left = Math.max(0, (s.expiresAt - System.currentTimeMillis()) / 1000);
		n.add("Subscription-State", terminated ? "terminated;reason=timeout" : "active;expires=" + left);
		String entity = aor(s.user);
		if (s.event.equals("presence"))
		{
			Published p = published.get(s.user);
			n.add("Content-Type", "application/pidf+xml");
			n.body = p != null ? p.body : "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" entity=\""
				+ entity + "\">\r\n<tuple id=\"" + s.user + "\"><status><basic>" + (isRegistered(s.user) ? "open" : "closed") + "</basic></status></tuple>\r\n</presence>\r\n";
		}
		else if (s.event.equals("dialog"))
		{
			StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<dialog-info xmlns=\"urn:ietf:params:xml:ns:dialog-info\" version=\""
				+ s.version++ + "\" state=\"full\" entity=\"" + entity + "\">\r\n");
			for (Map.Entry<String, Call> e : calls.entrySet())
			{
				Call c = e.getValue();
				if (!c.caller.equals(s.user) && !c.callee.equals(s.user))
					continue;
				String id = e.getKey().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
				boolean initiator = c.caller.equals(s.user);
				b.append("<dialog id=\"").append(id).append("\" call-id=\"").append(id).append("\" direction=\"")
					.append(initiator ? "initiator" : "recipient").append("\"><state>").append(c.state).append("</state><remote><identity>")
					.append(aor(initiator ? c.callee : c.caller)).append("</identity></remote></dialog>\r\n");
			}
			n.add("Content-Type", "application/dialog-info+xml");
			n.body = b.append("</dialog-info>\r\n").toString();
		}
		else
		{
			int count = voicemail.getOrDefault(s.user, 0);
			n.add("Content-Type", "application/simple-message-summary");
			n.body = "Messages-Waiting: " + (count > 0 ? "yes" : "no") + "\r\nMessage-Account: " + entity + "\r\nVoice-Message: " + count + "/0 (0/0)\r\n";
		}
		send(n, s.address);
	}

	/** Every second: drops lapsed bindings, publications and subscriptions, and tells the watchers. */
	private synchronized void sweep()
	{
		long now = System.currentTimeMillis();
		try
		{
			for (Map.Entry<String, LinkedHashMap<String, Binding>> e : registry.entrySet())
				if (e.getValue().values().removeIf(b -> b.expiresAt() <= now) && e.getValue().isEmpty())
					notifyWatchers(e.getKey(), "presence");
			for (String user : new ArrayList<>(published.keySet()))
				if (published.get(user).expiresAt <= now)
				{
					published.remove(user);
					notifyWatchers(user, "presence");
				}
			for (Subscription s : new ArrayList<>(subscriptions))
				if (s.expiresAt <= now)
				{
					subscriptions.remove(s);
					sendNotify(s, true);
				}
		}
		catch (RuntimeException e)
		{
			System.out.println("sipstub: " + e);
		}
	}

	// ---- helpers

	String aor(String user)
	{
		return "sip:" + user + "@" + hostPort();
	}

	String token(int bytes)
	{
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte x : b)
			s.append(String.format("%02x", x));
		return s.toString();
	}

	static String md5(String text)
	{
		try
		{
			StringBuilder s = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
				s.append(String.format("%02x", x));
			return s.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	static int parseInt(String text, int otherwise)
	{
		try
		{
			return text == null ? otherwise : Integer.parseInt(text.trim());
		}
		catch (NumberFormatException e)
		{
			return otherwise;
		}
	}

	/** The value of ;name=value in a header value ("" for a bare ;name), or null. */
	static String param(String value, String name)
	{
		if (value == null)
			return null;
		Matcher m = Pattern.compile(";\\s*" + Pattern.quote(name) + "(?:\\s*=\\s*(\"[^\"]*\"|[^;,\\s]*))?\\s*(?=;|,|$)",
			Pattern.CASE_INSENSITIVE).matcher(value);
		if (!m.find())
			return null;
		String v = m.group(1);
		return v == null ? "" : v.startsWith("\"") ? v.substring(1, v.length() - 1) : v;
	}

	static Map<String, String> authParams(String text)
	{
		Map<String, String> map = new HashMap<>();
		Matcher m = Pattern.compile("([\\w-]+)\\s*=\\s*(\"([^\"]*)\"|[^,\\s]*)").matcher(text);
		while (m.find())
			map.put(m.group(1).toLowerCase(), m.group(3) != null ? m.group(3) : m.group(2));
		return map;
	}

	/** The parameters of a name-addr header value, after its URI. */
	static String headerParams(String value)
	{
		int gt = value.lastIndexOf('>');
		int semi = value.indexOf(';');
		return gt >= 0 ? value.substring(gt + 1) : semi >= 0 ? value.substring(semi) : "";
	}

	static String tag(String value)
	{
		String tag = value == null ? null : param(headerParams(value), "tag");
		return tag == null ? "" : tag;
	}

	static String uriOf(String value)
	{
		if (value == null)
			return "";
		int lt = value.indexOf('<');
		if (lt >= 0)
		{
			int gt = value.indexOf('>', lt);
			return value.substring(lt + 1, gt < 0 ? value.length() : gt).trim();
		}
		int semi = value.indexOf(';');
		return (semi < 0 ? value : value.substring(0, semi)).trim();
	}

	static String userOf(String uri)
	{
		String s = uri == null ? "" : uri.replaceFirst("(?i)^sips?:", "");
		int at = s.indexOf('@');
		return at < 0 ? "" : s.substring(0, at).split("[:;]")[0];
	}

	/** Host and port (null when absent) of a URI or a Via sent-by. */
	static String[] hostPort(String uri)
	{
		String s = uri.replaceFirst("(?i)^sips?:", "");
		s = s.substring(s.indexOf('@') + 1).split("[;?>]", 2)[0].trim();
		if (s.startsWith("["))
		{
			int end = s.indexOf(']');
			return new String[] { s.substring(1, end), s.length() > end + 2 ? s.substring(end + 2) : null };
		}
		int colon = s.lastIndexOf(':');
		return colon < 0 ? new String[] { s, null } : new String[] { s.substring(0, colon), s.substring(colon + 1) };
	}

	static String cseqMethod(Msg msg)
	{
		String cseq = msg.get("CSeq");
		return cseq == null ? "" : cseq.replaceFirst("^\\s*\\d+\\s+", "").trim();
	}

	/** A SIP message: start line, headers in order (compact names expanded), body. */
	static final class Msg
	{
		private static final Map<String, String> COMPACT = Map.ofEntries(Map.entry("i", "Call-ID"), Map.entry("m", "Contact"),
			Map.entry("e", "Content-Encoding"), Map.entry("l", "Content-Length"), Map.entry("c", "Content-Type"), Map.entry("f", "From"),
			Map.entry("s", "Subject"), Map.entry("k", "Supported"), Map.entry("t", "To"), Map.entry("v", "Via"), Map.entry("o", "Event"),
			Map.entry("r", "Refer-To"), Map.entry("b", "Referred-By"), Map.entry("u", "Allow-Events"), Map.entry("x", "Session-Expires"));
		final List<String[]> headers = new ArrayList<>();
		String method;
		String uri;
		int status;
		String reason;
		String body = "";

		static Msg request(String method, String uri)
		{
			Msg m = new Msg();
			m.method = method;
			m.uri = uri;
			return m;
		}

		static Msg parse(byte[] data, int length)
		{
			String raw = new String(data, 0, length, StandardCharsets.ISO_8859_1);
			int end = raw.indexOf("\r\n\r\n");
			int skip = 4;
			if (end < 0)
			{
				end = raw.indexOf("\n\n");
				skip = 2;
			}
			if (end < 0)
				end = length;
			String[] lines = new String(data, 0, end, StandardCharsets.UTF_8).split("\r?\n");
			if (lines[0].trim().isEmpty())
				return null;
			Msg m = new Msg();
			String[] start = lines[0].trim().split(" ", 3);
			if (start[0].equals("SIP/2.0"))
			{
				m.status = Integer.parseInt(start[1]);
				m.reason = start.length > 2 ? start[2] : "";
			}
			else if (start.length == 3 && start[2].equals("SIP/2.0"))
			{
				m.method = start[0];
				m.uri = start[1];
			}
			else
				throw new IllegalArgumentException("not SIP: " + lines[0]);
			for (int i = 1; i < lines.length; i++)
			{
				String line = lines[i];
				if ((line.startsWith(" ") || line.startsWith("\t")) && !m.headers.isEmpty())
				{
					String[] last = m.headers.get(m.headers.size() - 1);
					last[1] = last[1] + " " + line.trim();
					continue;
				}
				int colon = line.indexOf(':');
				if (colon > 0)
				{
					String name = line.substring(0, colon).trim();
					m.add(COMPACT.getOrDefault(name.toLowerCase(), name), line.substring(colon + 1).trim());
				}
			}
			int from = Math.min(end + skip, length);
			int size = Math.max(0, Math.min(length - from, parseInt(m.get("Content-Length"), length - from)));
			m.body = new String(data, from, size, StandardCharsets.UTF_8);
			return m;
		}

		boolean isRequest()
		{
			return method != null;
		}

		String firstLine()
		{
			return isRequest() ? method + " " + uri + " SIP/2.0" : "SIP/2.0 " + status + " " + reason;
		}

		private int index(String name)
		{
			for (int i = 0; i < headers.size(); i++)
				if (headers.get(i)[0].equalsIgnoreCase(name))
					return i;
			return -1;
		}

		String get(String name)
		{
			int i = index(name);
			return i < 0 ? null : headers.get(i)[1];
		}

		/** All values of a list header (Via, Contact, Route, ...), split at top-level commas. */
		List<String> values(String name)
		{
			List<String> list = new ArrayList<>();
			for (String[] h : headers)
				if (h[0].equalsIgnoreCase(name))
					list.addAll(split(h[1]));
			return list;
		}

		String top(String name)
		{
			int i = index(name);
			return i < 0 ? null : split(headers.get(i)[1]).get(0);
		}

		void setTop(String name, String value)
		{
			int i = index(name);
			List<String> parts = split(headers.get(i)[1]);
			parts.set(0, value);
			headers.get(i)[1] = String.join(", ", parts);
		}

		void removeTop(String name)
		{
			int i = index(name);
			List<String> parts = split(headers.get(i)[1]);
			parts.remove(0);
			if (parts.isEmpty())
				headers.remove(i);
			else
				headers.get(i)[1] = String.join(", ", parts);
		}

		void set(String name, String value)
		{
			int i = index(name);
			if (i < 0)
				add(name, value);
			else
				headers.get(i)[1] = value;
		}

		void add(String name, String value)
		{
			headers.add(new String[] { name, value });
		}

		void addFirst(String name, String value)
		{
			int i = index(name);
			headers.add(i >= 0 ? i : name.equalsIgnoreCase("Via") ? 0 : headers.size(), new String[] { name, value });
		}

		void remove(String name)
		{
			headers.removeIf(h -> h[0].equalsIgnoreCase(name));
		}

		private static List<String> split(String value)
		{
			List<String> parts = new ArrayList<>();
			boolean quoted = false;
			int angle = 0;
			int start = 0;
			for (int i = 0; i < value.length(); i++)
			{
				char c = value.charAt(i);
				if (c == '"')
					quoted = !quoted;
				else if (!quoted && c == '<')
					angle++;
				else if (!quoted && c == '>')
					angle--;
				else if (!quoted && angle == 0 && c == ',')
				{
					parts.add(value.substring(start, i).trim());
					start = i + 1;
				}
			}
			parts.add(value.substring(start).trim());
			return parts;
		}

		@Override
		public String toString()
		{
			StringBuilder b = new StringBuilder(firstLine()).append("\r\n");
			for (String[] h : headers)
				if (!h[0].equalsIgnoreCase("Content-Length"))
					b.append(h[0]).append(": ").append(h[1]).append("\r\n");
			b.append("Content-Length: ").append(body.getBytes(StandardCharsets.UTF_8).length).append("\r\n\r\n");
			return b.append(body).toString();
		}
	}
}
