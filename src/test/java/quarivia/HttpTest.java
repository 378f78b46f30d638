package quarivia;

import static org.junit.jupiter.api.Assertions.*;
import static quarivia.SipTest.cmd;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import org.junit.jupiter.api.Test;

/** HTTP requests to a local server, sync and async, and the TLS key store download. */
class HttpTest
{
	/** A local web server that keeps a POST body under its path and answers a GET of the path with it. */
	static HttpServer storeServer() throws Exception
	{
		// Keyed by the raw path, so a GET returns exactly what was POSTed to that path.
		Map<String, byte[]> store = new ConcurrentHashMap<>();
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/", ex -> {
			byte[] b = ex.getRequestBody().readAllBytes();
			if (ex.getRequestMethod().equals("POST"))
				store.put(ex.getRequestURI().getRawPath(), b);
			else
				b = store.get(ex.getRequestURI().getRawPath());
			// Length -1 sends no body, for a missing entry and an empty one alike.
			ex.sendResponseHeaders(b == null ? 404 : 200, b == null || b.length < 1 ? -1 : b.length);
			if (b != null)
				ex.getResponseBody().write(b);
			ex.close();
		});
		s.start();
		return s;
	}

	/** All events API_Poll gives until one contains the text (up to 5 s). */
	static String pollFor(QuariviaCore phone, String text) throws Exception
	{
		String all = "";
		// The sleep follows each poll: 100 rounds of 50 ms give the 5 s.
		for (int i = 0; i < 100 && !all.contains(text); i++, Thread.sleep(50))
			all += phone.API_Poll();
		return all;
	}

	@Test
	void requestsReachALocalServerAndAnswer() throws Exception
	{
		HttpServer web = storeServer();
		String base = "http://127.0.0.1:" + web.getAddress().getPort();
		// The key store is served over HTTPS only, with a key that the download trusts.
		SSLContext sc = ApiServerTest.keyStore(Files.createTempDirectory("certs").resolve("server.jks"));
		HttpsServer certs = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		certs.setHttpsConfigurator(new HttpsConfigurator(sc));
		certs.createContext("/certs/wpcert.dat", ex -> {
			// 8 is the length of "keystore".
			ex.sendResponseHeaders(200, 8);
			ex.getResponseBody().write("keystore".getBytes());
			ex.close();
		});
		certs.start();
		SSLSocketFactory savedFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
		// The default factory is process-wide: set so the download trusts the test key, and
		// restored in the finally block.
		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		QuariviaCore phone = CoreTest.startPhone("certserver=127.0.0.1:" + certs.getAddress().getPort() + "/certs/");
		try
		{
			assertTrue(cmd(phone, "API_HTTPPost,url=" + base + "/a,data=first").startsWith("OK"));
			assertEquals("first", cmd(phone, "API_HTTPGet,url=" + base + "/a"));
			// A 404 from the server comes back as this error text.
			assertEquals("ERROR: HTTP 404", cmd(phone, "API_HTTPReq,url=" + base + "/none,data="));
			assertTrue(cmd(phone, "API_HTTPReqAsync,url=" + base + "/a,data=").startsWith("OK"));
			assertTrue(pollFor(phone, "ANSWER,RESULT:first, REQUEST:" + base + "/a,EOFANSWER").contains("EOFANSWER"));
			// The TLS key store comes from certServer into the data directory.
			new AsyncTask(phone.common, AsyncTask.TASK_TLS_CERT_DOWNLOAD).waitDefault();
			assertEquals("keystore", phone.common.loadFile(phone.common.dataDir + "wpcert.dat"));
		}
		finally
		{
			phone.API_Exit();
			HttpsURLConnection.setDefaultSSLSocketFactory(savedFactory);
			certs.stop(0);
			web.stop(0);
		}
	}
}
