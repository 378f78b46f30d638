package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import javax.net.ssl.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The command server's transports and notifications, driven from outside as its clients do. */
class ApiServerTest
{
	QuariviaCore phone;

	static int freePort() throws IOException
	{
		try (ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		}
	}

	void start(Path workDir, String... settings) throws Exception
	{
		phone = new QuariviaCore();
		phone.common = new Engine();
		phone.common.workDir = (workDir != null ? workDir : Files.createTempDirectory("api")).toString();
		phone.common.attach(phone);
		phone.API_SetParameter("apiListenPort", freePort());
		for (String kv : settings)
			phone.API_SetParameter(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
		phone.API_Start();
	}

	@AfterEach
	void stop()
	{
		phone.API_Exit();
	}

	/** Sends one line and returns the first answer line that is not a pushed notification. */
	static String talk(Socket s, String line) throws IOException
	{
		s.setSoTimeout(5000);
		s.getOutputStream().write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
		String l;
		while ((l = in.readLine()).startsWith("WPNOTIFICATION"))
			;
		return l;
	}

	String cmd(String line) throws IOException
	{
		try (Socket s = new Socket("127.0.0.1", phone.common.apiListenPort))
		{
			return talk(s, line);
		}
	}

	@Test
	void tcpPlainAndFramedCommandsFromSeveralClientsAndEncrypted() throws Exception
	{
		start(null);
		try (Socket a = new Socket("127.0.0.1", phone.common.apiListenPort); Socket b = new Socket("127.0.0.1", phone.common.apiListenPort))
		{
			assertEquals("ok", talk(a, phone.common.encrypt("API_TestEcho,echo=ok")));
			assertEquals("APIREQUEST:API_TestEchoRPARAM1:hiRPARAM2:APIRESULT:hi",
					talk(b, "BOFCOMMANDBOFLINEAPI_TestEchoEOFLINEBOFLINEecho=hiEOFLINEEOFCOMMAND"));
			assertEquals("yo", cmd("API_TestEcho,echo=yo"));
			assertEquals("ok", cmd(cmd("API_TestEncoded")));
			assertEquals("APIREQUEST:API_TestEchoRPARAM1:okRPARAM2:APIRESULT:ok",
					cmd("BOFCOMMAND" + phone.common.encrypt("BOFLINEAPI_TestEchoEOFLINEBOFLINEecho=okEOFLINE") + "EOFCOMMAND"));
		}
	}

	@Test
	void httpGetPostAndCrossdomain() throws Exception
	{
		start(null);
		assertEquals("a+b c", http("GET /?&function=API_TestEcho&echo=a+b%20c HTTP/1.1\r\nHost: x\r\n\r\n"));
		assertEquals(phone.API_GetVersion(), http("POST / HTTP/1.1\r\nHost: x\r\nContent-Length: 23\r\n\r\nfunction=API_GetVersion"));
		assertTrue(http("GET /crossdomain.xml HTTP/1.0\r\n\r\n").contains("<allow-access-from domain=\"*\""));
		assertEquals("\u00e9", http("GET /?&function=API_TestEcho&echo=%C3%A9 HTTP/1.1\r\nHost: x\r\n\r\n"));
		// A JSON answer: the request has a JSON content type and JSON text.
		assertTrue(http("POST / HTTP/1.1\r\nContent-Type: application/json\r\nContent-Length: 39\r\n\r\nfunction=API_TestEcho&echo=ok&x={\"a\":1}")
				.contains("\"text\": \"ok\",\r\n"));
	}

	/** Sends one HTTP request in one write and returns the answer's body. */
	String http(String request) throws IOException
	{
		try (Socket s = new Socket("127.0.0.1", phone.common.apiListenPort))
		{
			s.setSoTimeout(5000);
			s.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
			DataInputStream in = new DataInputStream(s.getInputStream());
			String head = "";
			while (!head.endsWith("\r\n\r\n"))
				head += (char) in.read();
			assertTrue(head.matches("(?s)HTTP/1.[01] 200 OK.*"), head);
			byte[] body = new byte[Integer.parseInt(head.replaceAll("(?s).*Content-Length: (\\d+).*", "$1"))];
			in.readFully(body);
			return new String(body, StandardCharsets.UTF_8);
		}
	}

	static Socket webSocket(int port) throws IOException
	{
		Socket s = new Socket("127.0.0.1", port);
		s.setSoTimeout(5000);
		s.getOutputStream().write(("GET /ws HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
				+ "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		String head = "";
		while (!head.endsWith("\r\n\r\n"))
			head += (char) s.getInputStream().read();
		assertTrue(head.startsWith("HTTP/1.1 101") && head.contains("Sec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo="), head);
		return s;
	}

	/** Sends one masked frame (opcode 1 text, 8 close). */
	static void wsSend(Socket s, int opcode, String text) throws IOException
	{
		byte[] p = text.getBytes(StandardCharsets.UTF_8);
		byte[] f = new byte[p.length + 6];
		f[0] = (byte) (0x80 | opcode);
		f[1] = (byte) (0x80 | p.length);
		f[2] = 7;
		for (int i = 0; i < p.length; i++)
			f[6 + i] = (byte) (p[i] ^ f[2 + (i & 3)]);
		s.getOutputStream().write(f);
	}

	/** The text of the next frame that contains what, or null at a close frame. */
	static String wsRead(Socket s, String what) throws IOException
	{
		DataInputStream in = new DataInputStream(s.getInputStream());
		for (;;)
		{
			int b0 = in.read();
			if ((b0 & 0x0f) == 8)
				return null;
			int n = in.read() & 0x7f;
			byte[] p = new byte[n == 126 ? in.readUnsignedShort() : n];
			in.readFully(p);
			String t = new String(p, StandardCharsets.UTF_8);
			if (t.contains(what))
				return t;
		}
	}

	@Test
	void webSocketHandshakeFramesAndClose() throws Exception
	{
		start(null);
		try (Socket w = webSocket(phone.common.apiListenPort))
		{
			wsSend(w, 1, "API_TestEcho,echo=ws");
			assertEquals("ws", wsRead(w, "ws"));
			wsSend(w, 8, "");
			assertNull(wsRead(w, "\u0000"));
		}
	}

	@Test
	void udpAnswersTheSender() throws Exception
	{
		start(null, "apiUdpListenPort=" + freePort());
		try (DatagramSocket d = new DatagramSocket(0, InetAddress.getByName("127.0.0.1")))
		{
			d.setSoTimeout(5000);
			byte[] b = "API_TestEcho,echo=udp\r\n".getBytes(StandardCharsets.UTF_8);
			d.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), phone.common.apiUdpListenPort));
			String got;
			do
			{
				DatagramPacket p = new DatagramPacket(new byte[2000], 2000);
				d.receive(p);
				got = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
			}
			while (got.startsWith("WPNOTIFICATION"));
			assertEquals("udp\r\n", got);
		}
	}

	/** Makes a JKS key store for 127.0.0.1 with keytool, and a TLS context that holds and trusts its key. */
	static SSLContext keyStore(Path store) throws Exception
	{
		Process k = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
				"-keystore", store.toString(), "-storetype", "JKS", "-storepass", "KEYSTORE_PASSWORD", "-keypass", "KEYSTORE_PASSWORD",
				"-alias", "api", "-keyalg", "EC", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2").redirectErrorStream(true).start();
		k.getInputStream().readAllBytes();
		assertEquals(0, k.waitFor());
		KeyStore ks = KeyStore.getInstance("JKS");
		try (InputStream in = Files.newInputStream(store))
		{
			ks.load(in, "KEYSTORE_PASSWORD".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "KEYSTORE_PASSWORD".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		SSLContext sc = SSLContext.getInstance("TLS");
		sc.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return sc;
	}

	@Test
	void tlsWithTheKeyStoreInTheDataDir() throws Exception
	{
		Path dir = Files.createTempDirectory("api");
		SSLContext sc = keyStore(Files.createDirectories(dir.resolve("data")).resolve("wpcert.dat"));
		int port = freePort();
		start(dir, "apiTlsListenPort=" + port);
		try (Socket s = sc.getSocketFactory().createSocket("127.0.0.1", port))
		{
			assertEquals("tls", talk(s, "API_TestEcho,echo=tls"));
		}
	}

	@Test
	void clientModeConnectsToApiConnectAddress() throws Exception
	{
		try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
		{
			ss.setSoTimeout(5000);
			start(null, "apiListenPort=0", "apiConnectAddress=127.0.0.1", "apiConnectPort=" + ss.getLocalPort());
			try (Socket s = ss.accept())
			{
				assertEquals("out", talk(s, "API_TestEcho,echo=out"));
			}
		}
	}

	@Test
	void notificationsArePolledPushedAndResentToANewBrowserSession() throws Exception
	{
		start(null);
		phone.common.sendNotification("TEST,early");
		try (Socket w = webSocket(phone.common.apiListenPort))
		{
			wsSend(w, 1, "API_IsNewBrowserConnection");
			assertNotNull(wsRead(w, "WPNOTIFICATION,TEST,early,NEOL"));
			assertNotNull(wsRead(w, "WPNOTIFICATION,STATUS,-1,Not registered,NEOL"));
			phone.API_Poll();
			phone.common.sendNotification("TEST,live");
			assertNotNull(wsRead(w, "WPNOTIFICATION,TEST,live,NEOL"));
			assertEquals("TEST,live", cmd("API_Poll"));
			new Thread(() -> {
				Engine.sleep(300);
				phone.common.sendNotification("TEST,sync");
			}).start();
			long t0 = Engine.now();
			assertEquals("TEST,sync", cmd("API_PollSync"));
			assertTrue(Engine.now() - t0 >= 250);
		}
	}
}
