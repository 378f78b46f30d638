/*
 * Serves the engine's API over UDP, a plain TCP listener, a TLS listener and an outgoing TCP
 * connection. start() binds the sockets and raises the level fields, startThreads() starts one
 * AsyncTask per ready transport, and handleTcpClient reads each TCP or TLS socket, unwrapping
 * websocket frames after an upgrade. Received text passes through processReceived and
 * parseRequest, which split commands, fill params and choose the answer format, into
 * processCommand, which dispatches by function name to core.quarivia. Answers leave through
 * sendString, sendBytes and sendOnStream, and unsent text may wait in core.notificationCache until
 * resendCached replays it. closeSockets and closeClients tear down one transport or all.
 */
package quarivia;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;

/**
 * One instance is registered as core.quarivia.wpapi and its fields are shared by every connection
 * task, so the mode, parameter and counter fields describe the most recently handled request or
 * connection rather than one particular client.
 */
public class WpApiServer
{
	/**
	 * Engine that supplies ports, settings, logging, persisted values and the API object
	 * core.quarivia that processCommand calls into.
	 */
	Engine core = null;

	ServerSocket tcpServerSocket = null; // tcp
	ServerSocket tlsServerSocket = null; // tls
	Socket connectSocket = null; // outgoing tcp client
	DatagramSocket udpSocket = null; // udp

	/**
	 * Output stream of the TCP or TLS connection that delivered data most recently; sendBytes
	 * writes there as a fallback when the addressed session was not reached, and it is cleared
	 * when that stream is closed or all clients are dropped.
	 */
	OutputStream currentOutput = null;
	/**
	 * Websocket handler of the latest upgraded connection, used together with currentOutput for
	 * the fallback send; set back to null whenever websocket detection has to start again.
	 */
	WebSocketHandler webSocket = null;
	SocketHandler connection = null;

	/**
	 * Set by stop(); the read, accept and send paths test it and give up, and closeSockets and
	 * closeClients treat it as a request to close every transport.
	 */
	boolean terminated = false;

	int state = 0; // 0 not running, 1 client connect, 2 tcp/tls listen, 3 udp listen
	int tcpServerLevel = 0; // 0 off, 1 listening, 2 client active
	/**
	 * tlsServerLevel, clientLevel and udpLevel use the same scale as tcpServerLevel: 0 off, 1
	 * ready, 2 data has arrived. The close logic compares against 2 to find the transport that
	 * carries traffic.
	 */
	int tlsServerLevel = 0;
	int clientLevel = 0;
	int udpLevel = 0;
	int httpMode = -1; // -1 unknown, 0 raw, 1 http/1.1, 2 http/1.0
	int websocketMode = -1; // -1 unknown, 0 no websocket, 1 handshake, 2 websocket
	int commandMode = -1; // -1 unknown, 0 plain, 1 BOFCOMMAND/BOFLINE framing
	/**
	 * Framing of the answer being built, copied from the session or from detection in
	 * parseRequest; the format methods return bare text only when this is 0 and commandMode is not
	 * 1.
	 */
	int activeCommandMode = -1;
	/**
	 * Session of type -1 that collects UDP input and any text passed without a session; created
	 * lazily by processReceived or parseRequest and never added to clients.
	 */
	ClientSession defaultSession = null;

	/**
	 * Parameters of the command being processed, keyed by lowercased name and also by position
	 * (function, param1, param2 and so on); parseRequest clears and refills it for each command
	 * and getParamWithDefault reads it first.
	 */
	HashMap params = null;
	/**
	 * Function name of the current command; cleared before each parse, and returned by getParam
	 * when a lookup for function finds nothing in the text.
	 */
	String functionName = "";
	/**
	 * First and second positional values of the current command; getParam and getParamWithDefault
	 * fall back to them, and the format methods echo them in framed answers.
	 */
	String param1 = "";
	String param2 = "";
	/**
	 * Position of the parameter being looked up: getParamWithDefault resets it to 0 for function
	 * and adds one for every other name, so processCommand must read parameters in the order a
	 * client would send them by position.
	 */
	int paramIndex = 0;
	int hasFunctionParam = -1; // -1 unknown, 0 no, 1 yes

	/**
	 * Set by start() and startThreads() and zeroed when startThreads() finishes; sendBytes labels
	 * a refused send as happening on startup while it is nonzero and less than 5000 behind
	 * Engine.now().
	 */
	long startTime = 0L;
	boolean started = false;

	/**
	 * Destination of UDP sends; start() takes it from the configured connect address or the local
	 * address, and runUdp replaces it and connectPort with the source of an incoming datagram.
	 */
	String remoteAddress = "";
	int connectPort = 19421;
	/**
	 * Scratch array of 21024 bytes for websocket frames, allocated on first use and reused by
	 * every sendOnStream call; after the largest single payload of 19999 bytes, 1025 bytes remain
	 * for what encode adds.
	 */
	byte[] sendBuffer = null;
	/**
	 * Websocket payloads of this many bytes or more are split by sendOnStream into frames of 19000
	 * bytes.
	 */
	public static final int MAX_PACKET_SIZE = 20000;

	// 0 none, 1 first connection, 2 later connection, 10 new browser session,
	// 11 resend cached notifications, 12 no resend, 20 done
	int reconnectState = 0;
	/**
	 * Protocol asked for when building the TLS context; after a successful start() it holds the
	 * protocol that actually worked, while activeTlsProtocol tracks the candidate during the
	 * fallback steps.
	 */
	String tlsProtocol = "";
	String activeTlsProtocol = "";
	int tlsConnectLevel = 0; // 0 none, 1 connected, 2 command succeeded
	/**
	 * Same scale as tlsConnectLevel but for plain TCP connections; both are persisted as settings
	 * and read back in startThreads().
	 */
	int nonTlsConnectLevel = 0;
	/**
	 * Progress of this instance only: 1 after the first connection of that kind, 2 after the first
	 * answer that does not start with ERROR. A TLS connection that fails while tlsSrvLevel and
	 * plainConnectLevel are below 2 leads handleTcpClient to schedule a TLS restart.
	 */
	int tlsSrvLevel = 0;
	int plainConnectLevel = 0;
	/**
	 * Counters of sent, received and processed commands across all clients; they are zeroed
	 * together when all clients close, when a send has to be buffered and when the very first
	 * connection arrives.
	 */
	int sentCount = 0;
	int receivedCount = 0;
	int resendCount = 0;
	/**
	 * Set by loadCert to the way the key store was read: 1 from a file, 2 from a class resource, 3
	 * through the context class loader; start() adds it to the location code it logs.
	 */
	int certSource = 0;

	/**
	 * allClosing, tcpServerClosing and tlsServerClosing are raised by closeSockets and cleared
	 * again by start().
	 */
	boolean allClosing = false;
	boolean tcpServerClosing = false;
	boolean tlsServerClosing = false;
	/**
	 * While warnedNoClient is true the next refused send is logged at level 5; afterwards refusals
	 * are logged at level 8 and LOG notifications are not reported. warnedNotSending is similar
	 * for the not-running case but keeps logging non-LOG text at level 5.
	 */
	boolean warnedNoClient = true;
	boolean warnedNotSending = true;
	/**
	 * Reusable copy of the sessions in clients; sendBytes fills it while holding the clients lock
	 * and then writes outside that lock.
	 */
	List clientSnapshot = null;

	/**
	 * True while cached notifications still need to be replayed; set when all clients close or a
	 * send is buffered, cleared once resendCached delivers something.
	 */
	private boolean resendPending = true;
	public boolean clientSeen = false;
	/**
	 * Synchronized list of ClientSession objects, null until the first addClient and set back to
	 * null when removeClients drops all of them; iterations take its lock explicitly.
	 */
	public List clients = null;
	/**
	 * Static and never cleared here, so a TLS failure schedules at most one restart for all
	 * instances together.
	 */
	static boolean restartScheduled = false;

	/**
	 * runUdp receives into the first 19800 bytes of this array.
	 */
	byte[] udpReceiveBuffer = new byte[21024];
	int pendingCase = 0;
	AsyncTask udpThread = null;
	AsyncTask tcpServerThread = null;
	AsyncTask tlsServerThread = null;
	AsyncTask clientThread = null;
	/**
	 * acceptedThread references only the task of the newest accepted connection; earlier ones run
	 * on until their socket closes or terminated is set.
	 */
	AsyncTask acceptedThread = null;

	/**
	 * Set by processCommand when a command fails or is unknown; parseRequest turns a non-200
	 * result into HTTP 404 only when it is set.
	 */
	boolean errorFlag = false;

	/**
	 * Writes through core.writeLog only when level does not exceed core.apiLogLevel; messages
	 * below level 2 stay unmarked while apiLogLevel is at most 5, everything else gets a [wpapi]
	 * suffix. Example: level 1 with apiLogLevel 5 is written plain, with apiLogLevel 6 it is
	 * suffixed.
	 */
	void log(int level, String message)
	{
		if (core != null && level <= core.apiLogLevel)
		{
			if (level < 2 && core.apiLogLevel <= 5)
			{
				core.writeLog(level, message, true);
			}
			else
			{
				core.writeLog(level, message + " [wpapi]", true);
			}
		}
	}

	/**
	 * Registers itself as core.quarivia.wpapi, replacing any earlier instance there, and copies
	 * the configured connect port; no socket is opened until start() or startThreads() runs.
	 */
	public WpApiServer(Engine engine)
	{
		core = engine;
		startTime = Engine.now();
		connectPort = core.apiConnectPort;
		core.quarivia.wpapi = this;
		log(5, "EVENT, wpapiconnectport set to g0 " + Engine.intToStr(core.apiConnectPort) + " "
				+ Engine.intToStr(connectPort));
	}

	/**
	 * Opens every configured transport and returns true if at least one of UDP, TLS listen, TCP
	 * listen or outgoing client is ready; when none is, it closes whatever was opened and returns
	 * false. st records the last step reached and is added to exception logs.
	 */
	public boolean start()
	{
		int st = 0;

		try
		{
			// Clears flags and levels so a stopped instance can be started again.
			st = 1;
			terminated = false;
			allClosing = false;
			tcpServerClosing = false;
			tlsServerClosing = false;
			state = 0;
			tcpServerLevel = 0;
			clientLevel = 0;
			udpLevel = 0;
			startTime = Engine.now();
			log(5,
					"EVENT, wpapi init listenport: " + Engine.intToStr(core.apiListenPort)
							+ " udplistenport: " + Engine.intToStr(core.apiUdpListenPort)
							+ " tlslistenport: " + Engine.intToStr(core.apiTlsListenPort)
							+ " forcetls: " + Engine.intToStr(Engine.forceTls)
							+ " connectport: " + Engine.intToStr(core.apiConnectPort));

			st = 2;
			// UDP is enabled only for a configured port above 1.
			if (core.apiUdpListenPort > 1)
			{
				try
				{
					st = 3;
					boolean udpOK = false;
					int port = core.apiUdpListenPort;
					// Tries up to 15 ports, the configured one and then every 20th above it below
					// +300; the first two tries bind to the local address (the configured port
					// with address reuse), later ones bind on all addresses. Example: from 19500
					// the tries are 19500 and 19520 locally, then 19540 to 19780 on all addresses.
					while (port < core.apiUdpListenPort + 300)
					{
						try
						{
							if (port < core.apiUdpListenPort + 30)
							{
								udpSocket = new DatagramSocket(null);
								if (port == core.apiUdpListenPort)
									udpSocket.setReuseAddress(true);
								String bindToAddr = core.getLocalAddress();
								InetSocketAddress addr = new InetSocketAddress(
										bindToAddr, port);
								udpSocket.bind(addr);
							}
							else
							{
								udpSocket = new DatagramSocket(port);
							}
							// The port actually bound is written back so the rest of the engine
							// sees it.
							core.apiUdpListenPort = port;
							udpOK = true;
						}
						catch (Throwable mt)
						{
							core.logException(3, "wpapi udp bind", mt);
							if (udpSocket != null)
								udpSocket.close();
							if (!terminated)
							{
								// try a later port
								port += 20;
								continue;
							}
						}
						// Reached after a successful bind, or after a failed one once terminated
						// is set.
						break;
					}
					if (udpOK)
					{
						state = 3;
						udpLevel = 1;
						log(5, "EVENT,wpapi udp listen on "
								+ Engine.intToStr(core.apiUdpListenPort));

						log(5, "EVENT, wpapiconnectport get at gx " + Engine.intToStr(core.apiConnectPort) + " "
								+ Engine.intToStr(connectPort));

						st = 5;
						// A configured connect address also supplies the UDP destination host and
						// port.
						if (core.apiConnectAddress.length() > 0)
						{
							st = 6;
							remoteAddress = core.getHost(core.normalizeAddress(core.apiConnectAddress), 8445);
							connectPort = core.getPort(core.apiConnectAddress, core.apiConnectPort);
							log(5, "EVENT, wpapiconnectport set to g1 " + Engine.intToStr(core.apiConnectPort) + " "
									+ Engine.intToStr(connectPort));
						}
						st = 7;
						// Without a valid destination, UDP answers go to the local address until
						// runUdp learns a sender.
						if (remoteAddress.length() < 1
								|| core.isValidAddress(remoteAddress) == false)
							remoteAddress = core.getLocalAddress();
						// might get set by the first packet received
						if (connectPort < 3)
						{
							connectPort = core.apiConnectPort;
							log(5, "EVENT, wpapiconnectport set to g2 " + Engine.intToStr(core.apiConnectPort) + " "
									+ Engine.intToStr(connectPort));
						}

						st = 8;
						// Publishes the chosen UDP destination port back to the engine.
						core.apiConnectPort = connectPort;
						log(5, "EVENT, wpapiconnectport set to g4 " + Engine.intToStr(core.apiConnectPort) + " "
								+ Engine.intToStr(connectPort));

						// Socket buffer sizes come from engine settings.
						udpSocket.setReceiveBufferSize(core.getReceiveBufferSize());
						udpSocket.setSendBufferSize(core.getSendBufferSize());
					}
					else
					{
						log(3, "WARNING, wpapi udp failed to listen");
					}
				}
				catch (Throwable mt)
				{
					udpSocket = null;
					core.logException(4, "(wpapi) udp listen ("
							+ Engine.intToStr(st) + ")", mt);
				}
			}

			st = 9;
			if (core.apiTlsListenPort < 1 && Engine.forceTls > 0)
			{
				// if only forcetls is specified use a default port
				core.apiTlsListenPort = 19433;
			}

			// TLS setup: prepare engine security, load a key store from the first source that
			// works, build an SSLContext with a protocol fallback and bind the listener; an
			// exception leaves tlsServerSocket null and the other transports still start.
			if (core.apiTlsListenPort > 1)
			{
				core.prepareTls(1);
				try
				{
					core.initSecurity();
				}
				catch (Throwable ss)
				{
					core.logException(5, "GettrustAllCerts", ss);
				}
				try
				{
					st = 10;
					// The same passphrase opens the store and its key entry, here and in loadCert.
					char[] passphrase = "KEYSTORE_PASSWORD".toCharArray();
					st = 11;
					KeyStore ksTrust = KeyStore.getInstance("JKS");
					st = 12;
					// certSrc records which source loaded the store (0 none) and certOrigin its
					// kind: 1 bundled resource, 2 application directory or bare name, 3 download;
					// each later source is tried only while certSrc is still below 1.
					int certSrc = 0;
					int certOrigin = 0; // 4 means loaded from the data directory
					InputStream keystoreStream = null;

					// When the engine reports urgency above 1, a download from Engine.certServer
					// is tried before any local source, in up to two attempts tagged 201 and 202.
					if (core.getUrgency(0) > 1)
					{
						log(3,
								"EVENT, wpapi tls cert input from url because "
										+ core.urgencyReason);
						if (certSrc < 1)
						{
							try
							{
								keystoreStream = URI.create("https://" + Engine.certServer + "wpcert.dat").toURL()
										.openStream();
								if (keystoreStream != null)
								{
									ksTrust.load(keystoreStream, passphrase);
									certSrc = 201;
									certOrigin = 3;
								}
							}
							catch (Throwable ignored)
							{
							}
						}
						if (certSrc < 1)
						{
							try
							{
								keystoreStream = URI.create("https://" + Engine.certServer + "wpcert.dat").toURL()
										.openStream();
								if (keystoreStream != null)
								{
									ksTrust.load(keystoreStream, passphrase);
									certSrc = 202;
									certOrigin = 3;
								}
							}
							catch (Throwable ignored)
							{
							}
						}
					}
					else if (core.logLevel >= 6)
					{
						log(6,
								"EVENT, wpapi tls cert no need in hurry because "
										+ core.urgencyReason);
					}

					// Local search order: data directory, mwphonedata and application directory
					// requiring an existing file, then the same three again without that check so
					// class-path resources are tried too, then bare names. The logged code is the
					// location's tens plus certSource; for example wpcert.dat read as a file from
					// the data directory gives 10 + 1 = 11.
					if (certSrc < 1)
					{
						if (loadCert(ksTrust, core.dataDir, true))
						{
							certSrc = 10 + certSource;
							certOrigin = 4;
						}
					}
					if (certSrc < 1)
					{
						if (loadCert(ksTrust, "mwphonedata", true))
						{
							certSrc = 20 + certSource;
							certOrigin = 4;
						}
					}
					if (certSrc < 1)
					{
						if (loadCert(ksTrust, core.appDir, true))
						{
							certSrc = 30 + certSource;
							certOrigin = 2;
						}
					}
					if (certSrc < 1)
					{
						if (loadCert(ksTrust, core.dataDir, false))
						{
							certSrc = 40 + certSource;
							certOrigin = 4;
						}
					}
					if (certSrc < 1)
					{
						if (loadCert(ksTrust, "mwphonedata", false))
						{
							certSrc = 50 + certSource;
							certOrigin = 4;
						}
					}
					if (certSrc < 1)
					{
						if (loadCert(ksTrust, core.appDir, false))
						{
							certSrc = 60 + certSource;
							certOrigin = 2;
						}
					}
					if (certSrc < 1)
					{
						if (loadCert(ksTrust, "wpcert.dat", false))
						{
							certSrc = 70 + certSource;
							certOrigin = 2;
						}
					}
					if (certSrc < 1)
					{
						if (loadCert(ksTrust, "/wpcert.dat", false))
						{
							certSrc = 80 + certSource;
							certOrigin = 2;
						}
					}
					if (certSrc < 1)
					{
						if (loadCert(ksTrust, "quarivia/wpcert.properties",
								false))
						{
							certSrc = 90 + certSource;
							certOrigin = 1;
						}
					}
					if (certSrc < 1)
					{
						if (loadCert(ksTrust, "wpcert.properties", false))
						{
							certSrc = 100 + certSource;
							certOrigin = 1;
						}
					}
					// Last local fallbacks read the bundled properties resource through this
					// class's loader and then through the thread context loader.
					if (certSrc < 1)
					{
						st = 1201;
						try
						{
							keystoreStream = getClass().getClassLoader()
									.getResourceAsStream(
											"quarivia/wpcert.properties");
							st = 13;
							ksTrust.load(keystoreStream, passphrase);
							st = 4013;
							certSrc = 201;
							certOrigin = 1;
						}
						catch (Throwable eA)
						{
							st = 4014;
							if (eA != null && eA.getMessage() != null)
							{
								core.logMessage(4,
										"EVENT, classloader err " + eA.getMessage());
							}
							else
							{
								core.logMessage(4, "EVENT, classloader err");
							}
						}
					}

					if (certSrc < 1)
					{
						try
						{
							st = 4015;
							keystoreStream = Thread
									.currentThread()
									.getContextClassLoader()
									.getResourceAsStream(
											"quarivia/wpcert.properties");
							if (keystoreStream != null)
							{
								st = 4016;
								ksTrust.load(keystoreStream, passphrase);
								certSrc = 202;
								certOrigin = 1;
							}
						}
						catch (Throwable ignored)
						{
						}
					}

					// Download from Engine.certServer as the last resort, again in up to two
					// attempts.
					if (certSrc < 1)
					{
						try
						{
							keystoreStream = URI.create("https://" + Engine.certServer + "wpcert.dat").toURL()
									.openStream();
							if (keystoreStream != null)
							{
								ksTrust.load(keystoreStream, passphrase);
								certSrc = 203;
								certOrigin = 3;
							}
						}
						catch (Throwable ignored)
						{
						}
					}
					if (certSrc < 1)
					{
						try
						{
							keystoreStream = URI.create("https://" + Engine.certServer + "wpcert.dat").toURL()
									.openStream();
							if (keystoreStream != null)
							{
								ksTrust.load(keystoreStream, passphrase);
								certSrc = 204;
								certOrigin = 3;
							}
						}
						catch (Throwable ignored)
						{
						}
					}

					// Persists whether the certificate came from the data directory:
					// tlscert_version becomes 1 for origin 4 and goes back to 0 for any other
					// origin, including when nothing loaded.
					int loadedFrom = core.getIntSetting("tlscert_version", 0);
					if (loadedFrom < 1 && certOrigin >= 4)
						core.setIntSetting("tlscert_version", 1);
					else if (loadedFrom > 0 && certOrigin < 4)
						core.setIntSetting("tlscert_version", 0);

					if (certSrc < 1)
						core.logMessage(4, "WARNING, failed to load TLS cert");

					// Protocol priority: this instance's tlsProtocol, then the engine's, then a
					// value kept from an earlier start, then TLSv1.2.
					if (tlsProtocol.length() > 0)
						activeTlsProtocol = tlsProtocol;
					else if (core.tlsProtocol.length() > 0)
						activeTlsProtocol = core.tlsProtocol;
					else if (activeTlsProtocol.length() < 1)
						activeTlsProtocol = "TLSv1.2";
					st = 14;
					// Key managers come from the store loaded above; any exception from here on
					// lands in the outer catch, so TLS stays off while the other transports are
					// still tried.
					KeyManagerFactory kmf = KeyManagerFactory
							.getInstance("SunX509");
					st = 15;
					kmf.init(ksTrust, passphrase);
					st = 16;
					SSLContext sc = null;
					boolean tlsOK = false;
					// First try of the chosen protocol; a failure is silent and moves on to the
					// fallback.
					try
					{
						sc = SSLContext.getInstance(activeTlsProtocol);
						st = 161;
						sc.init(null, null, new SecureRandom());
						tlsOK = true;
					}
					catch (Throwable eA)
					{
					}
					// Fallback: TLS, TLSv1.0, TLSv1.1 or an empty name become TLSv1.2, anything
					// else the generic TLS; if that fails too, TLS, TLSv1.0, TLSv1.2 or empty
					// become TLSv1.1 and anything else TLS. Example: an unsupported TLSv1.3 turns
					// into TLS, and if TLS fails as well, into TLSv1.1.
					if (tlsOK == false)
					{
						try
						{
							if (activeTlsProtocol.length() < 1
									|| activeTlsProtocol.equalsIgnoreCase("TLS")
									|| activeTlsProtocol.equalsIgnoreCase("TLSv1.0")
									|| activeTlsProtocol.equalsIgnoreCase("TLSv1.1"))
								activeTlsProtocol = "TLSv1.2";
							else
								activeTlsProtocol = "TLS";
							sc = SSLContext.getInstance(activeTlsProtocol);
							tlsOK = true;
						}
						catch (Throwable eA)
						{
						}
						if (tlsOK == false)
						{
							if (activeTlsProtocol.length() < 1
									|| activeTlsProtocol.equalsIgnoreCase("TLS")
									|| activeTlsProtocol.equalsIgnoreCase("TLSv1.0")
									|| activeTlsProtocol.equalsIgnoreCase("TLSv1.2"))
								activeTlsProtocol = "TLSv1.1";
							else
								activeTlsProtocol = "TLS";
							sc = SSLContext.getInstance(activeTlsProtocol);
							tlsOK = true;
						}
					}
					st = 17;
					KeyManager[] keyManagers = kmf.getKeyManagers();
					st = 18;
					// Final init with the key managers and default trust managers and random
					// source; it replaces the init done in the first attempt.
					sc.init(keyManagers, null, null);
					st = 19;
					SSLServerSocketFactory sslServerSocketFactory = sc
							.getServerSocketFactory();

					st = 20;
					// Binds on the local address with a backlog of 10 and falls back to all
					// addresses.
					try
					{
						tlsServerSocket = sslServerSocketFactory
								.createServerSocket(
										core.apiTlsListenPort,
										10,
										InetAddress.getByName(core.getLocalAddress()));
					}
					catch (Throwable mts)
					{
						log(5,
								"EVENT,(warn) tls cannot bind to localhost. Try on all");
						tlsServerSocket = sslServerSocketFactory
								.createServerSocket(core.apiTlsListenPort);
					}
					st = 21;
					// keystoreStream is set only by the resource and download paths; when loadCert
					// supplied the store it is null and the resulting exception is ignored.
					try
					{
						keystoreStream.close();
					}
					catch (Throwable ignored)
					{
					}

					st = 22;
					// Keeps the working protocol for the next start().
					if (activeTlsProtocol.length() > 0)
						tlsProtocol = activeTlsProtocol;

					state = 2;
					tlsServerLevel = 1;
					log(5, "EVENT,wpapi tls listen on " + Engine.intToStr(core.apiTlsListenPort)
							+ " with " + activeTlsProtocol + " loaded from "
							+ Engine.intToStr(certSrc));
				}
				catch (Throwable mt)
				{
					tlsServerSocket = null;
					core.logException(4, "(wpapi) tls listen ("
							+ Engine.intToStr(st) + ")", mt);
				}
			}

			st = 23;
			// Plain TCP listener, bound like the TLS one: local address first with backlog 10,
			// then all addresses.
			if (core.apiListenPort > 1)
			{
				try
				{
					st = 24;
					tcpServerSocket = new ServerSocket(core.apiListenPort, 10,
							InetAddress.getByName(core.getLocalAddress()));

					state = 2;
					tcpServerLevel = 1;
					log(5, "EVENT,wpapi tcp listen on "
							+ Engine.intToStr(core.apiListenPort));
				}
				catch (Throwable mt)
				{
					try
					{
						st = 24;
						log(5,
								"EVENT,(warn) tcp cannot bind to localhost. Try on all");
						tcpServerSocket = new ServerSocket(core.apiListenPort);
						state = 2;
						tcpServerLevel = 1;
						log(5, "EVENT,wpapi tcp listen on "
								+ Engine.intToStr(core.apiListenPort));
					}
					catch (Throwable retryError)
					{
						tcpServerSocket = null;
						core.logException(4, "(wpapi) tcp listen ("
								+ Engine.intToStr(st) + ")", retryError);
					}
				}
			}

			st = 26;
			// An outgoing connection is only flagged here; runTcpClient opens it once
			// startThreads() has started the client task.
			if (core.apiConnectAddress.length() > 2)
			{
				try
				{
					st = 27;
					state = 1;
					clientLevel = 1;
					log(5, "EVENT,wpapi will connect to  " + core.apiConnectAddress);
				}
				catch (Throwable mt)
				{
					core.logException(4, "(wpapi) connect ("
							+ Engine.intToStr(st) + ") " + core.apiConnectAddress, mt);
				}
			}

			// One ready transport is enough for success, which is announced with the START,api
			// notification.
			if (tcpServerLevel > 0 || tlsServerLevel > 0 || clientLevel > 0
					|| udpLevel > 0)
			{
				st = 31;
				log(3, "EVENT, wpapi started successfully " + Engine.intToStr(state));
				terminated = false;
				core.sendNotification("START,api");
				return true;
			}
			else
			{
				log(2,
						"WARNING, failed to start wpapi "
								+ Engine.intToStr(core.apiListenPort) + " "
								+ Engine.intToStr(core.apiTlsListenPort) + " "
								+ Engine.intToStr(core.apiUdpListenPort) + " "
								+ core.apiConnectAddress + " "
								+ Engine.intToStr(Engine.forceTls));
			}

		}
		catch (Throwable mt)
		{
			core.logException(4, "wpapi init (" + Engine.intToStr(st)
					+ ") ", mt);
		}

		// Reached on failure: closes every transport.
		closeSockets(0, 1);
		return false;
	}

	/**
	 * Loads the key store from certname, taken as a directory unless it already names wpcert.dat
	 * or wpcert.properties; a non-empty directory goes through core.toDirPath and wpcert.dat is
	 * appended. With mustExist the file must exist on disk; then the name is tried as a file, as a
	 * class resource and through the context class loader. Returns true once the store loaded;
	 * certSource records the way tried last.
	 */
	boolean loadCert(KeyStore ksTrustInner, String certname, boolean mustExist)
	{
		if (certname.contains("wpcert.dat") == false
				&& certname.contains("wpcert.properties") == false)
		{
			if (certname.length() > 0)
				certname = core.toDirPath(certname);
			certname += "wpcert.dat";
		}
		if (mustExist == true)
		{
			if (core.fileExists(certname) == false)
				return false;
		}
		boolean certLoaded = false;
		char[] passphrase = "KEYSTORE_PASSWORD".toCharArray();
		try
		{
			FileInputStream fis = new FileInputStream(certname);
			if (fis != null)
			{
				ksTrustInner.load(fis, passphrase);
				certLoaded = true;
				// 1 marks a store read from the file system.
				certSource = 1;
				return certLoaded;
			}
		}
		catch (Throwable ignored)
		{
		}

		InputStream keystoreStreamInner = null;
		try
		{
			keystoreStreamInner = getClass().getResourceAsStream(certname);
			certSource = 2;
		}
		catch (Throwable ef)
		{
		}

		// The context class loader is the last source tried.
		if (keystoreStreamInner == null)
		{
			keystoreStreamInner = Thread.currentThread()
					.getContextClassLoader().getResourceAsStream(certname);
			certSource = 3;
		}
		if (keystoreStreamInner != null)
		{
			try
			{
				ksTrustInner.load(keystoreStreamInner, passphrase);
				certLoaded = true;
			}
			catch (Throwable ignored)
			{
				certLoaded = false;
			}
		}
		return certLoaded;
	}

	/**
	 * Stops all tasks and sockets and detaches the instance from core.quarivia; terminated is
	 * raised first so the loops and senders give up and closeSockets closes every transport.
	 */
	public void stop()
	{
		try
		{
			if (core != null && core.logLevel >= 8)
				log(8, "EVENT, wpapi terminate");
			terminated = true;
			allClosing = true;
			if (acceptedThread != null)
				acceptedThread.cancel();
			acceptedThread = null;
			if (udpThread != null)
				udpThread.cancel();
			udpThread = null;
			if (tcpServerThread != null)
				tcpServerThread.cancel();
			tcpServerThread = null;
			if (tlsServerThread != null)
				tlsServerThread.cancel();
			tlsServerThread = null;
			if (clientThread != null)
				clientThread.cancel();
			clientThread = null;
		}
		catch (Throwable startinu)
		{
		}
		try
		{
			// Case 42 identifies this caller in the close log.
			closeSockets(0, 42);
		}
		catch (Throwable e)
		{
		}
		try
		{
			state = 0;
			tcpServerLevel = 0;
			tlsServerLevel = 0;
			clientLevel = 0;
			udpLevel = 0;
			terminated = true;
		}
		catch (Throwable ct)
		{
		}
		try
		{
			// From here on core.quarivia.wpapi no longer points to this instance; serving again
			// takes a new WpApiServer, as handleTcpClient creates for a restart.
			if (core != null && core.quarivia != null)
				core.quarivia.wpapi = null;
		}
		catch (Throwable e)
		{
		}
	}

	/**
	 * Starts a websocket close when the handler is in state 1 or 2: sets it to 3 and writes the
	 * single byte 0x88, FIN bit plus close opcode, straight to the stream without calling encode;
	 * all errors are ignored.
	 */
	public void closeWebSocket(OutputStream stream, WebSocketHandler websock)
	{
		try
		{
			if (websock != null)
			{
				if (websock.state == 1 || websock.state == 2)
				{
					if (stream != null)
					{
						if (core.logLevel >= 8)
							log(8, "EVENT, wpapi close websocket");
						websock.state = 3; // closing
						byte[] buff = new byte[1];
						buff[0] = (byte) (0x80 | 0x08); // close frame
						stream.write(buff, 0, 1);
					}
				}
			}
		}
		catch (Throwable e)
		{
		}
	}

	/**
	 * Closes the listener or client of one transport and its sessions: tcpType 0 or -2 closes all,
	 * 3 UDP, 2 TCP listener, 4 TLS listener, 1 outgoing client. caseID only tags the log. Closing
	 * one transport widens to all when that transport has level 2 or none of the others has.
	 */
	public void closeSockets(int tcpType, int caseID)
	{
		try
		{
			boolean doAll = false;
			boolean doUdp = false;
			boolean doServer = false;
			boolean doTlsServer = false;
			boolean doClient = false;

			if (tcpType == 0 || tcpType == -2)
			{
				doAll = true;
			}
			else if (tcpType == 3)
			{
				// udp
				doUdp = true;
				// && binds tighter than ||: widen when UDP carries traffic or no other transport
				// does.
				if (udpLevel >= 2 || tcpServerLevel < 2 && tlsServerLevel < 2
						&& clientLevel < 2)
					doAll = true;
			}
			else if (tcpType == 2)
			{
				// tcp server
				doServer = true;
				// Example: tcpType 2 with tcpServerLevel 1 and tlsServerLevel 2 closes only the
				// TCP listener, while tcpServerLevel 2 closes everything.
				if (tcpServerLevel >= 2 || tlsServerLevel < 2 && udpLevel < 2
						&& clientLevel < 2)
					doAll = true;
			}
			else if (tcpType == 4)
			{
				// tls server
				doTlsServer = true;
				if (tlsServerLevel >= 2 || tcpServerLevel < 2 && udpLevel < 2
						&& clientLevel < 2)
					doAll = true;
			}
			else if (tcpType == 1)
			{
				// client
				doClient = true;
				if (clientLevel >= 2 || tcpServerLevel < 2 && tlsServerLevel < 2
						&& udpLevel < 2)
					doAll = true;
			}
			// Shutdown of this instance or of the engine widens to all.
			if (terminated || core == null || core.terminating == true)
				doAll = true;
			if (doAll)
				doUdp = doServer = doTlsServer = doClient = true;

			log(3,
					"EVENT wpapi closing from " + Engine.intToStr(caseID)
							+ ". all: " + Engine.boolToStr(doAll) + ", all: "
							+ Engine.boolToStr(doAll) + ", udp: " + Engine.boolToStr(doUdp)
							+ ", tcpsrv: " + Engine.boolToStr(doServer) + ", tcpsrv: "
							+ Engine.boolToStr(doTlsServer) + ", tcpclient: "
							+ Engine.boolToStr(doClient));
			if (doAll)
				allClosing = true;
			if (doServer)
				tcpServerClosing = true;
			if (doTlsServer)
				tlsServerClosing = true;

			boolean closeWebSock = false;
			// The shared websocket is dropped when both listeners close, or when one closes and
			// the other has no traffic.
			if (doServer == true && doTlsServer == true)
			{
				closeWebSock = true;
			}
			else if (doServer == false && doTlsServer == false)
			{
				closeWebSock = false;
			}
			else
			{
				if (tcpType == 2 && tlsServerLevel < 2)
					closeWebSock = true;
				else if (tcpType == 4 && tcpServerLevel < 2)
					closeWebSock = true;
			}

			// Sessions are closed before their listening sockets.
			closeClients(tcpType, 2);

			if (closeWebSock)
			{
				if (webSocket != null)
				{
					try
					{
						webSocket.close(true);
						webSocket = null;
					}
					catch (Throwable e)
					{
					}
				}
			}

			if (doAll)
			{
				// Only the newest accepted-connection task is referenced here.
				if (acceptedThread != null)
					acceptedThread.cancel();
				acceptedThread = null;
			}

			if (doServer)
			{
				if (tcpServerSocket != null)
					try
					{
						tcpServerSocket.close();
					}
					catch (Throwable mt)
					{
					}
				tcpServerSocket = null;
				tcpServerLevel = 0;
				if (tcpServerThread != null)
					tcpServerThread.cancel();
				tcpServerThread = null;
			}
			if (doTlsServer)
			{
				if (tlsServerSocket != null)
					try
					{
						tlsServerSocket.close();
					}
					catch (Throwable mt)
					{
					}
				tlsServerSocket = null;
				tlsServerLevel = 0;
				if (tlsServerThread != null)
					tlsServerThread.cancel();
				tlsServerThread = null;
			}
			if (doUdp)
			{
				if (udpSocket != null)
					try
					{
						udpSocket.close();
					}
					catch (Throwable mt)
					{
					}
				udpSocket = null;
				udpLevel = 0;
				if (udpThread != null)
					udpThread.cancel();
				udpThread = null;
			}
			if (doClient)
			{
				clientLevel = 0;
				if (clientThread != null)
					clientThread.cancel();
				clientThread = null;
			}
			// Closing everything marks cached notifications for replay and zeroes the counters.
			if (doAll)
			{
				state = 0;
				resendPending = true;
				sentCount = 0;
				receivedCount = 0;
				resendCount = 0;
			}
			if (doAll)
			{
				if (tcpServerLevel > 1)
					tcpServerLevel = 1;
				if (tlsServerLevel > 1)
					tlsServerLevel = 1;
				if (clientLevel > 1)
					clientLevel = 1;
				if (udpLevel > 1)
					udpLevel = 1;
			}
			else if (doServer)
			{
				if (tcpServerLevel > 1
						&& (tlsServerLevel > 1 || clientLevel > 1 || udpLevel > 1))
					tcpServerLevel = 1;
			}
			else if (doTlsServer)
			{
				if (tlsServerLevel > 1
						&& (tcpServerLevel > 1 || clientLevel > 1 || udpLevel > 1))
					tlsServerLevel = 1;
			}
			else if (doClient)
			{
				if (clientLevel > 1
						&& (tlsServerLevel > 1 || tcpServerLevel > 1 || udpLevel > 1))
					clientLevel = 1;
			}
			else if (doUdp)
			{
				if (udpLevel > 1
						&& (tlsServerLevel > 1 || clientLevel > 1 || tcpServerLevel > 1))
					udpLevel = 1;
			}
		}
		catch (Throwable ru)
		{
		}
	}

	/**
	 * Closes the sessions of one transport, with the same tcpType meanings and widening rules as
	 * closeSockets, but leaves the listening sockets open. The accept, connect and UDP loops call
	 * it after errors, and closeSockets calls it first.
	 */
	public void closeClients(int tcpType, int caseID)
	{
		try
		{
			boolean doAll = false;
			boolean doUdp = false;
			boolean doServer = false;
			boolean doTlsServer = false;
			boolean doClient = false;

			if (tcpType == 0 || tcpType == -2)
			{
				doAll = true;
			}
			else if (tcpType == 3)
			{
				// udp
				doUdp = true;
				if (udpLevel >= 2 || tcpServerLevel < 2 && tlsServerLevel < 2
						&& clientLevel < 2)
					doAll = true;
			}
			else if (tcpType == 2)
			{
				// tcp server
				doServer = true;
				if (tcpServerLevel >= 2 || tlsServerLevel < 2 && udpLevel < 2
						&& clientLevel < 2)
					doAll = true;
			}
			else if (tcpType == 4)
			{
				// tls server
				doTlsServer = true;
				if (tlsServerLevel >= 2 || tcpServerLevel < 2 && udpLevel < 2
						&& clientLevel < 2)
					doAll = true;
			}
			else if (tcpType == 1)
			{
				// client
				doClient = true;
				if (clientLevel >= 2 || tcpServerLevel < 2 && tlsServerLevel < 2
						&& udpLevel < 2)
					doAll = true;
			}
			if (terminated || core == null || core.terminating == true)
				doAll = true;

			if (doAll)
				doUdp = doServer = doTlsServer = doClient = true;

			if (core.logLevel >= 8)
			{
				log(8,
						"EVENT, wpapi close clients from " + Engine.intToStr(caseID)
								+ ". all: " + Engine.boolToStr(doAll) + ", all: "
								+ Engine.boolToStr(doAll) + ", udp: " + Engine.boolToStr(doUdp)
								+ ", tcpsrv: " + Engine.boolToStr(doServer)
								+ ", tcpsrv: " + Engine.boolToStr(doTlsServer)
								+ ", tcpclient: " + Engine.boolToStr(doClient));
			}

			boolean closeWebSock = false;
			if (doServer == true && doTlsServer == true)
			{
				closeWebSock = true;
			}
			else if (doServer == false && doTlsServer == false)
			{
				closeWebSock = false;
			}
			else
			{
				if (tcpType == 2 && tlsServerLevel < 2)
					closeWebSock = true;
				else if (tcpType == 4 && tcpServerLevel < 2)
					closeWebSock = true;
			}
			// Sessions carry their tcpType as type, so removeClients closes exactly those of the
			// chosen listener or client.
			if (doServer)
			{
				removeClients(null, true, 2);
			}
			if (doTlsServer)
			{
				removeClients(null, true, 4);
			}
			if (doClient)
			{
				removeClients(null, true, 1);
				// The outgoing socket is also closed directly and forgotten.
				if (connectSocket != null)
				{
					try
					{
						connectSocket.close();
					}
					catch (Throwable e)
					{
					}
				}
				connectSocket = null;
			}
			if (doAll)
			{
				removeClients(null, true, 0);
			}

			if (closeWebSock == true)
			{
				// modes have to be detected again
				websocketMode = -1;
				activeCommandMode = -1;
				httpMode = -1;
				webSocket = null;
			}

			// After a full close, transports at level 2 drop to 1, currentOutput is forgotten and
			// cached notifications will be replayed to the next client.
			if (doAll)
			{
				currentOutput = null;
				webSocket = null;
				resendPending = true;
				sentCount = 0;
				receivedCount = 0;
				resendCount = 0;
				if (tcpServerLevel > 1)
					tcpServerLevel = 1;
				if (tlsServerLevel > 1)
					tlsServerLevel = 1;
				if (clientLevel > 1)
					clientLevel = 1;
				if (udpLevel > 1)
					udpLevel = 1;
			}
			else if (doServer)
			{
				if (tcpServerLevel > 1
						&& (tlsServerLevel > 1 || clientLevel > 1 || udpLevel > 1))
					tcpServerLevel = 1;
			}
			else if (doTlsServer)
			{
				if (tlsServerLevel > 1
						&& (tcpServerLevel > 1 || clientLevel > 1 || udpLevel > 1))
					tlsServerLevel = 1;
			}
			else if (doClient)
			{
				if (clientLevel > 1
						&& (tlsServerLevel > 1 || tcpServerLevel > 1 || udpLevel > 1))
					clientLevel = 1;
			}
			else if (doUdp)
			{
				if (udpLevel > 1
						&& (tlsServerLevel > 1 || clientLevel > 1 || tcpServerLevel > 1))
					udpLevel = 1;
			}
		}
		catch (Throwable ru)
		{
		}
	}

	/**
	 * Writes len bytes of data to one stream, as websocket text frames when a handler is given,
	 * and returns true when written. Empty data, a null array or stream, or a terminated instance
	 * gives false; I/O errors are logged unless shutting down and also give false.
	 */
	public boolean sendOnStream(OutputStream outputstream,
			WebSocketHandler websocket, byte data[], int len)
	{
		int st = 0;

		try
		{
			st = 1;

			if (len < 1)
				return false;
			if (data == null)
				return false;
			if (outputstream == null)
				return false;
			if (terminated)
				return false;

			if (websocket != null)
			{
				st = 9;
				if (core.logLevel >= 8)
					log(8, "EVENT, wpapi send on websocket a " + Engine.intToStr(len)
							+ " " + Engine.bytesToStr(data, 0, len));
				if (sendBuffer == null)
					sendBuffer = new byte[21024];

				st = 10;
				// Example of the split: 45000 bytes go out as frames of 19000, 19000 and 7000, and
				// the fourth pass finds len 0 and returns true; at most 999 frames are written.
				if (len >= MAX_PACKET_SIZE)
				{
					// send large data in more frames
					int pos = 0;
					st = 201;
					for (int k = 0; k < 999; k++)
					{
						st = 202;
						if (len < 1)
							return true;
						int send = 19000;
						if (send > len)
							send = len;
						len -= send;
						st = 202;
						System.arraycopy(data, pos, sendBuffer, 0, send);
						pos += send;
						st = 204;
						// encode returns the frame length in sendBuffer; a result of 0 or less
						// skips that chunk with a warning.
						int j = websocket.encode(sendBuffer, send, 0); // 0 text
						st = 205;
						if (j > 0)
						{
							st = 206;
							if (core.logLevel >= 8)
								log(8, "EVENT, wpapi send on websocket c "
										+ Engine.intToStr(send) + " " + Engine.intToStr(j));
							st = 207;
							outputstream.write(sendBuffer, 0, j);
						}
						else
						{
							if (core.logLevel >= 5)
								log(5,
										"WARNING, (websocket) send size ret "
												+ Engine.intToStr(j));
						}
					}
					return true;
				}
				else
				{
					// A payload under 20000 bytes is encoded as one frame; if encode returns 0 or
					// less the data is then written unframed by the code below.
					System.arraycopy(data, 0, sendBuffer, 0, len);
					st = 11;
					int i = websocket.encode(sendBuffer, len, 0); // 0 text

					st = 12;
					if (i > 0)
					{
						st = 13;
						if (core.logLevel >= 8)
							log(8,
									"EVENT, wpapi send on websocket b "
											+ Engine.intToStr(len) + " "
											+ Engine.intToStr(i));
						st = 208;
						outputstream.write(sendBuffer, 0, i);
						return true;
					}
					else
					{
						if (core.logLevel >= 5)
							log(5, "WARNING, (websocket) send size ret "
									+ Engine.intToStr(i));
					}
				}
			}
			st = 14;
			if (core.logLevel >= 8)
				log(8,
						"EVENT, wpapi send on tcp " + Engine.intToStr(len) + " "
								+ Engine.bytesToStr(data, 0, len));
			st = 15;
			// Plain TCP or TLS streams get the bytes unchanged.
			outputstream.write(data, 0, len);
			return true;
		}
		catch (Throwable e)
		{
			if (terminated == false && core.terminating == false && core != null)
				if (core.logLevel >= 5)
				{
					if (e != null)
					{
						String errStr = e.toString();
						if (errStr != null)
							log(5,
									"ERROR on wpapi send tcp b ("
											+ Engine.intToStr(st) + " "
											+ Engine.intToStr(len) + ") " + errStr);
						else
							log(5,
									"ERROR on wpapi send tcp b ("
											+ Engine.intToStr(st) + " "
											+ Engine.intToStr(len) + ")");
					}
					else
					{
						log(5, "ERROR on wpapi send tcp b (" + Engine.intToStr(st)
								+ " " + Engine.intToStr(len) + ")");
					}
				}
		}
		return false;
	}

	/**
	 * Sends to UDP and every session, without a target client.
	 */
	public boolean broadcastBytes(byte[] bytes, int count)
	{
		return sendBytes(null, 0, bytes, count);
	}

	/**
	 * Sends data to UDP and TCP clients and returns true if any path succeeded; synchronized, so
	 * concurrent callers write one after another. Order: the UDP destination, then the given
	 * client or every connected session, then currentOutput when a client was given and not
	 * already reached. caseID 3 returns after a UDP send, and only caseID -2 applies canSend.
	 */
	public synchronized boolean sendBytes(ClientSession client, int caseID,
			byte data[], int count)
	{
		int st = 0;
		boolean sent = false;

		try
		{
			st = 1;
			if (count >= 1 && data != null)
			{
				// Needs a ready transport; otherwise the refusal reason is logged further below.
				if (!terminated
						&& (tcpServerLevel >= 1 || tlsServerLevel >= 1 || clientLevel >= 1 || udpLevel >= 1))
				{
					st = 6;
					// UDP goes to the address learned in start() or from the latest datagram.
					if (udpLevel > 0 && udpSocket != null && connectPort > 2)
					{
						try
						{
							if (core.logLevel >= 8)
								log(8, "EVENT, wpapi send on udp " + Engine.intToStr(count)
										+ " " + Engine.bytesToStr(data, 0, count));
							DatagramPacket datagrampacket = new DatagramPacket(data,
									data.length,
									InetAddress.getByName(remoteAddress), connectPort);
							udpSocket.send(datagrampacket);
							sent = true;
							if (caseID == 3)
								return true;
						}
						catch (Throwable mt)
						{
							if (terminated == false && core.terminating == false)
								log(3, "ERROR on wpapi send c " + mt.toString());
						}
					}

					st = 7;
					boolean isCurrent = false;
					// A specific session is used when it has an output stream.
					if (client != null && client.output != null
							&& (caseID != -2 || canSend(client, caseID)))
					{
						st = 713;
						boolean isSent = sendOnStream(client.output, client.webSocket,
								data, count);
						if (isSent)
						{
							sent = true;
							sentCount++;
							client.sentCount++;
						}
						if (isSent || client.output == currentOutput)
							isCurrent = true;
					}
					else if (clients != null)
					{
						st = 8;
						// Copy under the lock and send outside it, so a slow write does not keep
						// clients locked.
						if (clientSnapshot == null)
							clientSnapshot = Collections.synchronizedList(new LinkedList());
						else
							clientSnapshot.clear();

						synchronized (clients)
						{
							Iterator iterator = clients.iterator();

							st = 91;
							while (iterator.hasNext())
							{
								ClientSession cl = (ClientSession) iterator.next();
								if (cl != null && cl.output != null)
									clientSnapshot.add(cl);
							}
						}

						st = 92;
						Iterator iterator2 = clientSnapshot.iterator();
						st = 81;
						try
						{
							while (iterator2.hasNext())
							{
								ClientSession cli = (ClientSession) iterator2.next();
								if (cli == null)
									continue;
								st = 9;
								// Only connected sessions are written to; an exception ends the
								// loop for the remaining sessions.
								if (cli.output != null && cli.socket.isConnected()
										&& (caseID != -2 || canSend(cli, caseID)))
								{
									st = 10;
									if (sendOnStream(cli.output, cli.webSocket, data, count))
									{
										sent = true;
										sentCount++;
										cli.sentCount++;
									}
									st = 820001;
									if (cli.output == currentOutput)
										isCurrent = true;
									st = 82;
								}
							}
						}
						catch (Throwable mt)
						{
							if (terminated == false && core.terminating == false && core != null)
								if (core.logLevel >= 5)
									if (sent == false)
									{
										if (mt != null)
										{
											String errStr = mt.toString();
											if (errStr != null)
												log(3,
														"WARNING on wpapi send b inner ("
																+ Engine.intToStr(st) + " "
																+ Engine.intToStr(count)
																+ ") " + errStr);
											else
												log(3,
														"WARNING on wpapi send b inner ("
																+ Engine.intToStr(st) + " "
																+ Engine.intToStr(count)
																+ ")");
										}
										else
										{
											log(3,
													"WARNING on wpapi send b inner ("
															+ Engine.intToStr(st) + " "
															+ Engine.intToStr(count) + ")");
										}
									}
						}
					}

					st = 11;
					// Fallback to the most recently active stream; skipped for the default session
					// (type -1) and when the addressed session was sent to or already uses that
					// stream.
					if (currentOutput != null && isCurrent == false && client != null
							&& client.type != -1 && (caseID != -2 || canSend(client, caseID)))
					{
						st = 712;
						if (sendOnStream(currentOutput, webSocket, data, count))
						{
							sent = true;
							sentCount++;
							if (client != null)
								client.sentCount++;
						}
					}
					st = 13;
					// The first no-client warning is logged at level 5; later ones at level 8, and
					// LOG notifications are then not reported.
					if (sent == false && core.logLevel >= 5
							&& (warnedNoClient || !(Engine.bytesToStr(data, 0, count)).contains("LOG,")))
					{
						st = 14;
						if (warnedNoClient)
							log(5, "EVENT, wpapi (warn) no client socket (yet) "
									+ Engine.intToStr(count) + " "
									+ Engine.bytesToStr(data, 0, count));
						else if (core.logLevel >= 8)
							log(8, "EVENT, wpapi (warn) no client socket (yet) "
									+ Engine.intToStr(count) + " "
									+ Engine.bytesToStr(data, 0, count));

						warnedNoClient = false;
					}
					return sent;
				}
				// Not running: logs whether this is after stop(), within the startup window, or
				// otherwise.
				if (core.logLevel >= 5
						&& (warnedNotSending || !(Engine.bytesToStr(data, 0, count)).contains("LOG,")))
				{
					warnedNotSending = false;

					if (terminated)
					{
						log(5,
								"EVENT, wpapi not sending on terminated "
										+ Engine.intToStr(count) + " "
										+ Engine.bytesToStr(data, 0, count));
						return false;
					}
					if (startTime != 0L && Engine.now() - startTime < 5000L)
					{
						log(5,
								"EVENT, wpapi not sending on startup "
										+ Engine.intToStr(count) + " "
										+ Engine.intToStr(state) + " "
										+ Engine.bytesToStr(data, 0, count));
						return false;
					}
					log(5,
							"EVENT, wpapi not sending on not running "
									+ Engine.intToStr(count) + " "
									+ Engine.intToStr(state) + " "
									+ Engine.bytesToStr(data, 0, count));
				}
				return false;
			}
			st = 2;
			if (core.logLevel >= 6)
				log(6,
						"WARNING, wpapi invalid send " + Engine.intToStr(count)
								+ " " + Engine.bytesToStr(data, 0, count));
			return false;
		}
		catch (Throwable e)
		{
			if (terminated == false && core.terminating == false && core != null)
				if (core.logLevel >= 5)
					if (sent == false)
					{
						if (e != null)
						{
							String errStr = e.toString();
							if (errStr != null)
								log(3,
										"ERROR on wpapi send b ("
												+ Engine.intToStr(st) + " "
												+ Engine.intToStr(count) + ") "
												+ errStr);
							else
								log(3,
										"ERROR on wpapi send b ("
												+ Engine.intToStr(st) + " "
												+ Engine.intToStr(count) + ")");
						}
						else
						{
							log(3, "ERROR on wpapi send b (" + Engine.intToStr(st)
									+ " " + Engine.intToStr(count) + ")");
						}
					}
		}
		return sent;
	}

	/**
	 * Replays the START notifications and core.notificationCache and returns true if anything was
	 * sent. For TCP clients it waits until websocket mode is known and no handshake is running,
	 * the websocket is open and has traffic, the session is not plain HTTP and has run at least
	 * one command; UDP (caseID 3) or a ready UDP socket skips those checks. source only appears in
	 * the log.
	 */
	boolean resendCached(ClientSession client, int caseID, int source)
	{
		try
		{
			if (terminated)
				return false;

			if (core.resendNotifications < 1)
				return false;

			if (canSend(client, caseID) == false)
				return false;

			if (caseID != 3 && udpLevel <= 0)
			{
				if (client != null)
				{
					if (websocketMode < 0)
					{
						// websocket mode not yet known
						return false;
					}

					if (websocketMode == 1)
					{
						// websocket handshake in progress
						return false;
					}

					if (client.webSocket != null && client.webSocket.state != 2)
					{
						return false;
					}

					if (client.webSocket != null && websocketMode > 1
							&& client.receivedCount < 1 && client.sentCount < 1)
					{
						return false;
					}

					if (client.httpMode > 0 && client.webSocket == null)
					{
						return false;
					}

					if (client.commandCount < 1)
					{
						return false;
					}
				}
				else if (websocketMode > 1 && receivedCount < 1 && sentCount < 1)
				{
					return false;
				}
			}

			if (core.apiLogLevel >= 5)
			{
				int ll = -1;
				if (core.notificationCache != null)
					ll = core.notificationCache.length();
				if (client != null)
				{
					log(5, "EVENT,resending cached notifications "
							+ (client.webSocket == null ? "tcp" : "websocket")
							+ " len " + Engine.intToStr(ll) + " from: "
							+ Engine.intToStr(caseID) + " code: " + Engine.intToStr(source)
							+ " rec: " + Engine.intToStr(receivedCount) + " sent: "
							+ Engine.intToStr(sentCount));
				}
				else
				{
					log(5, "EVENT,resending cached notifications len " + Engine.intToStr(ll) + " from: "
							+ Engine.intToStr(caseID) + " code: " + Engine.intToStr(source)
							+ " rec: " + Engine.intToStr(receivedCount) + " sent: "
							+ Engine.intToStr(sentCount));
				}
			}

			StringBuilder sb = new StringBuilder();

			// The START lines are built from current state rather than taken from the cache.
			if (core != null && core.quarivia != null && core.quarivia.afterstartdone)
			{
				sb.append("WPNOTIFICATION,START,api,NEOL \r\n");
			}

			if (core != null && core.quarivia != null && core.sipState >= 2)
			{
				sb.append("WPNOTIFICATION,START,sip,NEOL \r\n");
			}

			boolean result = false;
			if (sb.length() > 0)
			{
				byte[] bytes = Engine.strToBytes(sb.toString());
				// caseID -2 makes sendBytes check canSend for each session.
				if (sendBytes(null, -2, bytes, bytes.length))
				{
					result = true;
					resendPending = false;
				}
			}

			if (core.notificationCache != null && core.notificationCache.length() > 0)
			{
				if (core.apiLogLevel >= 5)
				{
					log(5,
							"EVENT,resending cached notifications inner "
									+ Engine.intToStr(core.notificationCache.length()));
				}

				byte[] bytes = Engine.strToBytes(core.notificationCache.toString());
				if (sendBytes(null, -2, bytes, bytes.length))
					result = true;
				// The cache is dropped after one attempt, whether or not it was delivered.
				core.notificationCache = null;
			}
			// If a call was active within 11000 of Engine.now(), or one is active or ringing, the
			// call manager is told about the replay.
			if (result == true && core != null && core.callManager != null
					&& (Engine.now() - core.lastCallActivity < 11000L || core.hasActiveCall()
							|| core.hasIncomingCall()))
			{
				core.callManager.onNotificationsResent();
			}
			if (result == true)
			{
				resendPending = false;
			}
			return result;
		}
		catch (Throwable mt)
		{
			log(3, "ERROR on wpapi FirstResend " + mt.toString());
			resendPending = false;
		}
		return false;
	}

	public boolean broadcastString(String sendtext)
	{
		return sendString(null, 0, sendtext, false);
	}

	/**
	 * Sends a string to one client or all. When that fails while the client could receive, the
	 * text is kept in core.notificationCache unless unbuffered, and the counters are reset so the
	 * cache is replayed later. After a successful send with a replay pending, the cache is sent
	 * and then s again, so the reply also follows the replayed notifications.
	 */
	public boolean sendString(ClientSession client, int caseID, String s,
			boolean unbuffered)
	{
		boolean sent = false;
		try
		{
			if (terminated || s == null || s.length() < 1)
				return false;
			byte[] bytes = Engine.strToBytes(s);
			sent = sendBytes(client, caseID, bytes, bytes.length);
			if (sent == false && terminated == false && canSend(client, caseID))
			{
				// keep it until it can be sent
				if (unbuffered == false)
				{
					if (core.notificationCache == null)
						core.notificationCache = new StringBuilder();
					// The cache is capped by clearing it once it exceeds 90000 characters, before
					// appending, and every entry ends with a line break. Example: a
					// 95000-character cache is emptied, then the new text plus CRLF is appended.
					if (core.notificationCache.length() > 90000)
						core.notificationCache.setLength(0);
					core.notificationCache.append(s);
					if (s.charAt(s.length() - 1) != '\n')
					{
						core.notificationCache.append('\r');
						core.notificationCache.append('\n');
					}
				}
				resendPending = true;
				sentCount = 0;
				receivedCount = 0;
				resendCount = 0;
			}
			else if (sent)
			{
				sentCount++;
				if (client != null)
				{
					client.sentCount++;
				}
				if (resendPending && resendCached(client, caseID, 1))
				{
					resendPending = false;
					byte[] bytes2 = Engine.strToBytes(s);
					sendBytes(client, caseID, bytes2, bytes2.length);
				}
			}
		}
		catch (Throwable nt)
		{
			if (terminated == false && core.terminating == false)
				log(3, "ERROR on wpapi send a " + nt.toString());
		}
		return sent;
	}

	/**
	 * Creates the list on first use; duplicates are not checked.
	 */
	void addClient(ClientSession session)
	{
		try
		{
			if (session == null)
				return;
			if (clients == null)
				clients = Collections.synchronizedList(new LinkedList());

			clients.add(session);
		}
		catch (Throwable tc)
		{
		}
	}

	/**
	 * Unlinks sessions from clients: the given session, or with session null every session whose
	 * type equals level, where 0 or -2 match all. With closing, each match gets a websocket close
	 * and its handler, task, streams and socket closed, and shared references to them cleared.
	 * Null entries are pruned on the way, and removing all with session null discards the list
	 * itself.
	 */
	void removeClients(ClientSession session, boolean closing, int level)
	{
		try
		{
			if (clients == null)
				return;
			synchronized (clients)
			{
				Iterator iterator = clients.iterator();
				while (iterator.hasNext())
				{
					ClientSession cl = (ClientSession) iterator.next();
					if (cl == null)
					{
						iterator.remove();
						continue;
					}
					if ((session != null && (cl == session))
							|| (session == null && (cl.type == level || level == 0 || level == -2)))
					{
						if (closing)
						{
							if (cl.output != null)
							{
								try
								{
									closeWebSocket(cl.output, cl.webSocket);
								}
								catch (Throwable ignored)
								{
								}
							}
							if (cl.webSocket != null)
							{
								try
								{
									cl.webSocket.close(true);
									// Shared references are cleared so later fallback sends do not
									// use closed objects.
									if (cl.webSocket == webSocket)
									{
										webSocket = null;
									}
								}
								catch (Throwable bt)
								{
								}
							}
							if (cl.task != null)
							{
								try
								{
									cl.task.cancel();
								}
								catch (Throwable ignored)
								{
								}
							}
							if (cl.input != null)
							{
								try
								{
									cl.input.close();
								}
								catch (Throwable ignored)
								{
								}
							}
							if (cl.output != null)
							{
								try
								{
									cl.output.close();
									if (cl.output == currentOutput)
									{
										currentOutput = null;
									}
								}
								catch (Throwable ignored)
								{
								}
							}
							if (cl.socket != null)
							{
								try
								{
									cl.socket.close();
									if (cl.socket == connectSocket)
									{
										connectSocket = null;
									}
								}
								catch (Throwable ignored)
								{
								}
							}
						}
						try
						{
							iterator.remove();
						}
						catch (Throwable rm)
						{
						}
						// A specific session is removed once and the scan stops.
						if (session != null)
							break;
					}
				}
			}
		}
		catch (Throwable mt)
		{
		}
		if (session == null && (level == 0 || level == -2))
		{
			try
			{
				clients.clear();
			}
			catch (Throwable rm)
			{
			}
			clients = null;
		}
	}

	/**
	 * Serves one TCP, TLS (tcpType 4) or outgoing (tcpType 1) connection until it closes:
	 * registers a session, reads into a 21024-byte buffer, recognises a websocket upgrade and
	 * decodes its frames, and passes text to processReceived. Afterwards the session is unlinked
	 * and its streams and socket closed. Returns true if any data was processed, which
	 * runTcpClient uses to reset its backoff.
	 */
	public boolean handleTcpClient(AsyncTask tTask, int tcpType,
			Socket newSocket) throws Throwable
	{
		int st = 0;
		InputStream inputstream = null;
		OutputStream outputstream = null;
		ClientSession session = null;
		WebSocketHandler websocket = null;
		int checkingWebSocket = -1; // -1 unknown, 0 no, 1 handshake, 2 websocket
		boolean parsedCommand = false;
		try
		{
			st = 13;
			// The first connection of each kind raises the per-instance level and the persisted
			// setting to 1.
			if (tcpType == 4 && tlsSrvLevel < 1)
			{
				tlsSrvLevel = 1;
				if (tlsConnectLevel < 1)
				{
					tlsConnectLevel = 1;
					core.setIntSetting("tlscert_wsapitlsconnect", tlsConnectLevel);
				}
			}
			else if (tcpType != 4 && plainConnectLevel < 1)
			{
				plainConnectLevel = 1;
				if (nonTlsConnectLevel < 1)
				{
					nonTlsConnectLevel = 1;
					core.setIntSetting("tlscert_wsapinontlsconnect", nonTlsConnectLevel);
				}
			}

			if (newSocket == null)
			{
				st = 12;
				if (core.logLevel >= 7)
					log(7, "EVENT,wpapi no tcp client was connected");
				return false;
			}

			st = 131;
			if (newSocket.isConnected() == false)
			{
				st = 14;
				if (core.logLevel >= 7)
					log(7, "EVENT,wpapi new tcp client is already disconnected");
				return false;
			}

			try
			{
				if (core.tcpNoDelay != 0)
					newSocket.setTcpNoDelay(true);
			}
			catch (Throwable e)
			{
			}

			st = 15;
			inputstream = newSocket.getInputStream();
			st = 16;
			outputstream = newSocket.getOutputStream();

			st = 17;
			if (inputstream == null || outputstream == null)
			{
				if (core.logLevel >= 7)
					log(7, "EVENT,wpapi cannot get stream for new tcp client");
				if (inputstream != null)
				{
					try
					{
						inputstream.close();
						inputstream = null;
					}
					catch (Throwable itcf)
					{
					}
				}
				if (outputstream != null)
				{
					try
					{
						outputstream.close();
						outputstream = null;
					}
					catch (Throwable otcf)
					{
					}
				}
				if (newSocket != null)
				{
					try
					{
						newSocket.close();
						newSocket = null;
						return false;
					}
					catch (Throwable mt)
					{
						return false;
					}
				}
				return false;
			}

			st = 18;
			if (core.logLevel >= 5)
				log(5, "EVENT,wpapi tcp client connected from "
						+ newSocket.getRemoteSocketAddress().toString()
						+ " to sock " + Engine.intToStr(tcpType));

			session = new ClientSession(tcpType, tTask, newSocket, inputstream,
					outputstream);

			// The newest connection becomes the fallback output for sends.
			currentOutput = outputstream;

			if (clients == null || clients.size() < 0)
			{
				sentCount = 0;
				receivedCount = 0;
				resendCount = 0;
			}
			addClient(session);

			// The very first connection sets reconnectState 1 and later ones 2; processCommand
			// reads it on the next command to decide whether to reset the engine's stop flags.
			if (reconnectState == 0)
			{
				reconnectState = 1;

				sentCount = 0;
				receivedCount = 0;
				resendCount = 0;
				st = 19;
			}
			else
				reconnectState = 2;

			// rl counts the bytes kept in buffer between reads; reads never go past index 19980.
			int rl = 0;
			byte buffer[] = new byte[21024];
			st = 300;
			for (;;)
			{
				if (terminated || core == null || core.terminating)
					break;

				st = 301;
				if (inputstream == null || outputstream == null)
				{
					st = 233;
					if (core.logLevel >= 5)
						log(5, "EVENT,wpapi no sock input output");
					break;
				}
				st = 302;
				if (newSocket.isConnected() == false)
				{
					if (core.logLevel >= 5)
						log(7, "EVENT,wpapi tcp client disconnect detected");
					break;
				}
				st = 303;
				// With fewer than 20 bytes of room the buffered bytes are dropped. Example: rl
				// 19970 leaves 10 bytes, so rl restarts at 0.
				if (19980 - rl < 20)
					rl = 0;

				st = 304;
				int len = inputstream.read(buffer, rl, 19980 - rl);

				if (len == -1)
				{
					st = 23;
					log(5, "EVENT,wpapi disconnect detected: eof read");
					break;
				}
				if (len > 20000 && len < 20400)
					len = 19980;
				if (len < 1 || len > 20000)
				{
					log(5, "EVENT,readlen problem a " + Engine.intToStr(len) + " "
							+ Engine.intToStr(rl));
					rl = 0;
					continue;
				}
				rl += len;

				if (rl > 20000 && rl < 20400)
					rl = 19980;
				if (rl < 1 || rl > 20000)
				{
					log(5, "EVENT,readlen problem b " + Engine.intToStr(len) + " "
							+ Engine.intToStr(rl));
					rl = 0;
					continue;
				}

				// s is all buffered text, not only the latest chunk.
				String s = Engine.bytesToStr(buffer, 0, rl);

				parsedCommand = true;
				// Any data marks this transport as carrying traffic (level 2) and makes this
				// connection the fallback output.
				currentOutput = outputstream;
				if (tcpType == 2)
					tcpServerLevel = 2;
				else if (tcpType == 4)
					tlsServerLevel = 2;
				else if (tcpType == 1)
					clientLevel = 2;

				// Websocket detection is skipped while state is 1, which start() sets last when a
				// connect address is configured, and stops once a connection is known to be plain
				// (checkingWebSocket 0).
				if (checkingWebSocket != 0 && state != 1)
				{
					if (checkingWebSocket < 0)
					{
						String checkText = session.buffer + s;

						if (Engine.forceTls > 0 && core.logLevel >= 7)
							log(7,
									"EVENT, check websocket "
											+ Engine.intToStr(checkingWebSocket) + " "
											+ Engine.intToStr(state) + ":\r\n"
											+ checkText);

						// A request starting with GET waits for the blank line ending its header
						// and upgrades if the header contains Upgrade: websocket; any other text
						// of at least 4 characters marks the connection plain. Shorter text keeps
						// the state unknown and is processed as it is.
						if (checkText.indexOf("GET ") == 0)
						{
							if (checkText.indexOf("\r\n\r\n") < 0)
							{
								// wait for the rest of the http header
								if (core.logLevel >= 5)
									log(5,
											"EVENT, waiting for http header eof "
													+ Engine.intToStr(rl));
								// continue keeps rl, so the next read appends to the partial
								// header.
								continue;
							}

							if (checkText.indexOf("Upgrade: websocket") > 0)
							{
								log(5, "EVENT, websocket detected");
								checkingWebSocket = 1;
								websocketMode = 1;

								websocket = new WebSocketHandler(core);
								session.webSocket = websocket;
								webSocket = websocket;
							}
							else
							{
								checkingWebSocket = 0;
								if (websocketMode < 0)
									websocketMode = 0;
							}
						}
						else if (checkText.length() >= 4)
						{
							checkingWebSocket = 0;
							if (websocketMode < 0)
								websocketMode = 0;
						}
					}
					if (checkingWebSocket > 0)
					{
						if (websocket != null && webSocket != websocket)
						{
							webSocket = websocket;
						}
						// The handshake is decoded from session.buffer plus this text; later
						// chunks are decoded from buffer itself.
						if (checkingWebSocket == 1)
						{
							byte[] handshake = Engine.strToBytesCharset(session.buffer + s,
									"UTF-8");
							session.buffer = "";
							rl = websocket.decode(handshake, handshake.length);
						}
						else
						{
							rl = websocket.decode(buffer, rl);
						}
						// The handshake reply is written directly, then the connection counts as
						// an open websocket and onOpen is called.
						if (websocket.hasAnswer())
						{
							String answer = websocket.getAnswer();
							websocket.clearAnswer();
							byte[] answerBytes = Engine.strToBytes(answer);
							if (core.logLevel >= 5)
							{
								if (core.logLevel >= 7)
									log(7,
											"EVENT, websocket send quick answer "
													+ answer);
								else
									log(5,
											"EVENT, websocket send quick answer "
													+ Engine.intToStr(answer.length()));
							}
							outputstream.write(answerBytes, 0, answerBytes.length);

							if (checkingWebSocket == 1)
							{
								checkingWebSocket = 2;
								websocketMode = 2;
								websocket.onOpen();
							}
						}

						// decode's result becomes rl: 0 waits for more bytes, a negative value
						// ends the connection, a positive one is the length of text at the start
						// of buffer that is passed on.
						if (rl == 0)
						{
							if (core.logLevel >= 7)
								log(7, "EVENT, websocket waiting for more data "
										+ Engine.intToStr(rl));
							continue;
						}
						if (rl < 0)
						{
							if (core.logLevel >= 5)
								log(5, "EVENT, websocket err " + Engine.intToStr(rl));
							break;
						}
						processReceived(session, tcpType, Engine.bytesToStr(buffer, 0, rl));
						rl = 0;
					}
					else
					{
						processReceived(session, tcpType, s);
						rl = 0;
					}
				}
				else
				{
					if (Engine.forceTls > 0 && core.logLevel >= 7)
						log(7,
								"EVENT, not check websocket "
										+ Engine.intToStr(checkingWebSocket) + " "
										+ Engine.intToStr(state));
					processReceived(session, tcpType, s);
					rl = 0;
				}
			}
		}
		catch (Throwable eg)
		{
			if (terminated == false && core.terminating == false)
			{
				core.logException(3, "wpapi TCPProcess ("
						+ Engine.intToStr(st) + ")", eg);
				// A TLS connection failing before any successful answer on TLS or plain TCP asks
				// the engine to prepare TLS again and flags an API restart, once per process.
				if (tcpType == 4 && tlsSrvLevel < 2
						&& plainConnectLevel < 2 && restartScheduled == false)
				{
					restartScheduled = true;
					if (core.prepareTls(2))
						core.restartApi = true;
				}
			}
		}

		try
		{
			if (core != null && core.logLevel >= 7)
				log(7, "EVENT,wpapi srv client socket terminated");

			// Cleanup runs for every exit from the loop; the session is only unlinked because its
			// streams and socket are closed just below.
			closeWebSocket(outputstream, websocket);

			removeClients(session, false, -1);

			if (inputstream != null)
				try
				{
					inputstream.close();
				}
				catch (Throwable ignored)
				{
				}
			if (outputstream != null)
				try
				{
					outputstream.close();
				}
				catch (Throwable ignored)
				{
				}
			if (newSocket != null)
				try
				{
					newSocket.close();
				}
				catch (Throwable ignored)
				{
				}
		}
		catch (Throwable eh)
		{
		}

		try
		{
			// If a restart was flagged, this instance is stopped and replaced by a new one started
			// with startThreads().
			if (core.restartApi == true && core.exitTime == 0L && terminated == false
					&& core.terminating == false && core != null && core.quarivia != null)
			{
				log(5, "EVENT,restarting wpapi from wpapi");
				core.reportEvent("wpapirestart");
				core.restartApi = false;
				if (core.quarivia.wpapi != null)
				{
					core.quarivia.wpapi.stop();
					core.quarivia.wpapi = null;
				}
				core.quarivia.wpapi = new WpApiServer(core);
				core.quarivia.wpapi.startThreads();
			}
		}
		catch (Throwable ignored)
		{
		}
		return parsedCommand;
	}

	/**
	 * Accepts connections on the TCP (tcpType 2) or TLS (tcpType 4) listener while it is open and
	 * ready, starting a task of type 26 for each accepted socket. Errors close that listener's
	 * sessions and pause briefly; when the loop ends, closeSockets closes the listener.
	 */
	public void runTcpServer(int tcpType)
	{
		int st = 0;
		try
		{
			while (!terminated && core != null && !core.terminating
					&& (tcpType != 2 || tcpServerSocket != null && tcpServerLevel > 0)
					&& (tcpType != 4 || tlsServerSocket != null && tlsServerLevel > 0))
			{
				try
				{
					Socket ss;
					if (tcpType == 2)
						ss = tcpServerSocket.accept();
					else
						ss = tlsServerSocket.accept();

					if (ss != null && !terminated && core != null && !core.terminating
							&& (tcpType != 2 || tcpServerSocket != null && tcpServerLevel > 0)
							&& (tcpType != 4 || tlsServerSocket != null && tlsServerLevel > 0))
					{
						// each accepted connection is handled by its own task
						acceptedThread = new AsyncTask(core);
						acceptedThread.taskType = 26;
						acceptedThread.intParam1 = tcpType;
						acceptedThread.socket = ss;
						acceptedThread.start();
					}
				}
				catch (Throwable gk)
				{
					if (!terminated && core != null && !core.terminating && tcpServerLevel >= 0)
					{
						if (core.logLevel >= 3)
						{
							if (core.errorCount < 3)
								core.logException(4, "(wpapi) RunTCPServer ("
										+ Engine.intToStr(st) + ")", gk);
							else
								core.logMessage(5, "EVENT,ctch on (wpapi) RunTCPServer ("
										+ Engine.intToStr(st) + ")");
						}
						closeClients(tcpType, 9);
						Engine.sleep(4L);
					}
				}
			}
		}
		catch (Throwable ex)
		{
			core.logException(4, "(wpapi) RunTCPServerExtern ("
					+ Engine.intToStr(st) + ")", ex);
		}
		closeSockets(tcpType, 2);
	}

	/**
	 * Keeps an outgoing connection to core.apiConnectAddress: each pass closes old client
	 * sessions, connects and serves the socket with handleTcpClient. Backoff is Engine.sleep(rc *
	 * 10), with rc rising by one per failed pass up to 10 and reset after a session that processed
	 * data. Example: consecutive failures sleep 0, 10, 20 and so on up to 100.
	 */
	public void runTcpClient()
	{
		int st = 0;
		try
		{
			int rc = 0;

			while (!terminated && core != null && !core.terminating && clientLevel >= 0)
			{
				try
				{
					st = 21;
					if (core.logLevel >= 5)
						log(5, "EVENT,wpapi client reconnecting to "
								+ core.apiConnectAddress);
					closeClients(1, 13);

					String server = core.getHost(core.normalizeAddress(core.apiConnectAddress), 8445);
					int port = core.getPort(core.apiConnectAddress, core.apiConnectPort);

					connectSocket = new Socket();
					// connect blocks until connected or throws, and the catch below applies the
					// same backoff.
					connectSocket.connect(new InetSocketAddress(server, port));

					if (connectSocket != null && connectSocket.isConnected())
					{
						if (handleTcpClient(null, 1, connectSocket))
						{
							rc = 0;
							continue;
						}
						if (terminated == false)
							Engine.sleep(rc * 10);
						if (++rc > 10)
							rc = 10;
						continue;
					}

					if (core.logLevel >= 5)
						log(5, "EVENT,wpapi client not connected to "
								+ core.apiConnectAddress);
					if (!terminated)
						Engine.sleep(rc * 10);
					if (++rc > 10)
						rc = 10;
					closeClients(1, 14);
				}
				catch (Throwable gk)
				{
					if (!terminated && core != null && !core.terminating && clientLevel >= 0)
					{
						if (core.logLevel >= 3)
						{
							if (core.errorCount < 3)
								core.logException(4, "(wpapi) RunTCPClient ("
										+ Engine.intToStr(st) + ")", gk);
							else
								core.logMessage(5, "EVENT,ctch on (wpapi) RunTCPClient ("
										+ Engine.intToStr(st) + ")");
						}
						closeClients(1, 15);

						if (terminated == false)
							Engine.sleep(rc * 10);
						if (++rc > 10)
							rc = 10;
					}
				}
			}
		}
		catch (Throwable ex)
		{
			core.logException(4, "(wpapi) RunTCPClientExtern ("
					+ Engine.intToStr(st) + ")", ex);
		}
		closeSockets(1, 4);
	}

	/**
	 * Receives datagrams while UDP is ready, follows the sender as the reply target and passes
	 * each payload to processReceived with origin 3. If no datagram arrives within 30000 of
	 * Engine.now() after the loop starts, a problem is reported once unless the check or report is
	 * disabled.
	 */
	public void runUdp()
	{
		int st = 0;

		try
		{
			long cl = Engine.now();
			DatagramPacket datagrampacket = null;
			int rc = 0;
			while (!terminated && core != null && !core.terminating && udpLevel >= 0)
			{
				try
				{
					st = 2;
					// report if no packet arrived in the first 30 seconds
					if (udpLevel < 2 && cl != 0L && !Engine.udpCheckDisabled
							&& !Engine.udpReportDisabled && Engine.now() - cl > 30000L)
					{
						st = 201;
						cl = 0L;
						core.reportProblem("wpapi_udp");
					}

					// The packet object is reused; its length is reset to 19800 before each
					// receive because receive shrinks it to the datagram size.
					if (datagrampacket == null)
					{
						st = 202;
						datagrampacket = new DatagramPacket(udpReceiveBuffer, 19800);
					}
					else
					{
						st = 203;
						datagrampacket.setData(udpReceiveBuffer, 0, 19800);
						datagrampacket.setLength(19800);
					}
					st = 3;
					udpSocket.receive(datagrampacket);
					st = 4;
					if (terminated)
						break;

					if (datagrampacket == null)
					{
						st = 5;
						Engine.sleep(rc);
						if (++rc > 10)
							rc = 10;
						continue;
					}
					if (datagrampacket.getLength() > (20000 * 2 + 2))
					{
						st = 6;
						Engine.sleep(rc);
						if (++rc > 10)
							rc = 10;
						continue;
					}
					if (datagrampacket.getLength() < 1)
					{
						st = 7;
						Engine.sleep(rc);
						if (++rc > 10)
							rc = 10;
						continue;
					}

					st = 8;
					String d1 = core.addressToStr(datagrampacket.getAddress());
					int d2 = datagrampacket.getPort();

					udpLevel = 2;
					// answer to the address of the last sender
					if (d2 > 2 && d1.length() > 0
							&& (d2 != connectPort || !d1.equals(remoteAddress))
							&& core.isValidAddress(d1))
					{
						st = 9;
						remoteAddress = d1;
						connectPort = d2;
						core.apiConnectPort = connectPort;
						log(5, "EVENT, wpapiconnectport set to f " + Engine.intToStr(core.apiConnectPort));
						log(5, "EVENT,wpapi remote address set to "
								+ core.formatAddress(remoteAddress, connectPort));
						clientSeen = true;
						resendCached(null, 3, 2);
					}

					String result = Engine.bytesToStr(datagrampacket.getData(), 0,
							datagrampacket.getLength());

					processReceived(null, 3, result);
					rc = 0;
				}
				catch (Throwable mt)
				{
					if (!terminated && core != null && !core.terminating && udpLevel >= 0)
					{
						if (core.logLevel >= 3)
						{
							if (core.errorCount < 3)
								core.logException(4, "(wpapi) RunUDP ("
										+ Engine.intToStr(st) + ")", mt);
							else
								core.logMessage(5, "EVENT,ctch on (wpapi) RunUDP ("
										+ Engine.intToStr(st) + ")");
						}

						// Errors close the UDP sessions, which widens to all transports when UDP
						// carries traffic or nothing else does.
						closeClients(3, 16);

						Engine.sleep(1L);
					}
				}
			}
		}
		catch (Throwable ex)
		{
			core.logException(4, "(wpapi) RunUDPExtern ("
					+ Engine.intToStr(st) + ")", ex);
		}
		closeSockets(3, 5);
	}

	/**
	 * Starts the worker tasks: calls start() first if no transport is ready, restores the
	 * persisted connect levels and creates one AsyncTask per ready transport. Does nothing after
	 * stop().
	 */
	public void startThreads()
	{
		try
		{
			if (terminated)
				return;

			startTime = Engine.now();

			if (tcpServerLevel < 1 && tlsServerLevel < 1 && clientLevel < 1
					&& udpLevel < 1)
				start();

			tlsConnectLevel = core.getIntSetting("tlscert_wsapitlsconnect",
					tlsConnectLevel);
			nonTlsConnectLevel = core.getIntSetting(
					"tlscert_wsapinontlsconnect", nonTlsConnectLevel);

			if (udpLevel > 0)
			{
				udpThread = new AsyncTask(core);
				udpThread.taskType = 25; // udp
				udpThread.start();
			}

			if (tcpServerLevel > 0)
			{
				tcpServerThread = new AsyncTask(core);
				tcpServerThread.taskType = 22; // tcp server
				tcpServerThread.start();
			}
			if (tlsServerLevel > 0)
			{
				tlsServerThread = new AsyncTask(core);
				tlsServerThread.taskType = 23; // tls server
				tlsServerThread.start();
			}
			if (clientLevel > 0)
			{
				clientThread = new AsyncTask(core);
				clientThread.taskType = 24; // client
				clientThread.start();
			}

			// Zeroing startTime ends the startup window that sendBytes uses to label refused
			// sends.
			startTime = 0L;
			started = true;
		}
		catch (Throwable ex)
		{
			core.logException(4, "(wpapi) runExExtern", ex);
		}
	}

	/**
	 * Decides whether unsolicited text may go to a client. UDP (caseID 3) may; with no client the
	 * global modes decide; an unknown websocketMode refuses. A websocket session needs handler
	 * state 2 and is allowed at once when websocketMode is above 1; an HTTP session is refused; a
	 * plain session needs to have received or sent something. Example: a raw TCP client is refused
	 * until its first command raises receivedCount to 1.
	 */
	boolean canSend(ClientSession client, int caseID)
	{
		if (terminated == true)
			return false;

		if (caseID == 3)
			return true; // udp

		if (client != null)
		{
			if (websocketMode < 0)
			{
				return false;
			}

			if (client.webSocket != null)
			{
				if (client.webSocket.state != 2)
				{
					return false;
				}
			}

			if (client.webSocket != null && websocketMode > 1)
			{
				return true;
			}

			if (client.httpMode > 0)
			{
				return false;
			}
		}
		else
			return canSendDefault();

		if (client.receivedCount < 1 && client.sentCount < 1)
		{
			return false;
		}

		return true;
	}

	/**
	 * Global form of canSend: a ready UDP socket or an established websocket allows sending, HTTP
	 * mode refuses it, and raw or still unknown modes allow it.
	 */
	boolean canSendDefault()
	{
		if (terminated == true)
			return false;

		if (udpLevel > 0)
			return true;

		if (websocketMode > 1)
			return true;

		if (httpMode > 0)
		{
			return false;
		}

		return true;
	}

	/**
	 * Appends received text to the session's buffer (the default session when client is null),
	 * counts it and lets parseRequest handle complete commands. Buffers under 10 characters wait
	 * unless state is 3, though parseRequest still needs 10 characters.
	 */
	void processReceived(ClientSession client, int origin, String s)
	{
		int st = 0;
		try
		{
			st = 1;
			if (s.length() < 1)
				return;

			if (client == null)
			{
				st = 2;
				if (defaultSession == null)
					defaultSession = new ClientSession(-1, null, null, null,
							null);
				client = defaultSession;
			}

			st = 3;
			client.buffer = client.buffer + s;

			if (core.logLevel >= 5)
			{
				if (core.logLevel >= 6
						|| client.buffer.indexOf("API_Poll") < 0
								&& client.buffer.indexOf("API_GetNotifications") < 0
								&& client.buffer.indexOf("API_HTTPKeepAlive") < 0)
				{
					st = 4;
					log(6, "EVENT,wpapi receivedin (" + Engine.intToStr(client.buffer.length())
							+ ") " + client.buffer);
				}
			}

			if (client.buffer.length() < 10 && state != 3)
			{
				if (core.logLevel >= 5)
					log(5, "EVENT,wpapi wait for more "
							+ Engine.intToStr(client.buffer.length()) + ": "
							+ client.buffer);
				return;
			}

			if (clientSeen == false)
				clientSeen = true;

			if (client != null)
			{
				receivedCount++;
				client.receivedCount++;
			}

			// The first processed input moves the engine's apiState from 1 to 2.
			if (core.apiState == 1)
				core.apiState = 2;

			st = 5;
			// With logMode below 0 and clearLogOnCommand, each input clears the log buffer and
			// error count.
			if (core.logMode < 0 && Engine.clearLogOnCommand == true)
			{
				core.errorCount = 0;
				st = 6;
				synchronized (core.logBuffer)
				{
					st = 7;
					core.logBuffer.setLength(0);
				}
			}
			st = 8;

			// process all complete requests from the buffer
			for (int i = 0; i < 99 && parseRequest(client, origin) && client.buffer.length() >= 1; i++)
			{
			}
		}
		catch (Throwable ex)
		{
			core.logException(4, "(wpapi) ProcessReceived ("
					+ Engine.intToStr(st) + ")", ex);
		}
	}

	/**
	 * Finds paramName in raw request text by trying fixed patterns and keeping the first non-empty
	 * match: XML element, name> up to <, JSON string, query pieces after &, / or ?, an HTML input
	 * value, name= up to &, CR or space, and name: up to CR. The value is cut before HTTP/, CRLF
	 * tokens become line breaks, quotes and a trailing semicolon are stripped and core.decodeParam
	 * applied. Example: in GET /?function=API_Call&line=1&peer=200 HTTP/1.1, line matches &line=
	 * up to &, giving 1.
	 */
	String getParam(String paramsString, String paramName)
	{
		String ret = "";
		try
		{
			String checkParam = paramName.trim().toLowerCase(Engine.locale);
			// With BOFLINE framing, text before the first BOFLINE is dropped, and the function=
			// line too unless function itself is asked for.
			if (paramsString.contains("BOFLINE"))
			{
				paramsString = core.textAfter(paramsString, "BOFLINE", true);
				if (checkParam.equalsIgnoreCase("function") == false
						&& paramsString.indexOf("function=") == 0
						&& paramsString.contains("BOFLINE"))
				{
					// skip the line with the function name
					paramsString = core.textAfter(paramsString, "BOFLINE", true);
				}
			}
			if (checkParam.length() < 1)
				return ret;

			if (ret.length() < 1)
			{
				String tellWhat = "<" + checkParam + ">";
				String tellUntil = "</" + checkParam + ">";
				ret = core.textBetween(paramsString, tellWhat, tellUntil, false);
			}

			if (ret.length() < 1)
			{
				String tellWhat = checkParam + ">";
				String tellUntil = "<";
				ret = core.textBetween(paramsString, tellWhat, tellUntil, false);
			}

			if (ret.length() < 1)
			{
				String tellWhat = "\"" + checkParam + "\":\"";
				String tellUntil = "\"";
				ret = core.textBetween(paramsString, tellWhat, tellUntil, false);
			}

			if (ret.length() < 1)
			{
				String tellWhat = "&" + checkParam + "=";
				String tellUntil = "&";
				ret = core.textBetween(paramsString, tellWhat, tellUntil, false);
			}

			if (ret.length() < 1)
			{
				String tellWhat = "/" + checkParam + "=";
				String tellUntil = "&";
				ret = core.textBetween(paramsString, tellWhat, tellUntil, false);
			}

			if (ret.length() < 1)
			{
				String tellWhat = "?" + checkParam + "=";
				String tellUntil = "&";
				ret = core.textBetween(paramsString, tellWhat, tellUntil, false);
			}

			if (ret.length() < 1)
			{
				String tellWhat = "&" + checkParam + "=";
				String tellUntil = " ";
				ret = core.textBetween(paramsString, tellWhat, tellUntil, false);
			}

			if (ret.length() < 1)
			{
				String tellWhat = "name=\"" + checkParam + "\" value=\"";
				String tellUntil = "\"";
				ret = core.textBetween(paramsString, tellWhat, tellUntil, false);
			}

			if (ret.length() < 1)
			{
				String tellWhat = checkParam + "=";
				String tellUntil = "&";
				ret = core.textBetween(paramsString, tellWhat, tellUntil, false);
			}

			if (ret.length() < 1)
			{
				String tellWhat = checkParam + "=";
				String tellUntil = "\r";
				ret = core.textBetween(paramsString, tellWhat, tellUntil, false);
			}

			if (ret.length() < 1)
			{
				String tellWhat = checkParam + ":";
				String tellUntil = "\r";
				ret = core.textBetween(paramsString, tellWhat, tellUntil, false);
			}

			if (ret.length() < 1)
			{
				String tellWhat = "?" + checkParam + "=";
				String tellUntil = " ";
				ret = core.textBetween(paramsString, tellWhat, tellUntil, false);
			}

			if (ret.length() < 1)
			{
				String tellWhat = "/" + checkParam + "=";
				String tellUntil = " ";
				ret = core.textBetween(paramsString, tellWhat, tellUntil, false);
			}

			if (ret.length() < 1)
			{
				String tellWhat = checkParam + "=";
				String tellUntil = " ";
				ret = core.textBetween(paramsString, tellWhat, tellUntil, false);
			}

			int pos = ret.indexOf(" HTTP/");
			if (pos >= 0)
			{
				// cut the http version from a GET request line
				ret = ret.substring(0, pos);
			}

			int newlineCaseIndex = ret.indexOf("CRLF");
			if (newlineCaseIndex >= 0)
			{
				ret = core.replaceText(ret, "CRLF", "\r\n", true);
			}

			ret = ret.trim();
			if (ret.length() > 1 && ret.charAt(0) == '"'
					&& ret.charAt(ret.length() - 1) == '"')
			{
				ret = ret.substring(1, ret.length() - 1);
				ret = ret.trim();
			}

			if (ret.length() > 1 && ret.charAt(0) == '\''
					&& ret.charAt(ret.length() - 1) == '\'')
			{
				ret = ret.substring(1, ret.length() - 1);
				ret = ret.trim();
			}

			if (ret.length() > 0 && ret.charAt(ret.length() - 1) == ';')
			{
				ret = ret.substring(0, ret.length() - 1);
				ret = ret.trim();
			}

			ret = core.decodeParam(ret);
			// Found values for positions 1 and 2 fill param1 and param2 if they are still empty; a
			// miss falls back to functionName or to those cached values.
			if (ret.length() > 0
					&& checkParam.equalsIgnoreCase("function") == false)
			{
				if (paramIndex == 1 && param1.length() < 1)
					param1 = ret;
				if (paramIndex == 2 && param2.length() < 1)
					param2 = ret;
				return ret;
			}
			else if (ret.length() < 1)
			{
				// fall back to the cached values
				if (checkParam.equalsIgnoreCase("function") == true)
				{
					ret = functionName;
				}
				else
				{
					if (paramIndex == 1 && param1.length() > 0)
						ret = param1;
					else if (paramIndex == 2 && param2.length() > 0)
						ret = param2;
				}
			}
			else if (ret.length() > 0
					&& checkParam.equalsIgnoreCase("function") == true)
			{
				if (core.logLevel >= 5)
				{
					if (functionName.length() > 0
							&& ret.equalsIgnoreCase(functionName) == false)
					{
						log(5,
								"EVENT,cached function does not match: " + ret
										+ " / " + functionName);
					}
				}
			}
		}
		catch (Throwable yx)
		{
			core.logException(4, "(wpapi) GetParamEx", yx);
		}
		return ret;
	}

	/**
	 * Resolves one parameter of the current command, in order: params by name, params by position
	 * (paramN), raw text by name, an extcmd_ prefix for function, raw text by paramN, then cached
	 * param1 or param2. Quotes are stripped, core.resolveParam applies defStr and undefined
	 * becomes empty. Example: for API_Call,1,200 the lookups of line and peer get param1 1 and
	 * param2 200.
	 */
	String getParamWithDefault(String msg, String checkParam, String defStr)
	{
		String value = "";

		if (checkParam == null)
			checkParam = "";

		String trimParam = checkParam.trim().toLowerCase(Engine.locale);

		// the function is always the first parameter
		if (trimParam.equalsIgnoreCase("function"))
			paramIndex = 0;
		else
			paramIndex++;

		// the parsed map has priority
		if (trimParam.length() > 0 && params != null && !params.isEmpty())
		{
			value = (String) params.get(trimParam);
		}

		if ((value == null || value.length() < 1) && params != null
				&& !params.isEmpty())
		{
			value = (String) params.get("param" + Engine.intToStr(paramIndex));
		}

		if ((value == null || value.length() < 1) && trimParam.length() > 0)
		{
			value = getParam(msg, trimParam);
		}

		if ((value == null || value.length() < 1) && trimParam.length() > 0
				&& trimParam.equals("function") && msg.contains("extcmd_"))
		{
			value = core.textBetween(msg, "extcmd_", "=", false).trim();
			if (value.length() > 0)
				value = "extcmd_" + value;
		}

		// Positional fallback for requests that give values without names.
		if (value == null || value.length() < 1)
		{
			value = getParam(msg, "param" + Engine.intToStr(paramIndex));
		}

		if (value == null || value.length() < 1)
		{
			if (paramIndex == 1 && param1.length() > 0)
				return param1;
			if (paramIndex == 2 && param2.length() > 0)
				return param2;
		}

		if (value != null && value.length() >= 1)
		{
			value = value.trim();
			if (value.length() > 1 && value.charAt(0) == '"'
					&& value.charAt(value.length() - 1) == '"')
			{
				value = value.substring(1, value.length() - 1).trim();
			}

			if (value.length() > 1 && value.charAt(0) == '\''
					&& value.charAt(value.length() - 1) == '\'')
			{
				value = value.substring(1, value.length() - 1).trim();
			}
			if (value != null && value.length() >= 1)
			{
				value = core.resolveParam(value, defStr);
				// The literal text undefined counts as no value.
				if (value.equalsIgnoreCase("undefined"))
					value = "";
				return value;
			}

			return defStr;
		}

		return defStr;
	}

	/**
	 * For line, a number below -3 or above core.maxLines + 1 is replaced by def. Example: with
	 * maxLines 4, line=9 gives def while line=5 is kept.
	 */
	int getIntParam(String msg, String check, int def)
	{
		String value = getParamWithDefault(msg, check, "");
		if (value.length() < 1)
			return def;
		int ret = Engine.parseInt(value, def);
		if ((ret < -3 || ret > core.maxLines + 1) && ret != def
				&& check.equalsIgnoreCase("line"))
			return def;
		return ret;
	}

	/**
	 * The text, possibly empty, is read by core.parseBool with defaultBoolOn as the fallback
	 * value.
	 */
	boolean getBoolParam(String msg, String checkParam, boolean defaultBoolOn)
	{
		String value = getParamWithDefault(msg, checkParam, "");
		return core.parseBool(value, defaultBoolOn);
	}

	/** The text as the inside of a JSON string: backslash, quote and control characters escaped. */
	static String jsonText(String s)
	{
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray())
			sb.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return sb.toString();
	}

	/**
	 * Raw plain mode returns restext unchanged; otherwise the answer echoes the function and first
	 * two parameters, each cut to 100 characters and at the first CR, before APIRESULT. Example: a
	 * param1 of sip:200 followed by CR LF and more is shown as sip:200.
	 */
	String formatApiResult(String name, String restext)
	{
		if (activeCommandMode == 0 && commandMode != 1)
		{
			return restext;
		}

		String shownParam1 = param1;
		if (shownParam1.length() > 100)
			shownParam1 = param1.substring(0, 100);
		if (shownParam1.indexOf('\r') >= 0)
			shownParam1 = shownParam1.substring(0, shownParam1.indexOf('\r'));
		String shownParam2 = param2;
		if (shownParam2.length() > 100)
			shownParam2 = param2.substring(0, 100);
		if (shownParam2.indexOf('\r') >= 0)
			shownParam2 = shownParam2.substring(0, shownParam2.indexOf('\r'));
		return "APIREQUEST:" + name + "RPARAM1:" + shownParam1 + "RPARAM2:" + shownParam2
				+ "APIRESULT:" + restext;
	}

	/**
	 * Framed mode answers APIREQUEST and the parameters followed by APIRESULT:true or false;
	 * param1 longer than 140 characters is cut to 120, so a 130-character value stays whole, and
	 * param2 is cut to 100. Raw plain mode answers OK: name succeed or ERROR: name failed.
	 */
	String formatBoolResult(String name, boolean result)
	{
		if (!(activeCommandMode == 0 && commandMode != 1))
		{
			String shownParam1 = param1;
			if (shownParam1.length() > 140)
				shownParam1 = param1.substring(0, 120);
			if (shownParam1.indexOf('\r') >= 0)
				shownParam1 = shownParam1.substring(0, shownParam1.indexOf('\r'));
			String shownParam2 = param2;
			if (shownParam2.length() > 100)
				shownParam2 = param2.substring(0, 100);
			if (shownParam2.indexOf('\r') >= 0)
				shownParam2 = shownParam2.substring(0, shownParam2.indexOf('\r'));

			if (result == false)
			{
				return "APIREQUEST:" + name + "RPARAM1:" + shownParam1 + "RPARAM2:"
						+ shownParam2 + "APIRESULT:false";
			}
			return "APIREQUEST:" + name + "RPARAM1:" + shownParam1 + "RPARAM2:" + shownParam2
					+ "APIRESULT:true";
		}
		else
		{
			if (result)
				return "OK: " + name + " succeed";
			return "ERROR: " + name + " failed";
		}
	}

	/**
	 * Same framing as formatBoolResult with the number as result; raw plain mode returns just the
	 * number.
	 */
	String formatIntResult(String name, int result)
	{
		if (activeCommandMode == 0 && commandMode != 1)
		{
			return Engine.intToStr(result);
		}

		String shownParam1 = param1;
		if (shownParam1.length() > 140)
			shownParam1 = param1.substring(0, 120);
		if (shownParam1.indexOf('\r') >= 0)
			shownParam1 = shownParam1.substring(0, shownParam1.indexOf('\r'));
		String shownParam2 = param2;
		if (shownParam2.length() > 100)
			shownParam2 = param2.substring(0, 100);
		if (shownParam2.indexOf('\r') >= 0)
			shownParam2 = shownParam2.substring(0, shownParam2.indexOf('\r'));
		return "APIREQUEST:" + name + "RPARAM1:" + shownParam1 + "RPARAM2:" + shownParam2
				+ "APIRESULT:" + Engine.intToStr(result);
	}

	/**
	 * Takes one command from the session buffer, detects its framing and HTTP use, fills params,
	 * runs it through processCommand and sends the formatted answer. Returns true only when more
	 * buffered text follows an EOFCOMMAND, which makes processReceived call again; waiting for
	 * input or an error returns false.
	 */
	boolean parseRequest(ClientSession cl, int server)
	{
		int st = 0;
		boolean parsed = false;
		try
		{
			st = 1;

			if (cl == null)
			{
				if (defaultSession == null)
					defaultSession = new ClientSession(-1, null, null, null,
							null);
				cl = defaultSession;
			}

			st = 101;
			if (cl.buffer.length() < 10)
			{
				st = 102;
				if (core.logLevel >= 5)
					log(5, "EVENT,wpapi wait for moreb "
							+ Engine.intToStr(cl.buffer.length()) + ": "
							+ cl.buffer);
				return false;
			}

			// Per-request copies: websocket mode follows whether the session has a handler,
			// command and HTTP mode what the session learned earlier.
			int myWebSocketMode = websocketMode;
			int myHttpMode = httpMode;
			if (cl != null)
			{
				st = 103;
				if (cl.webSocket == null)
					myWebSocketMode = 0;
				else
					myWebSocketMode = 2;

				if (cl.commandMode >= 0)
					activeCommandMode = cl.commandMode;

				if (cl.httpMode >= 0)
				{
					myHttpMode = cl.httpMode;
					httpMode = cl.httpMode;
				}
			}

			// Framing detection: BOFCOMMAND means framed (1); API_ or a leading encrypted__ means
			// framed if BOFLINE appears, else plain (0); text over 1250 characters, or over 250
			// without API_SetParameters, is taken as plain; otherwise it stays unknown. Once
			// known, only BOFCOMMAND or API_ text changes it.
			if (commandMode < 0)
			{
				st = 2;
				if (cl.buffer.indexOf("BOFCOMMAND") >= 0)
				{
					commandMode = 1;
					activeCommandMode = commandMode;
				}
				else if (cl.buffer.indexOf("API_") >= 0 || cl.buffer.indexOf("encrypted__") == 0)
				{
					if (cl.buffer.indexOf("BOFLINE") >= 0)
						commandMode = 1;
					else
						commandMode = 0;
					activeCommandMode = commandMode;
				}
				else if (cl.buffer.length() > 1250)
				{
					commandMode = 0;
					activeCommandMode = commandMode;
				}
				else if (cl.buffer.length() > 250
						&& cl.buffer.contains("API_SetParameters") == false)
				{
					commandMode = 0;
					activeCommandMode = commandMode;
				}
			}
			else
			{
				if (cl.buffer.indexOf("BOFCOMMAND") >= 0)
				{
					commandMode = 1;
					activeCommandMode = commandMode;
				}
				else if (cl.buffer.indexOf("API_") >= 0)
				{
					if (cl.buffer.indexOf("BOFLINE") >= 0)
						commandMode = 1;
					else
						commandMode = 0;
					activeCommandMode = commandMode;
				}
			}

			if (hasFunctionParam < 0)
			{
				st = 3;
				if (cl.buffer.indexOf("function=") >= 0)
				{
					hasFunctionParam = 1;
				}
				else if (cl.buffer.indexOf("API_") >= 0)
				{
					if (cl.buffer.indexOf("function=") >= 0)
						hasFunctionParam = 1;
					else
						hasFunctionParam = 0;
				}
				else if (cl.buffer.length() > 250)
				{
					hasFunctionParam = 0;
				}
			}
			st = 4;

			// UDP text is never HTTP. Otherwise a leading GET, POST or PUT means HTTP/1.1, and
			// HTTP/1.0 without any HTTP/1.1 selects 1.0 for the answer's status line.
			if (server == 3)
			{
				myHttpMode = 0;
			}
			else
			{
				if (cl.buffer.indexOf("GET ") == 0)
				{
					httpMode = 1;
					myHttpMode = 1;
				}
				else if (cl.buffer.indexOf("POST ") == 0)
				{
					httpMode = 1;
					myHttpMode = 1;
				}
				else if (cl.buffer.indexOf("PUT ") == 0)
				{
					httpMode = 1;
					myHttpMode = 1;
				}
				else if (httpMode < 0)
				{
					httpMode = 0;
				}

				if (myHttpMode < 0)
					myHttpMode = 0;

				if (httpMode > 0 && cl.buffer.indexOf("HTTP/1.0") >= 0
						&& cl.buffer.indexOf("HTTP/1.1") < 0)
				{
					httpMode = 2;
					myHttpMode = 2;
				}
			}

			// What was detected is stored on the session so its next text starts from it.
			if (cl != null)
			{
				if (server == 3)
				{
					cl.commandMode = 0;
					cl.httpMode = 0;
					myHttpMode = 0;
				}
				else
				{
					if (activeCommandMode >= 0)
						cl.commandMode = activeCommandMode;

					if (myHttpMode >= 0)
						cl.httpMode = myHttpMode;
				}
			}

			st = 5;
			String command;
			// Without EOFCOMMAND: framed mode waits unless an extcmd_ command is present, plain
			// text waits for a line end except on UDP or websocket, and HTTP waits for the blank
			// line; the whole buffer then becomes the command.
			int endt = cl.buffer.indexOf("EOFCOMMAND");
			if (endt < 0)
			{
				st = 6;
				if (commandMode > 0)
				{
					// An extcmd_poll in framed mode switches the connection back to plain.
					if (activeCommandMode < 1 && myWebSocketMode < 1
							&& cl.buffer.contains("extcmd_"))
					{
						if (cl.buffer.contains("extcmd_poll"))
						{
							commandMode = -1;
							activeCommandMode = 0;
							if (cl != null)
								cl.commandMode = 0;
							if (core.logLevel >= 5)
								log(5,
										"EVENT,wpapi switch to clear on poll");
						}
						else if (core.logLevel >= 5)
						{
							log(5,
									"EVENT,wpapi processing extcms without EOFCOMMAND");
						}
					}
					else if (core.logLevel >= 5)
					{
						log(5, "EVENT,wpapi wait for EOFCOMMAND "
								+ cl.buffer);
					}
					if (!cl.buffer.contains("extcmd_"))
						return false;
				}
				if (cl.buffer.indexOf("\r\n") < 0 && server != 3
						&& myWebSocketMode < 1)
				{
					if (core.logLevel >= 5)
						log(5, "EVENT,wpapi wait for eol " + cl.buffer);
					return false;
				}
				if (myHttpMode > 0 && cl.buffer.indexOf("\r\n\r\n") < 0
						&& myWebSocketMode < 1)
				{
					if (core.logLevel >= 5)
						log(5, "EVENT,wpapi wait for http eol " + cl.buffer);
					return false;
				}

				command = cl.buffer + "\r\n";
				cl.buffer = "";
			}
			else
			{
				st = 7;
				commandMode = 1;

				// EOFCOMMAND is 10 characters, so endt + 10 is just past it; with at least two
				// characters after the marker the rest stays buffered and true is returned.
				// Example: a trailing CRLF alone is split off and then waits, being under 10
				// characters.
				if (endt < cl.buffer.length() - 11)
				{
					// more commands are buffered after this one
					command = cl.buffer.substring(0, endt + 10);
					cl.buffer = cl.buffer.substring(endt + 10);
					parsed = true;
				}
				else
				{
					command = cl.buffer + "\r\n";
					cl.buffer = "";
				}
			}

			st = 8;
			// Cleared so the positional parsing below treats the first value as the function.
			functionName = "";

			if (core.logLevel >= 5)
			{
				if (core.logLevel >= 6
						|| !command.contains("API_Poll")
								&& !command.contains("API_GetNotifications")
								&& !command.contains("extcmd_poll"))
				{
					log(6, "EVENT,wpapi process ext ("
							+ Engine.intToStr(command.length()) + ") " + command);
				}
			}

			String statusText = "";
			int resultCode = 0;
			int httpStatus = 0;
			String response = "";
			int crossdomain = 0;

			st = 9;
			// Fixed answers for requests without BOFCOMMAND: favicon gets 404, extcmd_test,
			// version, poll and reset are answered directly, crossdomain.xml gets a policy
			// document; a non-empty response skips the normal parse.
			if (command.indexOf("/favicon.ico") > 0
					&& command.indexOf("BOFCOMMAND") < 0)
			{
				resultCode = 404;
				httpStatus = 404;
				statusText = "No favicon here";
				response = response + "No favicon here\r\n";
			}
			else if (command.contains("extcmd_test")
					&& command.contains("BOFCOMMAND") == false)
			{
				response = response + "OK: extcmd_test version: " + Engine.intToStr(Engine.version)
						+ " eov from jv\r\n";
			}
			else if (command.contains("extcmd_version")
					&& command.contains("BOFCOMMAND") == false)
			{
				response = response + "OK: version: " + Engine.intToStr(Engine.version)
						+ " eov fron jv\r\n";
			}
			else if (command.contains("extcmd_poll")
					&& command.contains("BOFCOMMAND") == false && core.quarivia != null)
			{
				response = response + core.quarivia.API_Poll();
			}
			else if (command.contains("extcmd_reset")
					&& command.contains("BOFCOMMAND") == false && core.quarivia != null)
			{
				if (core.quarivia.API_ReStart())
					response = response + "OK: extcmd_reset initiated from jv\r\n";
				else
					response = response + "ERROR: extcmd_reset failed from jv\r\n";
			}
			else if (command.indexOf("crossdomain.xml") > 0
					&& command.contains("BOFCOMMAND") == false)
			{
				st = 10;
				crossdomain = 1;

				response += "<?xml version=\"1.0\"?>\r\n";
				response += "<!DOCTYPE cross-domain-policy SYSTEM \"http://www.adobe.com/xml/dtds/cross-domain-policy.dtd\">\r\n";
				response += "<cross-domain-policy>\r\n";
				response += "<site-control permitted-cross-domain-policies=\"all\"/>\r\n";
				response += "<allow-access-from domain=\"*\" secure=\"false\"/>\r\n";
				response += "<allow-http-request-headers-from domain=\"*\" headers=\"*\" secure=\"false\"/>\r\n";
				response += "</cross-domain-policy>\r\n";
				response += "\r\n";
			}

			if (response.length() < 1)
			{
				st = 11;

				// A leading encrypted__ is replaced by core.decrypt's result before parsing;
				// framed content is checked again after extraction.
				if (command.indexOf("encrypted__") == 0)
				{
					command = core.decrypt(command) + "\r\n";
				}

				if (command.contains("BOFCOMMAND")
						&& command.indexOf("EOFCOMMAND") > 0)
				{
					st = 12;
					command = core.textBetween(command, "BOFCOMMAND",
							"EOFCOMMAND", false);

					if (command.length() < 1)
					{
						if (core.logLevel >= 5)
							log(5, "EVENT,wpapi no command content "
									+ command);
						return false;
					}

					if (command.indexOf("encrypted__") == 0)
					{
						command = core.decrypt(command);
					}
					if (params == null)
						params = new HashMap();
					params.clear();
					int position = 0;
					param1 = "";
					param2 = "";

					st = 13;
					// lines are framed by BOFLINE/EOFLINE
					String lines = command + "EOFLINE";
					// Alternately skips past BOFLINE or EOFLINE, whichever comes first, and reads
					// up to the next marker; empty pieces between markers are ignored and the 100
					// passes limit how many lines are read. Example: BOFLINE API_Call EOFLINE
					// BOFLINE line=1 EOFLINE BOFLINE peer=200 EOFLINE gives function API_Call,
					// line and param1 1, peer and param2 200.
					for (int i = 0; i < 100; i++)
					{
						int idx1 = lines.indexOf("BOFLINE");
						int idx2 = lines.indexOf("EOFLINE");
						if (idx2 >= 0 && idx2 < idx1)
							lines = core.textAfter(lines, "EOFLINE", false);
						else
							lines = core.textAfter(lines, "BOFLINE", false);
						if (lines.length() < 1)
							break;
						idx2 = lines.indexOf("EOFLINE");
						idx1 = lines.indexOf("BOFLINE");
						String value;
						if (idx1 >= 0 && idx1 < idx2)
							value = core.textUntil(lines, "BOFLINE", false, -1);
						else
							value = core.textUntil(lines, "EOFLINE", false, -1);
						if (value.length() > 0)
						{
							String key;
							if (value.indexOf('=') < 0)
							{
								if (position == 0 && functionName.length() < 1)
									key = "function";
								else
									key = "param" + Engine.intToStr(position);
								value = value.trim();
							}
							else
							{
								key = core.textBefore(value, "=", false).trim();
								value = core.textAfter(value, "=", false).trim();
							}
							// requestid is never stored.
							if (key.length() > 0 && !key.equalsIgnoreCase("requestid"))
							{
								params.put(key.trim().toLowerCase(Engine.locale), value);
								// named values are also stored by position
								if (key.indexOf("param") != 0
										&& key.indexOf("function") != 0)
								{
									String positionKey;
									if (position == 0 && functionName.length() < 1)
										positionKey = "function";
									else
										positionKey = "param" + Engine.intToStr(position);
									params.put(positionKey.trim().toLowerCase(Engine.locale), value);
								}
								if (position == 0)
									functionName = value;
								if (position == 1)
									param1 = value;
								else if (position == 2)
									param2 = value;
							}
							position++;
						}
					}

					if (params.isEmpty() && core.logLevel >= 5)
					{
						log(5, "EVENT,wpapi no command content b "
								+ command);
					}
				}
				else if (commandMode == 0)
				{
					st = 14;
					// From an HTTP GET only the path and query between GET and HTTP/ are parsed.
					if (command.indexOf("GET ") == 0)
					{
						command = core.textBetween(command, "GET ",
								" HTTP/", true) + "\r\n";
					}

					if (command.indexOf("encrypted__") == 0)
					{
						command = core.decrypt(command) + "\r\n";
					}

					// strip the leading url characters
					if (command.indexOf("/?&") == 0)
						command = command.substring(3);
					else if (command.indexOf("/&") == 0)
						command = command.substring(2);
					else if (command.indexOf("?&") == 0)
						command = command.substring(2);
					else if (command.indexOf("/?") == 0)
						command = command.substring(2);
					else if (command.indexOf("/") == 0)
						command = command.substring(1);
					else if (command.indexOf("?") == 0)
						command = command.substring(1);
					else if (command.indexOf("&") == 0)
						command = command.substring(1);

					if (params == null)
						params = new HashMap();
					params.clear();
					int position = 0;
					param1 = "";
					param2 = "";

					// Separator: & for HTTP when the text has & or no comma, and for unknown mode
					// when it has & but no comma; otherwise a comma. Example:
					// /?function=API_GetStatus&line=1 becomes function=API_GetStatus&line=1, split
					// on &.
					String separator = ",";
					if (myHttpMode > 0 && (command.contains("&") || !command.contains(","))
							|| myHttpMode < 0 && command.contains("&") && !command.contains(","))
					{
						separator = "&";
					}

					String rest = command + separator;
					for (int i = 0; i < 100 && rest.length() >= 1; i++)
					{
						String value = core.textBefore(rest, separator, false);
						rest = core.textAfter(rest, separator, false);
						if (value.length() > 0)
						{
							String key;
							// For API_SetParameter and API_SetParameters a value with = is kept
							// whole as a positional value unless it names parameters=, param= or
							// value=. Example: API_SetParameters,a=1 stores a=1 as param1.
							if (value.indexOf('=') >= 0
									&& (functionName.equalsIgnoreCase("API_SetParameters") == false
											&& functionName.equalsIgnoreCase("API_SetParameter") == false
											|| value.contains("parameters=")
											|| value.contains("param=")
											|| value.contains("value=")))
							{
								key = core.textBefore(value, "=", false).trim();
								value = core.textAfter(value, "=", false).trim();
							}
							else
							{
								if (position == 0 && functionName.length() < 1)
									key = "function";
								else
									key = "param" + Engine.intToStr(position);
								value = value.trim();
							}
							if (key.length() > 0 && !key.equalsIgnoreCase("requestid"))
							{
								if (value.indexOf("CRLF") >= 0)
								{
									value = core.replaceText(value, "CRLF", "\r\n", true);
								}
								params.put(key.trim().toLowerCase(Engine.locale), value);
								// named values are also stored by position
								if (key.indexOf("param") != 0
										&& key.indexOf("function") != 0)
								{
									String positionKey;
									if (position == 0 && functionName.length() < 1)
										positionKey = "function";
									else
										positionKey = "param" + Engine.intToStr(position);
									params.put(positionKey.trim().toLowerCase(Engine.locale), value);
								}
								if (position == 0)
									functionName = value;
								else if (position == 1)
									param1 = value;
								else if (position == 2)
									param2 = value;
							}
							position++;
						}
					}
					if (params.isEmpty() && core.logLevel >= 5)
					{
						log(5, "EVENT,wpapi no command content b "
								+ command);
					}
				}

				response = processCommand(command, cl);
			}

			st = 15;
			if (response == null)
				response = "";

			// The first answer not starting with ERROR raises this instance's TLS or plain
			// progress to 2 and persists it.
			if (server == 4 && tlsSrvLevel < 2 && response.length() > 0
					&& response.indexOf("ERROR") != 0)
			{
				tlsSrvLevel = 2;
				if (tlsConnectLevel < 2)
				{
					tlsConnectLevel = 2;
					core.setIntSetting("tlscert_wsapitlsconnect", tlsConnectLevel);
				}
			}
			else if (server != 4 && plainConnectLevel < 2 && response.length() > 0
					&& response.indexOf("ERROR") != 0)
			{
				plainConnectLevel = 2;
				if (nonTlsConnectLevel < 2)
				{
					nonTlsConnectLevel = 2;
					core.setIntSetting("tlscert_wsapinontlsconnect", nonTlsConnectLevel);
				}
			}

			String lowerCommand = command.toLowerCase(Engine.locale);
			String answer = response;

			// A non-empty answer not starting with ERROR is 200, anything else 499; an empty
			// answer, as from API_TestPrint, reports 499 but keeps HTTP 200 unless errorFlag was
			// set.
			if (resultCode < 1)
			{
				if (answer.length() >= 1 && answer.indexOf("ERROR") != 0)
					resultCode = 200;
				else
					resultCode = 499;
			}

			String contentType = "text/plain";
			if (resultCode != 200 && errorFlag == true)
			{
				if (httpStatus < 1)
					httpStatus = 404;
				if (statusText.length() < 1)
					statusText = "Not found";
			}

			if (statusText.length() < 1)
				statusText = "OK";
			if (httpStatus < 1)
				httpStatus = 200;

			st = 16;

			// answer in the format of the request
			if (crossdomain != 0)
			{
				contentType = "text/xml";
			}
			else if (lowerCommand.indexOf("/soap+xml") < 0 && lowerCommand.indexOf("soapaction") < 0
					|| lowerCommand.indexOf("</") < 0 || lowerCommand.indexOf('>') < 0)
			{
				if (lowerCommand.indexOf("/xml") >= 0 && lowerCommand.indexOf("</") >= 0 && lowerCommand.indexOf('>') >= 0
						|| lowerCommand.indexOf("</rdf:") >= 0 && lowerCommand.indexOf('>') >= 0)
				{
					String wt = "";
					wt += "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n";
					wt += "<mvapianswer>\r\n";
					wt += "  <code>" + Engine.intToStr(resultCode) + "</code>\r\n";
					wt += "  <text>" + Engine.xmlText(response) + "</text>\r\n";
					wt += "  <frequest>" + Engine.xmlText(functionName) + "</frequest>\r\n";
					wt += "</mvapianswer>\r\n";
					answer = wt;
					contentType = "text/xml";
				}
				else if (lowerCommand.indexOf("/json") >= 0 && lowerCommand.indexOf("{") >= 0
						&& lowerCommand.indexOf(':') >= 0 && lowerCommand.indexOf("\"") >= 0)
				{
					String wt = "";
					wt += "{\r\n";
					wt += "  \"code\": " + Engine.intToStr(resultCode) + ",\r\n";
					wt += "  \"text\": \"" + jsonText(response) + "\",\r\n";
					wt += "  \"frequest\": \"" + jsonText(functionName) + "\"\r\n";
					wt += "}\r\n";
					answer = wt;
					contentType = "application/json";
				}
			}
			else
			{
				String wt = "";
				wt += "<?xml version=\"1.0\"?>\r\n";
				wt += "<soap:Envelope\r\n";
				wt += "xmlns:soap=\"http://www.w3.org/2001/12/soap-envelope\"\r\n";
				wt += "soap:encodingStyle=\"http://www.w3.org/2001/12/soap-encoding\">\r\n";
				wt += "<soap:Body xmlns:m=\"http://www." + core.webDomain + "/mvapi\">\r\n";
				wt += "  <m:mvapianswer>\r\n";
				wt += "\t<m:code>" + Engine.intToStr(resultCode) + "</m:code>\r\n";
				wt += "\t<m:text>" + Engine.xmlText(response) + "</m:text>\r\n";
				wt += "\t<m:frequest>" + Engine.xmlText(functionName) + "</m:frequest>\r\n";
				wt += "  </m:mvapianswer>\r\n";
				wt += "</soap:Body>\r\n";
				wt += "</soap:Envelope>\r\n";
				answer = wt;
				contentType = "application/soap+xml";
			}

			st = 17;
			// Websocket answers go out as UTF-8 through sendBytes, which frames them; if
			// conversion gives nothing the text goes through sendString instead.
			if (myWebSocketMode > 0)
			{
				// websocket text is sent as utf8
				byte[] textBytes = Engine.strToBytesCharset(answer, "UTF-8");
				if (textBytes != null && textBytes.length > 0)
				{
					sendBytes(cl, server, textBytes, textBytes.length);
				}
				else
				{
					if (core.logLevel >= 5)
						log(5,
								"WARNING, (websocket) cannot convert send buff");
					sendString(cl, server, answer + "\r\n", false);
				}
			}
			else if (myHttpMode > 0)
			{
				// HTTP answers get a 1.0 or 1.1 status line, a fixed Server header, a GMT Date,
				// Access-Control-Allow-Origin for any origin and Content-Length; a 404 has an
				// empty body.
				st = 18;
				String swt = "";

				if (myHttpMode == 2)
				{
					swt += "HTTP/1.0 " + Engine.intToStr(httpStatus) + " " + statusText + "\r\n";
				}
				else
				{
					swt += "HTTP/1.1 " + Engine.intToStr(httpStatus) + " " + statusText + "\r\n";
				}

				swt += "Server: Acmevox\r\n";

				try
				{
					Calendar cal = Calendar.getInstance(TimeZone
							.getTimeZone("GMT"));
					SimpleDateFormat sdf = new SimpleDateFormat(
							"EEE, dd MMM yyyy HH:mm:ss");
					String dates1 = sdf.format(cal.getTime());
					swt += "Date: " + dates1 + " GMT\r\n";
				}
				catch (Throwable e)
				{
				}

				swt += "Access-Control-Allow-Origin: *\r\n";

				if (httpStatus == 404)
				{
					swt += "Content-Length: 0\r\n";
					swt += "\r\n";
					answer = swt;
					if (core.logLevel >= 6)
						log(5, "EVENT,wpapi answer http: \r\n" + answer);
				}
				else
				{
					swt += "Content-Type: " + contentType + "\r\n";
					// Content-Length counts the bytes from Engine.strToBytes, the same conversion
					// sendString uses for the body.
					swt += "Content-Length: " + Engine.intToStr(Engine.strToBytes(answer).length)
							+ "\r\n";
					swt += "\r\n";
					answer = swt + answer;
					if (core.logLevel >= 6)
						log(5, "EVENT,wpapi answer http: \r\n" + answer);
				}

				st = 19;
				sendString(cl, server, answer, false);
			}
			else
			{
				st = 20;

				if (core.logLevel >= 6)
					log(5, "EVENT,wpapi answer raw: " + response);

				sendString(cl, server, answer + "\r\n", false);
			}

			// the new connection is handled after the first answer was sent
			if (this.reconnectState == 10)
			{
				// State 10 runs the new-session reset and 11 replays cached notifications; both
				// move to 20, so this happens once per connection.
				this.reconnectState = 20;
				onNewBrowserSession();
			}
			else if (this.reconnectState == 11)
			{
				this.reconnectState = 20;
				resendCached(null, 0, 3);
			}
			return parsed;
		}
		catch (Throwable jf)
		{
			// The buffer is emptied so a command that throws is not parsed again.
			if (cl != null)
			{
				try
				{
					cl.buffer = "";
				}
				catch (Throwable mt)
				{
				}
			}

			core.logException(4, "(wpapi) ProcessCommandExtern ("
					+ Engine.intToStr(st) + ")", jf);
			return false;
		}
	}

	/**
	 * Runs one command: resolves the function name, updates activity and counters, handles the
	 * reconnect state, and calls the matching core.quarivia method, wrapping its result with a
	 * format method. Each branch reads its parameters in positional order because
	 * getParamWithDefault counts them. Returns ERROR text and sets errorFlag when the API object
	 * is missing, no function is named, the name is unknown or a call throws.
	 */
	String processCommand(String origCommand, ClientSession cl)
	{
		int step = 0;
		errorFlag = false;
		String result = "ERROR: failed to exec";
		try
		{
			step = 1;
			QuariviaCore wpinst = core.quarivia;
			if (wpinst == null)
			{
				errorFlag = true;
				if (core.logLevel >= 5)
					log(5, "WARNING,wpapi wp not initialized on "
							+ origCommand);
				return "ERROR: not initialized";
			}

			step = 2;
			paramIndex = 0;
			// The function from the previous parse is the default.
			functionName = getParamWithDefault(origCommand,
					"function", functionName);
			if (functionName.length() < 1)
			{
				errorFlag = true;
				if (core.logLevel >= 5)
					log(5, "WARNING,wpapi no function name in "
							+ origCommand);
				return "ERROR: no function name parameter";
			}

			step = 3;
			paramIndex = 0;

			if (core.logLevel >= 5)
			{
				if (origCommand.length() < 1)
					log(5, "EVENT,wpapi process command ("
							+ Engine.intToStr(origCommand.length())
							+ ") " + functionName);
				else if (origCommand.length() < 150)
					log(5, "EVENT,wpapi process command ("
							+ Engine.intToStr(origCommand.length())
							+ ") " + functionName + " ("
							+ origCommand.trim() + ")");
				else
					log(5, "EVENT,wpapi process command ("
							+ Engine.intToStr(origCommand.length())
							+ ") " + functionName);
			}

			step = 4;
			this.core.lastApiCommand = Engine.now();
			this.core.onApiCommand();

			resendCount++;
			if (cl != null)
				cl.commandCount++;

			// On a connection's first command: the first connection ever clears the engine's stop,
			// exit and registration flags, later ones only for API_Start, API_SetParameters or
			// extcmd_version. The state then becomes 10 after a reset, 12 when no call was active
			// within 11000 and none is active or ringing, else 11; parseRequest acts on 10 and 11
			// after answering.
			if (reconnectState == 1 || reconnectState == 2)
			{
				boolean doreset = false;
				if (reconnectState == 1)
					doreset = true;
				else if (reconnectState == 2)
				{
					if (functionName.equalsIgnoreCase("API_Start")
							|| functionName.equalsIgnoreCase("API_SetParameters")
							|| functionName.equalsIgnoreCase("extcmd_version"))
						doreset = true;
				}

				if (doreset)
				{
					core.stopped = false;
					if (core.quarivia != null && core.quarivia.auto_register == 2)
						core.quarivia.auto_register = 1;
					if (core.registerState == 2)
						core.registerState = 1;
					core.stopping = false;
					core.terminating = false;
					core.exiting = false;
					Engine.exitFlag = false;
				}

				if (doreset)
					reconnectState = 10;
				else if (Engine.now() - core.lastCallActivity >= 11000L
						&& !core.hasActiveCall()
						&& !core.hasIncomingCall())
					reconnectState = 12;
				else
					reconnectState = 11;
			}

			if (functionName.equalsIgnoreCase("API_PollSync") || functionName.equalsIgnoreCase("API_GetNotificationsSync"))
			{
				result = formatApiResult(functionName, wpinst.API_PollSync());
			}
			else if (functionName.equalsIgnoreCase("API_Poll") || functionName.equalsIgnoreCase("API_GetNotifications"))
			{
				result = formatApiResult(functionName, wpinst.API_Poll());
			}
			else if (functionName.equalsIgnoreCase("API_TestEcho"))
			{
				String param_echo = getParamWithDefault(origCommand, "echo", "");
				result = formatApiResult(functionName, wpinst.API_TestEcho(param_echo));
			}
			else if (functionName.equalsIgnoreCase("API_TestEx"))
			{
				result = formatBoolResult(functionName, wpinst.API_TestEx());
			}
			else if (functionName.equalsIgnoreCase("API_TestPrint"))
			{
				// Commands with an empty result answer empty text, which parseRequest reports with
				// code 499.
				result = "";
				wpinst.API_TestPrint();
			}
			else if (functionName.equalsIgnoreCase("API_TestEncoded"))
			{
				result = formatApiResult(functionName, wpinst.API_TestEncoded());
			}
			else if (functionName.equalsIgnoreCase("API_Test"))
			{
				result = formatBoolResult(functionName, wpinst.API_Test());
			}
			else if (functionName.equalsIgnoreCase("API_GetStatus"))
			{
				// line is read first so it also matches positional param1, and strict matches
				// param2.
				int line = getIntParam(origCommand, "line", -1);
				int strict = getIntParam(origCommand, "strict", 0);
				result = formatApiResult(functionName, wpinst.API_GetStatus(line,
						strict));
			}
			else if (functionName.equalsIgnoreCase("API_GetLineDetails"))
			{
				int line = getIntParam(origCommand, "line", -1);
				result = formatApiResult(functionName,
						wpinst.API_GetLineDetails(line));
			}
			else if (functionName.equalsIgnoreCase("API_HTTPKeepAlive"))
			{
				result = formatBoolResult(functionName,
						wpinst.API_HTTPKeepAlive());
			}
			else if (functionName.equalsIgnoreCase("API_HasLicenseLimit"))
			{
				result = formatBoolResult(functionName,
						wpinst.API_HasLicenseLimit());
			}
			else if (functionName.equalsIgnoreCase("API_LcExpired"))
			{
				result = formatApiResult(functionName, wpinst.API_LcExpired());
			}
			else if (functionName.equalsIgnoreCase("API_EnterLicKey"))
			{
				String lickey = getParamWithDefault(origCommand, "lickey", "");
				result = formatBoolResult(functionName,
						wpinst.API_EnterLicKey(lickey));
			}
			else if (functionName.equalsIgnoreCase("API_CanShowLicKeyUserInput"))
			{
				result = formatBoolResult(functionName,
						wpinst.API_CanShowLicKeyUserInput());
			}
			else if (functionName.equalsIgnoreCase("API_SetDIDChange"))
			{
				String did1 = getParamWithDefault(origCommand, "did1", "");
				String did2 = getParamWithDefault(origCommand, "did2", "");
				String from_code = getParamWithDefault(origCommand,
						"fromcode", "");
				result = formatBoolResult(functionName,
						wpinst.API_SetDIDChange(did1, did2, from_code));
			}
			else if (functionName.equalsIgnoreCase("API_IsNewBrowserConnection"))
			{
				result = "";
				wpinst.API_IsNewBrowserConnection();
			}
			else if (functionName.equalsIgnoreCase("API_RequestStatus"))
			{
				result = "";
				wpinst.API_RequestStatus();
			}
			else if (functionName.equalsIgnoreCase("API_SetParameters"))
			{
				String param_parameters = getParamWithDefault(origCommand,
						"parameters", "");
				result = formatBoolResult(functionName,
						wpinst.API_SetParameters(param_parameters));
			}
			else if (functionName.equalsIgnoreCase("API_SetLineParameter"))
			{
				int line = getIntParam(origCommand, "line", -1);
				String param = getParamWithDefault(origCommand, "param", "");
				String value = getParamWithDefault(origCommand, "value", "");
				int permanent = getIntParam(origCommand, "permanent", 0);
				result = formatBoolResult(functionName,
						wpinst.API_SetLineParameter(line, param, value,
								permanent));
			}
			else if (functionName.equalsIgnoreCase("API_GetLineParameter"))
			{
				int line = getIntParam(origCommand, "line", -1);
				String param = getParamWithDefault(origCommand, "param", "");
				result = formatApiResult(functionName,
						wpinst.API_GetLineParameter(line, param));
			}
			else if (functionName.equalsIgnoreCase("API_SetParameter"))
			{
				String param = getParamWithDefault(origCommand, "param", "");
				String value = getParamWithDefault(origCommand, "value", "");
				result = formatBoolResult(functionName,
						wpinst.API_SetParameter(param, value));
			}
			else if (functionName.equalsIgnoreCase("API_GetParameter"))
			{
				String param = getParamWithDefault(origCommand, "param", "");
				result = formatApiResult(functionName,
						wpinst.API_GetParameter(param));
			}
			else if (functionName.equalsIgnoreCase("API_SetCredentialsMD5"))
			{
				String server = getParamWithDefault(origCommand, "server", "");
				String username = getParamWithDefault(origCommand, "username",
						"");
				String md5 = getParamWithDefault(origCommand, "md5", "");
				String realm = getParamWithDefault(origCommand, "realm", "");
				result = formatBoolResult(functionName,
						wpinst.API_SetCredentialsMD5(server, username, md5, realm));
			}
			else if (functionName.equalsIgnoreCase("API_SetCredentials"))
			{
				String server = getParamWithDefault(origCommand, "server", "");
				String username = getParamWithDefault(origCommand, "username",
						"");
				String password = getParamWithDefault(origCommand, "password",
						"");
				String authname = getParamWithDefault(origCommand, "authname",
						"");
				String displayname = getParamWithDefault(origCommand,
						"displayname", "");
				result = formatBoolResult(functionName,
						wpinst.API_SetCredentials(server, username,
								password, authname, displayname));
			}
			else if (functionName.equalsIgnoreCase("API_StartStack"))
			{
				result = formatBoolResult(functionName, wpinst.API_StartStack());
			}
			else if (functionName.equalsIgnoreCase("API_Start2"))
			{
				result = formatIntResult(functionName, wpinst.API_Start2());
			}
			else if (functionName.equalsIgnoreCase("API_Start"))
			{
				result = formatIntResult(functionName, wpinst.API_Start());
			}
			else if (functionName.equalsIgnoreCase("API_ReStart"))
			{
				result = formatBoolResult(functionName, wpinst.API_ReStart());
			}
			else if (functionName.equalsIgnoreCase("API_RegisterNoParam"))
			{
				result = formatIntResult(functionName,
						wpinst.API_RegisterNoParam());
			}
			else if (functionName.equalsIgnoreCase("API_RegisterEx"))
			{
				String param_accounts = getParamWithDefault(origCommand,
						"accounts", "");
				result = formatBoolResult(functionName,
						wpinst.API_RegisterEx(param_accounts));
			}
			else if (functionName.equalsIgnoreCase("API_Register"))
			{
				String server = getParamWithDefault(origCommand, "server", "");
				String username = getParamWithDefault(origCommand, "username",
						"");
				String password = getParamWithDefault(origCommand, "password",
						"");
				String authname = getParamWithDefault(origCommand, "authname",
						"");
				String displayname = getParamWithDefault(origCommand,
						"displayname", "");
				result = formatIntResult(functionName,
						wpinst.API_Register(server, username, password, authname,
								displayname));
			}
			else if (functionName.equalsIgnoreCase("API_Unregister"))
			{
				int waitfor = getIntParam(origCommand, "waitfor", 0);
				result = formatBoolResult(functionName,
						wpinst.API_Unregister(waitfor));
			}
			else if (functionName.equalsIgnoreCase("API_CheckVoicemail"))
			{
				int line = getIntParam(origCommand, "line", -1);
				result = formatBoolResult(functionName,
						wpinst.API_CheckVoicemail(line));
			}
			else if (functionName.equalsIgnoreCase("API_SetLineEx"))
			{
				// API_SetLineEx takes line as text, not as a number.
				String line = getParamWithDefault(origCommand, "line", "");
				result = formatBoolResult(functionName,
						wpinst.API_SetLineEx(line));
			}
			else if (functionName.equalsIgnoreCase("API_SetLine"))
			{
				int line = getIntParam(origCommand, "line", -1);
				result = formatBoolResult(functionName,
						wpinst.API_SetLine(line));
			}
			else if (functionName.equalsIgnoreCase("API_GetLine"))
			{
				result = formatIntResult(functionName, wpinst.API_GetLine());
			}
			else if (functionName.equalsIgnoreCase("API_GetLineStatus"))
			{
				int line = getIntParam(origCommand, "line", -1);
				result = formatIntResult(functionName,
						wpinst.API_GetLineStatus(line));
			}
			else if (functionName.equalsIgnoreCase("API_GetLineStatusText"))
			{
				int line = getIntParam(origCommand, "line", -1);
				result = formatApiResult(functionName,
						wpinst.API_GetLineStatusText(line));
			}
			else if (functionName.equalsIgnoreCase("API_LineToCallID"))
			{
				int line = getIntParam(origCommand, "line", -1);
				result = formatApiResult(functionName,
						wpinst.LineToCallID(line));
			}
			else if (functionName.equalsIgnoreCase("API_CallIDToLine"))
			{
				String callid = getParamWithDefault(origCommand,
						"callid", "");
				result = formatIntResult(functionName,
						wpinst.CallIDToLine(callid));
			}
			else if (functionName.equalsIgnoreCase("API_CallEx"))
			{
				int line = getIntParam(origCommand, "line", -1);
				String peer = getParamWithDefault(origCommand, "peer", "");
				int calltype = getIntParam(origCommand, "calltype", -1);
				result = formatBoolResult(functionName,
						wpinst.API_CallEx(line, peer, calltype));
			}
			else if (functionName.equalsIgnoreCase("API_Call"))
			{
				int line = getIntParam(origCommand, "line", -1);
				String peer = getParamWithDefault(origCommand, "peer", "");
				int calltype = getIntParam(origCommand, "calltype", -1);
				// Audio and video direction default to 2.
				int mdm = getIntParam(origCommand, "audiodirection", 2);
				int vdm = getIntParam(origCommand, "videodirection", 2);
				result = formatIntResult(functionName,
						wpinst.API_Call(line, peer, calltype, mdm, vdm));
			}
			else if (functionName.equalsIgnoreCase("API_Hangup"))
			{
				int line = getIntParam(origCommand, "line", -1);
				String reasontext = getParamWithDefault(origCommand,
						"reasontext", "");
				result = formatBoolResult(functionName,
						wpinst.API_Hangup(line, reasontext));
			}
			else if (functionName.equalsIgnoreCase("API_Accept"))
			{
				int line = getIntParam(origCommand, "line", -1);
				int calltype = getIntParam(origCommand, "calltype", -1);
				int strict = getIntParam(origCommand, "strict", 0);
				int mdAccept = getIntParam(origCommand, "audiodirection", -2);
				int mdRequest = getIntParam(origCommand, "videodirection", -2);
				result = formatIntResult(functionName,
						wpinst.API_Accept(line, calltype, strict, mdAccept, mdRequest));
			}
			else if (functionName.equalsIgnoreCase("API_RejectEx"))
			{
				int line = getIntParam(origCommand, "line", -1);
				String reasontext = getParamWithDefault(origCommand,
						"reasontext", "");
				result = formatBoolResult(functionName,
						wpinst.API_RejectEx(line, reasontext));
			}
			else if (functionName.equalsIgnoreCase("API_SoftphoneVideoCall"))
			{
				String peer = getParamWithDefault(origCommand, "peer", "");
				result = formatBoolResult(functionName,
						wpinst.API_SoftphoneVideoCall(peer));
			}
			else if (functionName.equalsIgnoreCase("API_SoftphoneScreenshare"))
			{
				String peer = getParamWithDefault(origCommand, "peer", "");
				result = formatBoolResult(functionName,
						wpinst.API_SoftphoneScreenshare(peer));
			}
			else if (functionName.equalsIgnoreCase("API_Reject"))
			{
				int line = getIntParam(origCommand, "line", -1);
				result = formatBoolResult(functionName,
						wpinst.API_Reject(line));
			}
			else if (functionName.equalsIgnoreCase("API_Ignore"))
			{
				int line = getIntParam(origCommand, "line", -1);
				result = formatBoolResult(functionName,
						wpinst.API_Ignore(line));
			}
			else if (functionName.equalsIgnoreCase("API_Forward"))
			{
				int line = getIntParam(origCommand, "line", -1);
				String peer = getParamWithDefault(origCommand, "peer", "");
				result = formatBoolResult(functionName,
						wpinst.API_Forward(line, peer));
			}
			else if (functionName.equalsIgnoreCase("API_TransferDialog"))
			{
				result = formatBoolResult(functionName,
						wpinst.API_TransferDialog());
			}
			else if (functionName.equalsIgnoreCase("API_Transfer"))
			{
				int line = getIntParam(origCommand, "line", -1);
				String peer = getParamWithDefault(origCommand, "peer", "");
				// The calltype parameter is passed as the transfer kind, defaulting to -2.
				int kind = getIntParam(origCommand, "calltype", -2);
				result = formatIntResult(functionName,
						wpinst.API_Transfer(line, peer, kind));
			}
			else if (functionName.equalsIgnoreCase("API_ScreenShareAccept"))
			{
				String peer = getParamWithDefault(origCommand, "peer", "");
				result = formatBoolResult(functionName,
						wpinst.API_ScreenShareAccept(peer));
			}
			else if (functionName.equalsIgnoreCase("API_ScreenShareReject"))
			{
				String peer = getParamWithDefault(origCommand, "peer", "");
				result = formatBoolResult(functionName,
						wpinst.API_ScreenShareReject(peer));
			}
			else if (functionName.equalsIgnoreCase("API_ScreenShare"))
			{
				String peer = getParamWithDefault(origCommand, "peer", "");
				result = formatBoolResult(functionName,
						wpinst.API_ScreenShare(peer));
			}
			else if (functionName.equalsIgnoreCase("API_VideoAccept"))
			{
				int accept = getIntParam(origCommand, "accept", 2);
				int direction = getIntParam(origCommand, "direction", 2);
				boolean remember = getBoolParam(origCommand, "remember", false);
				result = formatBoolResult(functionName,
						wpinst.API_VideoAccept(accept, direction, remember));
			}
			else if (functionName.equalsIgnoreCase("API_AddVideo"))
			{
				int line = getIntParam(origCommand, "line", -1);
				int calltype = getIntParam(origCommand, "calltype", 1);
				int direction = getIntParam(origCommand, "direction", 2);
				result = formatBoolResult(functionName,
						wpinst.API_AddVideo(line, calltype, direction));
			}
			else if (functionName.equalsIgnoreCase("API_StopVideo"))
			{
				int line = getIntParam(origCommand, "line", -1);
				int direction = getIntParam(origCommand, "direction", 2);
				result = formatBoolResult(functionName,
						wpinst.API_StopVideo(line, direction));
			}
			else if (functionName.equalsIgnoreCase("API_Stop"))
			{
				// With Engine.ignoreStopFromApi a stop only unregisters; otherwise
				// QuariviaCore.stopfromapi is raised to at least 1 before stopping. The answer is
				// empty.
				result = "";
				if (Engine.ignoreStopFromApi)
				{
					wpinst.API_Unregister(0);
				}
				else
				{
					if (QuariviaCore.stopfromapi < 1)
						QuariviaCore.stopfromapi = 1;
					wpinst.API_Stop(getIntParam(origCommand, "fast", -1));
				}
			}
			else if (functionName.equalsIgnoreCase("API_MuteEx"))
			{
				int line = getIntParam(origCommand, "line", -1);
				boolean b = getBoolParam(origCommand, "mute", true);
				// API_MuteEx defaults its direction mask to 4, API_Mute below to -1.
				int togglemask = getIntParam(origCommand, "direction", 4);
				boolean v = wpinst.API_MuteEx(line, b, togglemask);
				result = formatBoolResult(functionName, v);
			}
			else if (functionName.equalsIgnoreCase("API_Mute"))
			{
				int line = getIntParam(origCommand, "line", -1);
				boolean b = getBoolParam(origCommand, "mute", true);
				int togglemask = getIntParam(origCommand, "direction", -1);
				int v = wpinst.API_Mute(line, b, togglemask);
				result = formatIntResult(functionName, v);
			}
			else if (functionName.equalsIgnoreCase("API_IsMuted"))
			{
				int line = getIntParam(origCommand, "line", -1);
				result = formatIntResult(functionName,
						wpinst.API_IsMuted(line));
			}
			else if (functionName.equalsIgnoreCase("API_IsOnHold"))
			{
				int line = getIntParam(origCommand, "line", -1);
				result = formatIntResult(functionName,
						wpinst.API_IsOnHold(line));
			}
			else if (functionName.equalsIgnoreCase("API_HoldChange"))
			{
				int line = getIntParam(origCommand, "line", -1);
				result = formatBoolResult(functionName,
						wpinst.API_HoldChange(line));
			}
			else if (functionName.equalsIgnoreCase("API_Hold"))
			{
				int line = getIntParam(origCommand, "line", -1);
				// hold is read as text so it can be a boolean or a number, and a numeric hold is
				// the default direction. Example: hold=true with no media or direction gives iw
				// -3, dir -3 and kind -2, so the boolean API_Hold is used; hold=1 gives dir 1 and
				// kind 2 for the numeric form.
				String sw = getParamWithDefault(origCommand, "hold", "");
				boolean bl = core.parseBool(sw, true);
				int iw = Engine.parseInt(sw, -3);
				int kind = getIntParam(origCommand, "media", -2);
				int dir = getIntParam(origCommand, "direction", iw);
				if (kind < -1 && dir < -2)
				{
					// only the boolean hold parameter was given
					result = formatBoolResult(functionName,
							wpinst.API_Hold(line, bl));
				}
				else
				{
					if (dir < -2)
						dir = -1;
					if (kind < -1)
						kind = 2;
					result = formatIntResult(functionName,
							wpinst.API_Hold(line, dir, kind));
				}
			}
			else if (functionName.equalsIgnoreCase("API_ConfEx"))
			{
				int line = getIntParam(origCommand, "line", -1);
				String uri_user = getParamWithDefault(origCommand, "peer", "");
				boolean add = getBoolParam(origCommand, "add", true);
				int confline = getIntParam(origCommand, "confline", -1);
				result = formatBoolResult(functionName,
						wpinst.API_ConfEx(line, uri_user, add, confline));
			}
			else if (functionName.equalsIgnoreCase("API_Conf"))
			{
				String uri_user = getParamWithDefault(origCommand, "peer", "");
				result = formatBoolResult(functionName, wpinst.API_Conf(uri_user));
			}
			else if (functionName.equalsIgnoreCase("API_Chat"))
			{
				String uri_user = getParamWithDefault(origCommand, "peer", "");
				result = formatIntResult(functionName,
						wpinst.API_Chat(uri_user));
			}
			else if (functionName.equalsIgnoreCase("API_Dtmf"))
			{
				int line = getIntParam(origCommand, "line", -1);
				String dtmf = getParamWithDefault(origCommand, "dtmf", "");
				result = formatBoolResult(functionName,
						wpinst.API_Dtmf(line, dtmf));
			}
			else if (functionName.equalsIgnoreCase("API_Info"))
			{
				int line = getIntParam(origCommand, "line", -1);
				String msg = getParamWithDefault(origCommand, "msg", "");
				result = formatBoolResult(functionName, wpinst.API_Info(line, msg));
			}
			else if (functionName.equalsIgnoreCase("API_SendUSSD"))
			{
				int line = getIntParam(origCommand, "line", -1);
				String method = getParamWithDefault(origCommand, "method", "");
				String dst = getParamWithDefault(origCommand, "ussd", "");
				result = formatBoolResult(functionName,
						wpinst.API_SendUSSD(line, method, dst));
			}
			else if (functionName.equalsIgnoreCase("API_SendChat"))
			{
				int line = getIntParam(origCommand, "line", -1);
				String peer = getParamWithDefault(origCommand, "peer", "");
				String group = getParamWithDefault(origCommand, "group", "");
				String msg = getParamWithDefault(origCommand, "message", "");
				int msgid = getIntParam(origCommand, "msgid", 0);
				result = formatBoolResult(functionName, wpinst.API_SendChat(line, peer,
						group, msg, msgid));
			}
			else if (functionName.equalsIgnoreCase("API_SendSMS"))
			{
				int line = getIntParam(origCommand, "line", -1);
				String peer = getParamWithDefault(origCommand, "peer", "");
				String msg = getParamWithDefault(origCommand, "message", "");
				int msgid = getIntParam(origCommand, "msgid", 0);
				result = formatIntResult(functionName, wpinst.API_SendSMS(line, peer,
						msg, msgid));
			}
			else if (functionName.equalsIgnoreCase("API_SendChatIsComposing"))
			{
				int line = getIntParam(origCommand, "line", -1);
				String peer = getParamWithDefault(origCommand, "peer", "");
				result = formatBoolResult(functionName,
						wpinst.API_SendChatIsComposing(line, peer));
			}
			else if (functionName.equalsIgnoreCase("API_VoiceRecord"))
			{
				// startstop defaults to 3 and line to -2.
				int startstop = getIntParam(origCommand, "startstop", 3);
				int now = getIntParam(origCommand, "now", 0);
				String filename = getParamWithDefault(origCommand, "filename", "");
				int line = getIntParam(origCommand, "line", -2);
				result = formatBoolResult(functionName,
						wpinst.API_VoiceRecord(startstop, now, filename, line));
			}
			else if (functionName.equalsIgnoreCase("API_PlaySound"))
			{
				int start = getIntParam(origCommand, "start", 1);
				String filename = getParamWithDefault(origCommand, "file", "");
				int looping = getIntParam(origCommand, "looping", 0);
				boolean async = getBoolParam(origCommand, "async", true);
				boolean islocal = getBoolParam(origCommand, "islocal", true);
				boolean toremotepeer = getBoolParam(origCommand, "toremotepeer", false);
				int line = getIntParam(origCommand, "line", -1);
				String audiodevice = getParamWithDefault(origCommand, "audiodevice", "");
				boolean isring = getBoolParam(origCommand, "isring", false);
				result = formatBoolResult(functionName,
						wpinst.API_PlaySound(start, filename, looping, async, islocal, toremotepeer, line,
								audiodevice, isring));
			}
			else if (functionName.equalsIgnoreCase("API_AudioDevice"))
			{
				result = formatBoolResult(functionName,
						wpinst.API_AudioDevice());
			}
			else if (functionName.equalsIgnoreCase("API_GetAudioDeviceList"))
			{
				int slot = getIntParam(origCommand, "dev", -1);
				result = formatApiResult(functionName,
						wpinst.API_GetAudioDeviceList(slot));
			}
			else if (functionName.equalsIgnoreCase("API_GetAudioDevice"))
			{
				int slot = getIntParam(origCommand, "dev", -1);
				result = formatApiResult(functionName,
						wpinst.API_GetAudioDevice(slot));
			}
			else if (functionName.equalsIgnoreCase("API_SetAudioDevice"))
			{
				int slot = getIntParam(origCommand, "dev", -1);
				String devicename = getParamWithDefault(origCommand,
						"devicename", "");
				int immediate = getIntParam(origCommand, "immediate", 0);
				result = formatBoolResult(functionName,
						wpinst.API_SetAudioDevice(slot, devicename, immediate));
			}
			else if (functionName.equalsIgnoreCase("API_SetVolume"))
			{
				// Without parameters the volume 50 is set on device 1.
				int dev = getIntParam(origCommand, "dev", 1);
				int val = getIntParam(origCommand, "volume", 50);
				int line = getIntParam(origCommand, "line", -2);
				result = formatBoolResult(functionName,
						wpinst.API_SetVolume(dev, val, line));
			}
			else if (functionName.equalsIgnoreCase("API_GetVolume"))
			{
				int dev = getIntParam(origCommand, "dev", -1);
				int line = getIntParam(origCommand, "line", -2);
				int v = wpinst.API_GetVolume(dev, line);
				result = formatIntResult(functionName, v);
			}
			else if (functionName.equalsIgnoreCase("API_GetVersion"))
			{
				result = formatApiResult(functionName, wpinst.API_GetVersion());
			}
			else if (functionName.equalsIgnoreCase("API_GetDeviceID"))
			{
				result = formatApiResult(functionName, wpinst.API_GetDeviceID());
			}
			else if (functionName.equalsIgnoreCase("API_NoUnregister"))
			{
				result = formatBoolResult(functionName,
						wpinst.API_NoUnregister());
			}
			else if (functionName.equalsIgnoreCase("API_GetExeVersion"))
			{
				result = formatIntResult(functionName,
						wpinst.API_GetExeVersion());
			}
			else if (functionName.equalsIgnoreCase("API_GetBuildNumber"))
			{
				result = formatIntResult(functionName,
						wpinst.API_GetBuildNumber());
			}
			else if (functionName.equalsIgnoreCase("API_TestService"))
			{
				result = formatApiResult(functionName,
						wpinst.API_TestService());
			}
			else if (functionName.equalsIgnoreCase("API_GuiStarted"))
			{
				result = formatApiResult(functionName,
						wpinst.API_GuiStarted());
			}
			else if (functionName.equalsIgnoreCase("API_NumExists"))
			{
				result = formatBoolResult(functionName, wpinst.API_NumExists());
			}
			else if (functionName.equalsIgnoreCase("API_SetSSID"))
			{
				String ssidval = getParamWithDefault(origCommand, "ssidval",
						"");
				result = formatBoolResult(functionName,
						wpinst.API_SetSSID(ssidval));
			}
			else if (functionName.equalsIgnoreCase("API_SetPresenceStatus"))
			{
				String status = getParamWithDefault(origCommand, "status", "");
				result = formatBoolResult(functionName,
						wpinst.API_SetPresenceStatus(status));
			}
			else if (functionName.equalsIgnoreCase("API_GetPresenceStatus"))
			{
				result = formatApiResult(functionName,
						wpinst.API_GetPresenceStatus());
			}
			else if (functionName.equalsIgnoreCase("API_NewUser"))
			{
				String user = getParamWithDefault(origCommand, "user", "");
				result = formatBoolResult(functionName,
						wpinst.API_NewUser(user));
			}
			else if (functionName.equalsIgnoreCase("API_CheckPresence"))
			{
				String userlist = getParamWithDefault(origCommand, "userlist",
						"");
				result = formatBoolResult(functionName,
						wpinst.API_CheckPresence(userlist));
			}
			else if (functionName.equalsIgnoreCase("API_CheckBLF"))
			{
				String userlist = getParamWithDefault(origCommand, "userlist",
						"");
				result = formatBoolResult(functionName,
						wpinst.API_CheckBLF(userlist));
			}
			else if (functionName.equalsIgnoreCase("API_DisableBLF"))
			{
				String userlist = getParamWithDefault(origCommand, "userlist",
						"");
				result = formatBoolResult(functionName,
						wpinst.API_DisableBLF(userlist));
			}
			else if (functionName.equalsIgnoreCase("API_Unsubscribe"))
			{
				result = formatBoolResult(functionName,
						wpinst.API_Unsubscribe());
			}
			else if (functionName.equalsIgnoreCase("API_SetContactName"))
			{
				String param_name = getParamWithDefault(origCommand, "name", "");
				String param_param = getParamWithDefault(origCommand,
						"param", "");
				result = formatBoolResult(functionName,
						wpinst.API_SetContactName(param_name, param_param));
			}
			else if (functionName.equalsIgnoreCase("API_SetContactSIP"))
			{
				String param_name = getParamWithDefault(origCommand, "name", "");
				String param_param = getParamWithDefault(origCommand,
						"param", "");
				result = formatBoolResult(functionName,
						wpinst.API_SetContactSIP(param_name, param_param));
			}
			else if (functionName.equalsIgnoreCase("API_SetContactPhone"))
			{
				String param_name = getParamWithDefault(origCommand, "name", "");
				String param_param = getParamWithDefault(origCommand,
						"param", "");
				result = formatBoolResult(functionName,
						wpinst.API_SetContactPhone(param_name, param_param));
			}
			else if (functionName.equalsIgnoreCase("API_SetContactSpeedDial"))
			{
				String param_name = getParamWithDefault(origCommand, "name", "");
				String param_param = getParamWithDefault(origCommand,
						"param", "");
				result = formatBoolResult(functionName,
						wpinst.API_SetContactSpeedDial(param_name, param_param));
			}
			else if (functionName.equalsIgnoreCase("API_GetContactName"))
			{
				String param_name = getParamWithDefault(origCommand, "name", "");
				result = formatApiResult(functionName,
						wpinst.API_GetContactName(param_name));
			}
			else if (functionName.equalsIgnoreCase("API_GetContactSIP"))
			{
				String param_name = getParamWithDefault(origCommand, "name", "");
				result = formatApiResult(functionName,
						wpinst.API_GetContactSIP(param_name));
			}
			else if (functionName.equalsIgnoreCase("API_GetContactPhone"))
			{
				String param_name = getParamWithDefault(origCommand, "name", "");
				result = formatApiResult(functionName,
						wpinst.API_GetContactPhone(param_name));
			}
			else if (functionName.equalsIgnoreCase("API_GetContactSpeedDial"))
			{
				String param_name = getParamWithDefault(origCommand, "name", "");
				result = formatApiResult(functionName,
						wpinst.API_GetContactSpeedDial(param_name));
			}
			else if (functionName.equalsIgnoreCase("API_GetContactPresenceStr"))
			{
				String param_name = getParamWithDefault(origCommand, "name", "");
				result = formatApiResult(functionName,
						wpinst.API_GetContactPresenceStr(param_name));
			}
			else if (functionName.equalsIgnoreCase("API_GetContactPresence"))
			{
				String param_name = getParamWithDefault(origCommand, "name", "");
				result = formatApiResult(functionName,
						wpinst.API_GetContactPresence(param_name));
			}
			else if (functionName.equalsIgnoreCase("API_SetContacts"))
			{
				String contacts = getParamWithDefault(origCommand, "contacts",
						"");
				result = formatBoolResult(functionName,
						wpinst.API_SetContacts(contacts));
			}
			else if (functionName.equalsIgnoreCase("API_GetContacts"))
			{
				result = formatApiResult(functionName,
						wpinst.API_GetContacts());
			}
			else if (functionName.equalsIgnoreCase("API_DelContact"))
			{
				String param_name = getParamWithDefault(origCommand, "name", "");
				result = formatBoolResult(functionName,
						wpinst.API_DelContact(param_name));
			}
			else if (functionName.equalsIgnoreCase("API_AddContact"))
			{
				String param_params = getParamWithDefault(origCommand,
						"params", "");
				result = formatBoolResult(functionName,
						wpinst.API_AddContact(param_params));
			}
			else if (functionName.equalsIgnoreCase("API_SetContact"))
			{
				String param_name = getParamWithDefault(origCommand, "name", "");
				String param_params = getParamWithDefault(origCommand,
						"params", "");
				result = formatBoolResult(functionName,
						wpinst.API_SetContact(param_name, param_params));
			}
			else if (functionName.equalsIgnoreCase("API_GetContact"))
			{
				String param_name = getParamWithDefault(origCommand, "name", "");
				result = formatApiResult(functionName,
						wpinst.API_GetContact(param_name));
			}
			else if (functionName.equalsIgnoreCase("API_GetContact"))
			{
				String param_name = getParamWithDefault(origCommand, "name", "");
				result = formatApiResult(functionName,
						wpinst.API_GetContact(param_name));
			}
			else if (functionName.equalsIgnoreCase("API_ServerInit"))
			{
				String server = getParamWithDefault(origCommand, "address", "");
				result = formatIntResult(functionName, wpinst.API_ServerInit(server));
			}
			else if (functionName.equalsIgnoreCase("API_CapabilityRequest"))
			{
				String server = getParamWithDefault(origCommand, "server", "");
				String username = getParamWithDefault(origCommand, "username",
						"");
				result = formatBoolResult(functionName,
						wpinst.API_CapabilityRequest(server, username));
			}
			else if (functionName.equalsIgnoreCase("API_SetUUI"))
			{
				int line = getIntParam(origCommand, "line", -1);
				String uuiValue = getParamWithDefault(origCommand, "value", "");
				int fortarget = getIntParam(origCommand, "fortarget", 2);
				result = formatBoolResult(functionName,
						wpinst.API_SetUUI(line, uuiValue, fortarget));
			}
			else if (functionName.equalsIgnoreCase("API_SetSIPHeader"))
			{
				int line = getIntParam(origCommand, "line", -1);
				String h = getParamWithDefault(origCommand, "hdr", "");
				result = formatBoolResult(functionName,
						wpinst.API_SetSIPHeader(line, h));
			}
			else if (functionName.equalsIgnoreCase("API_SetSDPField"))
			{
				int line = getIntParam(origCommand, "line", -1);
				String field = getParamWithDefault(origCommand, "field", "");
				int type = getIntParam(origCommand, "type", 0);
				result = formatBoolResult(functionName,
						wpinst.API_SetSDPField(line, field, type));
			}
			else if (functionName.equalsIgnoreCase("API_GetSIPHeaderInternal"))
			{
				int line = getIntParam(origCommand, "line", -1);
				String h = getParamWithDefault(origCommand, "hdr", "");
				result = formatApiResult(functionName,
						wpinst.API_GetSIPHeaderInternal(line, h));
			}
			else if (functionName.equalsIgnoreCase("API_GetSIPHeader"))
			{
				int line = getIntParam(origCommand, "line", -1);
				String h = getParamWithDefault(origCommand, "hdr", "");
				result = formatApiResult(functionName,
						wpinst.API_GetSIPHeader(line, h));
			}
			else if (functionName.equalsIgnoreCase("API_GetSDPField"))
			{
				int line = getIntParam(origCommand, "line", -1);
				String field = getParamWithDefault(origCommand, "field", "");
				result = formatApiResult(functionName,
						wpinst.API_GetSDPField(line, field));
			}
			else if (functionName.equalsIgnoreCase("API_GetSIPMessage"))
			{
				int line = getIntParam(origCommand, "line", -1);
				int dir = getIntParam(origCommand, "dir", 0);
				int format = getIntParam(origCommand, "type", 0);
				result = formatApiResult(functionName,
						wpinst.API_GetSIPMessage(line, dir, format));
			}
			else if (functionName.equalsIgnoreCase("API_SendSIPMessage"))
			{
				int line = getIntParam(origCommand, "line", -1);
				String msg = getParamWithDefault(origCommand, "msg", "");
				String body = getParamWithDefault(origCommand, "body", "");
				String accountcall = getParamWithDefault(origCommand,
						"account", "");
				result = formatBoolResult(functionName,
						wpinst.API_SendSIPMessage(line, msg, body, accountcall));
			}
			else if (functionName.equalsIgnoreCase("API_SendSIP"))
			{
				String send = getParamWithDefault(origCommand, "msg", "");
				result = formatBoolResult(functionName, wpinst.API_SendSIP(send));
			}
			else if (functionName.equalsIgnoreCase("API_RTPHeaderExtension"))
			{
				int line = getIntParam(origCommand, "line", -1);
				int profile = getIntParam(origCommand, "profile", 0);
				String extension = getParamWithDefault(origCommand,
						"extension", "");
				result = formatBoolResult(functionName,
						wpinst.API_RTPHeaderExtension(line, profile, extension));
			}
			else if (functionName.equalsIgnoreCase("API_GetRegFailReason"))
			{
				boolean extended = getBoolParam(origCommand,
						"extended", false);
				result = formatApiResult(functionName,
						wpinst.API_GetRegFailReason(extended));
			}
			else if (functionName.equalsIgnoreCase("API_GetDiscReasonText"))
			{
				String line = getParamWithDefault(origCommand, "line", "");
				result = formatApiResult(functionName,
						wpinst.API_GetDiscReasonText(line));
			}
			else if (functionName.equalsIgnoreCase("API_HTTPGet"))
			{
				String url = getParamWithDefault(origCommand, "url", "");
				result = formatApiResult(functionName,
						wpinst.API_HTTPGet(url));
			}
			else if (functionName.equalsIgnoreCase("API_HTTPPost"))
			{
				String url = getParamWithDefault(origCommand, "url", "");
				String data = getParamWithDefault(origCommand, "data", "");
				result = formatBoolResult(functionName,
						wpinst.API_HTTPPost(url, data));
			}
			else if (functionName.equalsIgnoreCase("API_HTTPReqAsyncFavafone"))
			{
				String url = getParamWithDefault(origCommand, "url", "");
				String data = getParamWithDefault(origCommand, "data", "");
				result = formatBoolResult(functionName,
						wpinst.API_HTTPReqAsyncFavafone(url, data));
			}
			else if (functionName.equalsIgnoreCase("API_HTTPReqAsync"))
			{
				String url = getParamWithDefault(origCommand, "url", "");
				String data = getParamWithDefault(origCommand, "data", "");
				result = formatBoolResult(functionName,
						wpinst.API_HTTPReqAsync(url, data));
			}
			else if (functionName.equalsIgnoreCase("API_HTTPReq"))
			{
				String url = getParamWithDefault(origCommand, "url", "");
				String data = getParamWithDefault(origCommand, "data", "");
				result = formatApiResult(functionName, wpinst.API_HTTPReq(url, data));
			}
			else if (functionName.equalsIgnoreCase("API_GetLastRecSIPMessage"))
			{
				String line = getParamWithDefault(origCommand, "line", "");
				result = formatApiResult(functionName,
						wpinst.API_GetLastRecSIPMessage(line));
			}
			else if (functionName.equalsIgnoreCase("API_GetCallerID"))
			{
				int line = getIntParam(origCommand, "line", -1);
				result = formatApiResult(functionName,
						wpinst.API_GetCallerID(line));
			}
			else if (functionName.equalsIgnoreCase("API_GetIncomingDisplay"))
			{
				int line = getIntParam(origCommand, "line", -1);
				result = formatApiResult(functionName,
						wpinst.API_GetIncomingDisplay(line));
			}
			else if (functionName.equalsIgnoreCase("API_Exit"))
			{
				result = "";
				if (Engine.ignoreStopFromApi)
				{
					wpinst.API_Unregister(0);
				}
				else
				{
					if (QuariviaCore.stopfromapi < 1)
						QuariviaCore.stopfromapi = 1;
					// Same gating as API_Stop.
					wpinst.API_Exit();
				}
			}
			else if (functionName.equalsIgnoreCase("API_ExitEx"))
			{
				result = "";
				if (Engine.ignoreStopFromApi)
				{
					wpinst.API_Unregister(0);
				}
				else
				{
					if (QuariviaCore.stopfromapi < 1)
						QuariviaCore.stopfromapi = 1;
					wpinst.API_ExitEx();
				}
			}
			else if (functionName.equalsIgnoreCase("API_CheckConnection"))
			{
				result = "";
				wpinst.API_CheckConnection();
			}
			else if (functionName.equalsIgnoreCase("API_GetConfigHash"))
			{
				result = formatApiResult(functionName,
						wpinst.API_GetConfigHash());
			}
			else if (functionName.equalsIgnoreCase("API_DelSettings"))
			{
				result = "";
				int level = getIntParam(origCommand, "level", -1);
				wpinst.API_DelSettings(level);
			}
			else if (functionName.equalsIgnoreCase("API_ClearCredentials"))
			{
				result = formatBoolResult(functionName,
						wpinst.API_ClearCredentials());
			}
			else if (functionName.equalsIgnoreCase("API_IsOnline"))
			{
				result = formatBoolResult(functionName, wpinst.API_IsOnline());
			}
			else if (functionName.equalsIgnoreCase("API_IsEncrypted"))
			{
				result = formatIntResult(functionName,
						wpinst.API_IsEncrypted());
			}
			else if (functionName.equalsIgnoreCase("API_IsRegisteredEx"))
			{
				result = formatIntResult(functionName,
						wpinst.API_IsRegisteredEx());
			}
			else if (functionName.equalsIgnoreCase("API_IsRegistered"))
			{
				result = formatBoolResult(functionName,
						wpinst.API_IsRegistered());
			}
			else if (functionName.equalsIgnoreCase("API_NeedRatingRequest"))
			{
				result = formatBoolResult(functionName,
						wpinst.API_NeedRatingRequest());
			}
			else if (functionName.equalsIgnoreCase("API_IsInCall"))
			{
				result = formatBoolResult(functionName, wpinst.API_IsInCall());
			}
			else if (functionName.equalsIgnoreCase("API_IsSpeaking"))
			{
				result = formatBoolResult(functionName,
						wpinst.API_IsSpeaking());
			}
			else if (functionName.equalsIgnoreCase("API_VAD"))
			{
				int line = getIntParam(origCommand, "line", -1);
				result = formatApiResult(functionName, wpinst.API_VAD(line));
			}
			else if (functionName.equalsIgnoreCase("API_SetBChange"))
			{
				result = "";
				wpinst.API_SetBChange();
			}
			else if (functionName.equalsIgnoreCase("API_SetAChange"))
			{
				result = "";
				wpinst.API_SetAChange();
			}
			else if (functionName.equalsIgnoreCase("API_GetCurrentConnectedCallCount"))
			{
				result = formatIntResult(functionName,
						wpinst.API_GetCurrentConnectedCallCount());
			}
			else if (functionName.equalsIgnoreCase("API_GetLastCallDetails"))
			{
				result = formatApiResult(functionName,
						wpinst.API_GetLastCallDetails());
			}
			else if (functionName.equalsIgnoreCase("API_GetMySIPURI"))
			{
				boolean all = getBoolParam(origCommand, "all", false);
				result = formatApiResult(functionName, wpinst.API_GetMySIPURI(all));
			}
			else if (functionName.equalsIgnoreCase("API_ShowLog"))
			{
				result = formatBoolResult(functionName, wpinst.API_ShowLog());
			}
			else if (functionName.equalsIgnoreCase("API_SaveFileRemote"))
			{
				String filename = getParamWithDefault(origCommand, "filename",
						"");
				String content = getParamWithDefault(origCommand, "content", "");
				result = formatBoolResult(functionName,
						wpinst.API_SaveFileRemote(filename, content));
			}
			else if (functionName.equalsIgnoreCase("API_LoadFileRemote"))
			{
				String filename = getParamWithDefault(origCommand, "filename",
						"");
				result = formatBoolResult(functionName,
						wpinst.API_LoadFileRemote(filename));
			}
			else if (functionName.equalsIgnoreCase("API_LoadFileRemoteSync"))
			{
				String filename = getParamWithDefault(origCommand, "filename",
						"");
				result = formatApiResult(functionName,
						wpinst.API_LoadFileRemoteSync(filename));
			}
			else if (functionName.equalsIgnoreCase("API_SaveFile"))
			{
				String filename = getParamWithDefault(origCommand, "filename",
						"");
				String content = getParamWithDefault(origCommand, "content", "");
				result = formatBoolResult(functionName,
						wpinst.API_SaveFile(filename, content));
			}
			else if (functionName.equalsIgnoreCase("API_LoadFile"))
			{
				String filename = getParamWithDefault(origCommand, "filename",
						"");
				result = formatApiResult(functionName,
						wpinst.API_LoadFile(filename));
			}
			else if (functionName.equalsIgnoreCase("API_PushContactlist"))
			{
				String userlist = getParamWithDefault(origCommand, "userlist",
						"");
				result = formatBoolResult(functionName,
						wpinst.API_PushContactlist(userlist));
			}
			else if (functionName.equalsIgnoreCase("API_AddLog"))
			{
				int level = getIntParam(origCommand, "level", 1);
				String text = getParamWithDefault(origCommand, "text", "");
				result = formatBoolResult(functionName,
						wpinst.API_AddLog(level, text));
			}
			else if (functionName.equalsIgnoreCase("API_GetBindir"))
			{
				result = formatApiResult(functionName,
						wpinst.API_GetBindir());
			}
			else if (functionName.equalsIgnoreCase("API_GetWorkdir"))
			{
				result = formatApiResult(functionName,
						wpinst.API_GetWorkdir());
			}
			else if (functionName.equalsIgnoreCase("API_GetAltWorkdir"))
			{
				result = formatApiResult(functionName,
						wpinst.API_GetAltWorkdir());
			}
			else if (functionName.equalsIgnoreCase("API_GetLogPath"))
			{
				result = formatApiResult(functionName,
						wpinst.API_GetLogPath());
			}
			else if (functionName.equalsIgnoreCase("API_GetLastRecInvite"))
			{
				result = formatApiResult(functionName,
						wpinst.API_GetLastRecInvite());
			}
			else if (functionName.equalsIgnoreCase("API_GetLastSentInvite"))
			{
				result = formatApiResult(functionName,
						wpinst.API_GetLastSentInvite());
			}
			else if (functionName.equalsIgnoreCase("API_IsIncomingVideo"))
			{
				result = formatBoolResult(functionName,
						wpinst.API_IsIncomingVideo());
			}
			else if (functionName.equalsIgnoreCase("API_GetIncomingVideoEndpoint"))
			{
				result = formatBoolResult(functionName,
						wpinst.API_GetIncomingVideoEndpoint(getIntParam(origCommand, "line", -1)));
			}
			else if (functionName.equalsIgnoreCase("API_GetVideoEndpoint"))
			{
				result = formatBoolResult(functionName,
						wpinst.API_GetVideoEndpoint(getIntParam(origCommand, "line", -1)));
			}
			else if (functionName.equalsIgnoreCase("API_GetVideoDeviceList"))
			{
				// Device list is requested asynchronously by default.
				result = formatApiResult(functionName, wpinst
						.API_GetVideoDeviceList(getIntParam(origCommand, "async", 1),
								getBoolParam(origCommand, "strict", false)));
			}
			else if (functionName.equalsIgnoreCase("API_GetVideoDevice"))
			{
				result = formatApiResult(functionName, wpinst
						.API_GetVideoDevice());
			}
			else if (functionName.equalsIgnoreCase("API_SetVideoDevice"))
			{
				String devicename = getParamWithDefault(origCommand, "devicename", "");
				result = formatBoolResult(functionName,
						wpinst.API_SetVideoDevice(devicename));
			}
			else if (functionName.equalsIgnoreCase("API_SetBlacklist"))
			{
				String str = getParamWithDefault(origCommand, "str", "");
				result = formatBoolResult(functionName, wpinst.API_SetBlacklist(str));
			}
			else if (functionName.equalsIgnoreCase("API_GetBlacklist"))
			{
				result = formatApiResult(functionName,
						wpinst.API_GetBlacklist());
			}
			else if (functionName.equalsIgnoreCase("API_AddToBlacklist"))
			{
				String str = getParamWithDefault(origCommand, "str", "");
				result = formatBoolResult(functionName,
						wpinst.API_AddToBlacklist(str));
			}
			else if (functionName.equalsIgnoreCase("API_RecFiles_UploadEx"))
			{
				String filelist = getParamWithDefault(origCommand, "filelist", "");
				String ftp = getParamWithDefault(origCommand, "ftp", "");
				result = formatBoolResult(functionName,
						wpinst.API_RecFiles_UploadEx(filelist, ftp));
			}
			else if (functionName.equalsIgnoreCase("API_RecFiles_Upload"))
			{
				result = formatBoolResult(functionName,
						wpinst.API_RecFiles_Upload());
			}
			else if (functionName.equalsIgnoreCase("API_RecFiles_Clear"))
			{
				result = formatBoolResult(functionName,
						wpinst.API_RecFiles_Clear());
			}
			else if (functionName.equalsIgnoreCase("API_RecFiles_Del"))
			{
				result = formatBoolResult(functionName, wpinst.API_RecFiles_Del());
			}
			else if (functionName.equalsIgnoreCase("API_GetAccountRegState"))
			{
				String domain = getParamWithDefault(origCommand, "domain", "");
				String proxy = getParamWithDefault(origCommand, "proxy", "");
				String username = getParamWithDefault(origCommand, "username", "");
				String sipusername = getParamWithDefault(origCommand, "sipusername", "");
				boolean pushnotify = getBoolParam(origCommand, "pushnotify", false);
				boolean strictstate = getBoolParam(origCommand, "strict", false);
				result = formatIntResult(functionName, wpinst.API_GetAccountRegState(domain, proxy,
						username, sipusername, pushnotify, strictstate));
			}
			else if (functionName.equalsIgnoreCase("API_GetAccountRegStateString"))
			{
				String domain = getParamWithDefault(origCommand, "domain", "");
				String proxy = getParamWithDefault(origCommand, "proxy", "");
				String username = getParamWithDefault(origCommand, "username", "");
				String sipusername = getParamWithDefault(origCommand, "sipusername", "");
				boolean pushnotify = getBoolParam(origCommand, "pushnotify", false);
				boolean strictstate = getBoolParam(origCommand, "strict", false);
				result = formatApiResult(functionName, wpinst.API_GetAccountRegStateString(domain, proxy,
						username, sipusername, pushnotify, strictstate));
			}
			else if (functionName.equalsIgnoreCase("API_GetGlobalStatus"))
			{
				result = formatApiResult(functionName, wpinst.API_GetGlobalStatus());
			}
			else if (functionName.equalsIgnoreCase("API_ShouldReset"))
			{
				result = formatIntResult(functionName, wpinst.API_ShouldReset());
			}
			else if (functionName.equalsIgnoreCase("API_MightStop"))
			{
				result = formatBoolResult(functionName, wpinst.API_MightStop());
			}
			else if (functionName.equalsIgnoreCase("API_JSSendTest"))
			{
				int count = getIntParam(origCommand, "count", 1000);
				result = formatBoolResult(functionName, wpinst.API_JSSendTest(count));
			}
			else if (functionName.equalsIgnoreCase("API_ShouldResetBeforeCall"))
			{
				result = formatBoolResult(functionName, wpinst.API_ShouldResetBeforeCall());
			}
			else if (functionName.equalsIgnoreCase("API_NATKeepAlive"))
			{
				String server = getParamWithDefault(origCommand, "server", "");
				result = formatBoolResult(functionName, wpinst.API_NATKeepAlive(server));
			}
			else if (functionName.equalsIgnoreCase("API_Record"))
			{
				int record = getIntParam(origCommand, "record", 1);
				result = formatBoolResult(functionName, wpinst.API_Record(record));
			}
			else if (functionName.equalsIgnoreCase("API_ED137PTT"))
			{
				int line = getIntParam(origCommand, "line", -1);
				int mode = getIntParam(origCommand, "ptt", 1);
				int pttid = getIntParam(origCommand, "pttid", -1);
				result = formatBoolResult(functionName, wpinst.API_ED137PTT(line, mode, pttid));
			}
			else if (functionName.equalsIgnoreCase("API_GetProfileStatusText"))
			{
				String username = getParamWithDefault(origCommand, "username", "");
				result = formatApiResult(functionName, wpinst.API_GetProfileStatusText(username));
			}
			else if (functionName.equalsIgnoreCase("extcmd_version"))
			{
				// Plain-text forms of extcmd_version and extcmd_test are answered by parseRequest
				// itself; these branches serve framed requests.
				result = formatApiResult(functionName, "OK: version: "
						+ Engine.intToStr(Engine.version) + " eov");
			}
			else if (functionName.equalsIgnoreCase("extcmd_exit"))
			{
				// extcmd_exit only unregisters.
				result = formatBoolResult(functionName, wpinst.API_Unregister(0));
			}
			else if (functionName.equalsIgnoreCase("extcmd_test"))
			{
				result = formatApiResult(functionName, "OK: extcmd_test version: "
						+ Engine.intToStr(Engine.version) + " eov");
			}
			else if (functionName.equalsIgnoreCase("extcmd_reset"))
			{
				result = formatBoolResult(functionName, wpinst.API_ReStart());
			}
			else if (functionName.equalsIgnoreCase("extcmd_popup"))
			{
				// Succeeds only with an incoming call, which is stored in asyncrec_call while
				// core.popupRequest is set to 1.
				boolean jvpopup = false;
				if (core.callManager != null)
				{
					CallInfo callin = core.callManager.getIncomingCall();
					if (callin != null)
					{
						core.popupRequest = 1;
						wpinst.asyncrec_call = callin;
						result = formatApiResult(functionName, "OK: extcmd_popup from jv");
						jvpopup = true;
					}
				}

				if (jvpopup == false)
				{
					result = formatApiResult(functionName, "ERROR: extcmd_popup from jv no incoming call");
				}
			}
			else if (functionName.equalsIgnoreCase("extcmd_poll"))
			{
				result = formatApiResult(functionName, wpinst.API_Poll());
			}
			else if (functionName.equalsIgnoreCase("extcmd_savedata")
					&& origCommand.contains("extcmd_savedata="))
			{
				// The file name runs from after extcmd_savedata= up to the first CR, LF, HTTP, &
				// or space; an empty name becomes nofilename and .wpd is appended if missing.
				// Example: extcmd_savedata=notes&x=1 gives notes.wpd.
				String fromfile = core.textAfterToken(origCommand,
						"extcmd_savedata=");
				String filename = core.textBefore(fromfile, "\r", true).trim();
				filename = core.textBefore(filename, "\n", true).trim();
				filename = core.textBefore(filename, " HTTP", true).trim();
				filename = core.textBefore(filename, "&", true).trim();
				filename = core.textBefore(filename, " ", true).trim();
				if (filename.length() < 1)
					filename = "nofilename";
				if (filename.contains(".wpd") == false)
					filename = filename + ".wpd";
				// saveasreturn keeps the name without the directory for the reply.
				String saveasreturn = filename;

				// files without path go to the data directory
				if (core.dataDir.length() > 0 && !filename.contains(core.dataDir)
						&& (core.pathPrefix.length() < 1
								|| filename.charAt(0) != core.pathPrefix.charAt(0)))
					filename = core.dataDir + filename;
				// Names already containing dataDir, or starting with the first character of
				// core.pathPrefix, are not prefixed; the result is rejected unless its canonical
				// path lies inside the canonical data directory.
				if (!new File(filename).getCanonicalPath().startsWith(new File(core.dataDir).getCanonicalPath() + File.separator))
					return "ERROR: not in the data directory: " + saveasreturn;
				String content = origCommand;

				// Content is the text between BOFFILE and EOFFILE, the whole command when neither
				// marker is present, and an error when only EOFFILE is.
				if (content.contains("BOFFILE") && content.contains("EOFFILE"))
				{
					content = core.textBetween(origCommand, "BOFFILE", "EOFFILE", false);
				}
				else if (content.contains("EOFFILE"))
				{
					return "ERROR: no bof file";
				}

				// The reply is plain OK text, not passed through the format methods.
				core.saveFile(content, filename);
				result = "OK: file save as " + saveasreturn;
			}
			else if (functionName.equalsIgnoreCase("extcmd_loaddata")
					&& origCommand.contains("extcmd_loaddata="))
			{
				// Same name rules and directory check as extcmd_savedata.
				String fromfile = core.textAfterToken(origCommand,
						"extcmd_loaddata=");
				String filename = core.textBefore(fromfile, "\r", true).trim();
				filename = core.textBefore(filename, "\n", true).trim();
				filename = core.textBefore(filename, " HTTP", true).trim();
				filename = core.textBefore(filename, "&", true).trim();
				filename = core.textBefore(filename, " ", true).trim();
				if (filename.length() < 1)
					filename = "nofilename";
				if (filename.contains(".wpd") == false)
					filename = filename + ".wpd";
				String saveasreturn = filename;

				// files without path are read from the data directory
				if (core.dataDir.length() > 0 && !filename.contains(core.dataDir)
						&& (core.pathPrefix.length() < 1
								|| filename.charAt(0) != core.pathPrefix.charAt(0)))
					filename = core.dataDir + filename;
				if (!new File(filename).getCanonicalPath().startsWith(new File(core.dataDir).getCanonicalPath() + File.separator))
					return "ERROR: not in the data directory: " + saveasreturn;

				if (!core.fileExists(filename))
					return "ERROR: file not found: " + saveasreturn;

				// File content is returned as it is, without framing; an empty or missing file
				// gives ERROR text.
				String content = core.loadFile(filename);
				if (content.length() >= 1)
					return content;
				return "ERROR: empty file: " + saveasreturn;
			}
			else
			{
				// Unknown names set errorFlag, so an HTTP request gets 404.
				errorFlag = true;
				if (core.logLevel >= 5)
					log(5, "WARNING,wpapi invalid command: " + functionName);
				result = "ERROR: no such function " + functionName;
			}
		}
		catch (Throwable t)
		{
			errorFlag = true;
			result = "ERROR: exception occured";
			core.logException(4, "(wpapi) ProcessCommand ("
					+ Engine.intToStr(step) + ")", t);
		}

		return result;
	}

	/**
	 * Resets the engine's stopped and registration states for a new browser session, at most once
	 * per 7000 of Engine.now(), and replays cached notifications if a call was active within 11000
	 * or one is active or ringing.
	 */
	void onNewBrowserSession()
	{
		try
		{
			if (core == null)
				return;

			// handle only once within a few seconds
			if (core.lastBrowserSession != 0L
					&& Engine.now() - core.lastBrowserSession < 7000L)
				return;

			if (core.logLevel >= 5)
				log(5, "EVENT, new browser session detectedX");

			core.browserSessionTime = Engine.now();
			core.lastBrowserSession = Engine.now();

			boolean needreset = true;

			if (needreset)
			{
				core.stopped = false;
				core.reconnectAttempts = 0;
				if (core.registerState == 2)
					core.registerState = 1;
				if (core.quarivia != null)
				{
					if (core.quarivia.auto_register == 2)
						core.quarivia.auto_register = 1;
					core.quarivia.oldstatustext = "";
					core.quarivia.asyncrec_statuschanged = true;
				}
			}

			if (Engine.now() - core.lastCallActivity < 11000L
					|| core.hasActiveCall() || core.hasIncomingCall())
				resendCached(null, 0, 4);

			if (core.logLevel >= 5 && core.quarivia != null && needreset)
			{
				core.quarivia.LogEnvironment();
			}
		}
		catch (Throwable e)
		{
			core.logException(4, "wpapi OnNewBrowserSession", e);
		}
	}
}
