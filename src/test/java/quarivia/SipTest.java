package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;

import sipstub.SipServer;

/** Registration against the SIP server stand-in, and the DNS lookups against dnsmasq. */
class SipTest
{
	/** Polls the phone's events into seen until one contains text. */
	static boolean waitEvent(QuariviaCore p, StringBuilder seen, String text)
	{
		// Gives up after 5 s; each poll waits up to 100 ms.
		long end = Engine.now() + 5000;
		// seen keeps what was collected earlier, so an event already in it satisfies a later wait;
		// pass a fresh builder to wait for the same event again.
		while (!seen.toString().contains(text) && Engine.now() < end)
			seen.append(p.common.pollNotifications(100));
		return seen.toString().contains(text);
	}

	/** A command over the command server; its answer, past the pushed notifications (the first command of a phone: the server may repeat an answer). */
	static String cmd(QuariviaCore p, String line) throws Exception
	{
		return CoreTest.send(p, line);
	}

	@Test
	void registerAndUnregisterOverCommandServer() throws Exception
	{
		try (SipServer sip = SipServer.start("port=0"))
		{
			QuariviaCore p = CoreTest.startPhone("serveraddress=127.0.0.1:" + sip.port(), "username=alice", "password=secret", "autoregister=0");
			try
			{
				StringBuilder ev = new StringBuilder();
				// With autoregister=0 only this command registers; it answers "1".
				assertEquals("1", cmd(p, "API_Register"));
				assertTrue(waitEvent(p, ev, "REGISTER,alice,Registered"));
				assertTrue(p.API_IsRegistered());
				assertEquals("Registered", p.API_GetGlobalStatus());
				// The server holds exactly one binding for alice.
				assertEquals(1, sip.bindings("alice").size());
				assertTrue(p.API_Unregister(3000));
				assertTrue(waitEvent(p, ev, "REGISTER,alice,Unregistered"));
				assertTrue(sip.bindings("alice").isEmpty());
			}
			finally
			{
				p.API_Exit();
			}
		}
	}

	@Test
	void wrongPasswordGivesTheReason() throws Exception
	{
		try (SipServer sip = SipServer.start("port=0"))
		{
			QuariviaCore p = CoreTest.startPhone("serveraddress=127.0.0.1:" + sip.port(), "username=alice", "password=wrong");
			try
			{
				StringBuilder ev = new StringBuilder();
				// The collected events are the failure message, so a wrong reason shows what
				// arrived.
				assertTrue(waitEvent(p, ev, "REGISTER,alice,Failed,403 Forbidden"), ev.toString());
				assertFalse(p.API_IsRegistered());
				assertEquals("403 Forbidden", p.API_GetRegFailReason(false));
				// The server must hold no registration for alice either.
				assertFalse(sip.isRegistered("alice"));
			}
			finally
			{
				p.API_Exit();
			}
		}
	}

	/** Register and call echo over tcp; then register over tls, trusting the stand-in by API_SetSSLContext. */
	@Test
	void registerAndCallOverTcpThenTls() throws Exception
	{
		// A new keystore for each run, made with the running JDK's keytool.
		String ks = Files.createTempDirectory("tls").resolve("ks.p12").toString();
		assertEquals(0, new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-keyalg", "EC",
			"-dname", "CN=127.0.0.1", "-keystore", ks, "-storepass", "secret1", "-validity", "2").inheritIO().start().waitFor());
		try (SipServer sip = SipServer.start("port=0", "tlsport=0", "keystore=" + ks, "storepass=secret1"))
		{
			QuariviaCore p = CoreTest.startPhone("serveraddress=127.0.0.1:" + sip.port(), "transport=tcp", "username=alice", "password=secret");
			try
			{
				StringBuilder ev = new StringBuilder();
				assertTrue(waitEvent(p, ev, "REGISTER,alice,Registered"));
				// Over tcp the main thread holds a connected socket.
				assertTrue(p.API_IsRegistered() && p.mainthread.conn.isConnected());
				assertTrue(sip.bindings("alice").get(0).endsWith(";transport=tcp"));
				assertEquals("1", cmd(p, "API_Call,peer=echo"));
				assertTrue(waitEvent(p, ev, "STATUS,1,Speaking,echo"));
				assertTrue(p.API_Hangup(1));
				assertTrue(waitEvent(p, ev, "STATUS,1,Finished,echo"));
				TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
				// The server's own keystore serves as the trust store, so its self-signed
				// certificate is accepted.
				tmf.init(KeyStore.getInstance(new java.io.File(ks), "secret1".toCharArray()));
				SSLContext ctx = SSLContext.getInstance("TLS");
				ctx.init(null, tmf.getTrustManagers(), null);
				assertTrue(p.API_SetSSLContext(ctx));
				p.API_SetParameter("transport", "tls");
				p.API_SetParameter("serveraddress", "127.0.0.1:" + sip.tlsPort());
				// The new transport and address only take effect after the restart.
				p.mainthread.restart(false);
				// A fresh builder, because ev already holds the Registered event from tcp.
				assertTrue(waitEvent(p, new StringBuilder(), "REGISTER,alice,Registered"));
				// The tcp binding stays at index 0, so the tls one is the second.
				assertTrue(p.mainthread.conn instanceof SSLSocket && sip.bindings("alice").get(1).endsWith(";transport=tls"));
			}
			finally
			{
				p.API_Exit();
			}
		}
	}

	/** dnsmasq on 127.0.0.1 gives SRV and A; Contact is the address toward localiphost; an A moved to 127.0.0.2 restarts the stack at a refresh. */
	@Test
	void srvLookupFindsTheServerAndItsChange() throws Exception
	{
		int dnsPort;
		// Binding port 0 finds a free UDP port; the socket is closed so dnsmasq can take the port.
		try (DatagramSocket s = new DatagramSocket(0))
		{
			dnsPort = s.getLocalPort();
		}
		try (SipServer sip = SipServer.start("port=0"); SipServer sip2 = SipServer.start("port=" + sip.port(), "host=127.0.0.2"))
		{
			Path hosts = Files.createTempDirectory("dns").resolve("hosts");
			Files.writeString(hosts, "127.0.0.1 sip.voip.test\n");
			// -k keeps dnsmasq in the foreground so destroy stops it; without resolv and hosts it
			// answers only from this hosts file and the SRV entry.
			Process dns = new ProcessBuilder(Files.exists(Path.of("/usr/sbin/dnsmasq")) ? "/usr/sbin/dnsmasq" : "dnsmasq", "-k", "-u", "root", "-C", "/dev/null", "--no-resolv", "--no-hosts",
				"--listen-address=127.0.0.1", "--bind-interfaces", "-p", "" + dnsPort, "--pid-file=" + hosts + ".pid", "--log-facility=-", "--addn-hosts=" + hosts,
				"--srv-host=_sip._udp.voip.test,sip.voip.test," + sip.port()).redirectErrorStream(true).start();
			// Blocks until dnsmasq writes its first log line, so it is serving before the phone
			// asks.
			dns.getInputStream().read();
			// registerexpiry=4 makes refreshes frequent enough to notice the moved A record within
			// the wait.
			QuariviaCore p = CoreTest.startPhone("dnsserver=127.0.0.1:" + dnsPort, "serveraddress=voip.test", "localiphost=127.0.0.1", "registerexpiry=4", "username=bob", "password=secret");
			try
			{
				assertTrue(waitEvent(p, new StringBuilder(), "REGISTER,bob,Registered"));
				assertEquals("sip.voip.test:" + sip.port() + " 127.0.0.1 127.0.0.1", p.common.srvResult + " " + p.common.aResult + " " + p.common.localAddress);
				assertTrue(sip.bindings("bob").get(0).contains("@" + p.common.localAddress + ":" + p.mainthread.localPort));
				int port = p.mainthread.localPort;
				Files.writeString(hosts, "127.0.0.2 sip.voip.test\n");
				// SIGHUP makes dnsmasq reread the hosts file.
				new ProcessBuilder("kill", "-HUP", "" + dns.pid()).start().waitFor();
				boolean moved = false;
				// Up to 100 tries, 100 ms apart (about 10 s).
				for (int i = 0; i < 100 && !moved; i++, Engine.sleep(100))
					moved = p.mainthread.localPort != port && sip2.bindings("bob").toString().contains("@127.0.0.1:" + p.mainthread.localPort);
				// The change must be counted exactly once.
				assertTrue(moved && p.common.addressChanges == 1);
			}
			finally
			{
				p.API_Exit();
				dns.destroy();
			}
		}
	}
}
