package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** The phone's core: start, settings, logs and stop. */
class CoreTest
{
	/**
	 * Fails the test unless API_Start returns 1.
	 */
	static QuariviaCore startPhone(String... settings) throws Exception
	{
		QuariviaCore phone = new QuariviaCore();
		phone.common = new Engine();
		phone.common.workDir = Files.createTempDirectory("core").toString();
		phone.common.attach(phone);
		// The probe socket closes before the phone starts, so its port is free to bind.
		try (ServerSocket s = new ServerSocket(0))
		{
			phone.API_SetParameter("apiListenPort", s.getLocalPort());
		}
		for (String kv : settings)
			phone.API_SetParameter(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
		assertEquals(1, phone.API_Start());
		return phone;
	}

	/**
	 * Sends one command on a new connection and returns its answer. A new client first gets the
	 * notifications the server cached, and the first answer may come again after them, so an
	 * echo goes first and everything up to a quiet moment after it is passed over; pushed
	 * WPNOTIFICATION lines are passed over too.
	 */
	static String send(QuariviaCore phone, String line) throws Exception
	{
		try (Socket s = new Socket("127.0.0.1", phone.common.apiListenPort))
		{
			s.setSoTimeout(5000);
			OutputStream out = s.getOutputStream();
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
			out.write("API_TestEcho,echo=sync-mark\r\n".getBytes("UTF-8"));
			while (!"sync-mark".equals(in.readLine()))
				;
			// 150 ms without a line counts as the quiet moment that ends the skipping.
			s.setSoTimeout(150);
			try
			{
				// Drains cached notifications and any repeated answer; the timeout is the normal
				// way out.
				while (in.readLine() != null)
					;
			}
			catch (java.net.SocketTimeoutException e)
			{
			}
			// Back to 5 s for the real answer.
			s.setSoTimeout(5000);
			out.write((line + "\r\n").getBytes("UTF-8"));
			String answer = in.readLine();
			while (answer != null && answer.startsWith("WPNOTIFICATION"))
				answer = in.readLine();
			return answer;
		}
	}

	@Test
	void settingsRoundTripOverCommandServer() throws Exception
	{
		QuariviaCore phone = startPhone();
		try
		{
			assertEquals(phone.API_GetVersion(), send(phone, "API_GetVersion"));
			assertTrue(send(phone, "API_SetParameter,param=ringtimeout,value=42").startsWith("OK"));
			assertEquals("42", send(phone, "API_GetParameter,param=ringtimeout"));
			// Licence state is no setting.
			send(phone, "API_SetParameter,param=pushLicense,value=1");
			// The command is sent, but the static licence flag stays 0.
			assertEquals(0, Engine.pushLicense);
			assertEquals("ERROR: no such function API_Nothing", send(phone, "API_Nothing"));
		}
		finally
		{
			phone.API_Exit();
		}
	}

	@Test
	void savedSettingsSurviveARestartUntilDeleted() throws Exception
	{
		QuariviaCore phone = startPhone("myname=alice");
		phone.SaveAllSettings();
		phone.API_Exit();
		// The work directory comes after the engine started, as the start's arguments and the facade give it.
		QuariviaFacade facade = new QuariviaFacade();
		// Setting workDir through the facade loads the saved settings found there.
		assertTrue(facade.initSipStack() && facade.setParameter("workDir", phone.common.workDir));
		QuariviaCore again = facade.phone;
		assertEquals("alice", again.API_GetParameter("myname"));
		// Deleting clears the value in memory and removes the settings file.
		again.API_DelSettings(0);
		assertEquals("", again.API_GetParameter("myname"));
		assertFalse(again.common.fileExists(again.common.workDir + again.common.settingsFile));
	}

	@Test
	void logEntriesReachGetLogs() throws Exception
	{
		QuariviaFacade facade = new QuariviaFacade();
		assertTrue(facade.initSipStack());
		facade.engine.workDir = Files.createTempDirectory("logs").toString() + "/";
		facade.phone.API_AddLog(1, "hello log");
		// This level is above what is kept, so it never reaches the logs.
		facade.phone.API_AddLog(9, "too detailed");
		String logs = "";
		for (int i = 0; i < 50 && !logs.contains("hello log"); i++)
		{
			Thread.sleep(50);
			// getLogs gives only what came since its last call, hence the sum and the empty result
			// after.
			logs += facade.getLogs();
		}
		assertTrue(logs.contains("hello log"), logs);
		assertFalse(logs.contains("too detailed"));
		assertEquals("", facade.getLogs());
	}

	@Test
	void facadeStartsAndStops() throws Exception
	{
		QuariviaFacade facade = new QuariviaFacade();
		assertTrue(facade.initSipStack());
		facade.engine.apiListenPort = 0;
		facade.engine.workDir = Files.createTempDirectory("facade").toString() + "/";
		assertTrue(facade.startSipStack());
		assertTrue(facade.waitForStackTimeout(3000));
		QuariviaCore phone = facade.phone;
		Engine engine = facade.engine;
		// The async stop task (code 10) stops the stack and releases the shared instance.
		facade.stopAsync();
		for (int i = 0; i < 60 && !engine.stopped; i++)
			Thread.sleep(50);
		assertTrue(engine.stopped);
		// After the stop the phone reports that it needs a reset.
		assertEquals(1, phone.API_ShouldReset());
		assertTrue(facade.restartStack());
		assertFalse(engine.stopped);
		// The quit task (code 13) exits the phone and drops the facade's engine.
		facade.quitAsync();
		for (int i = 0; i < 60 && facade.engine != null; i++)
			Thread.sleep(50);
		assertNull(facade.engine);
		assertTrue(Engine.exitFlag);
		// The exit flag is static; cleared so later tests start with it unset.
		Engine.exitFlag = false;
	}
}
