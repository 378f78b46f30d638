package quarivia;

import static org.junit.jupiter.api.Assertions.*;
import static quarivia.SipTest.cmd;

import com.sun.net.httpserver.HttpServer;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.jupiter.api.Test;

/** Files saved and loaded in the data directory and on a file server. */
class FilesTest
{
	@Test
	void filesSaveAndLoadLocallyAndRemotely() throws Exception
	{
		HttpServer web = HttpTest.storeServer();
		QuariviaCore phone = CoreTest.startPhone("fileserver=http://127.0.0.1:" + web.getAddress().getPort() + "/files/");
		try
		{
			assertTrue(cmd(phone, "API_SaveFile,filename=notes.txt,content=hello").startsWith("OK"));
			assertEquals("hello", cmd(phone, "API_LoadFile,filename=notes.txt"));
			assertEquals("hello", new String(Files.readAllBytes(Paths.get(phone.common.dataDir, "notes.txt")), "UTF-8"));
			assertEquals("OK: file save as memo.wpd", cmd(phone, "function=extcmd_savedata,extcmd_savedata=memo BOFFILEline oneEOFFILE"));
			assertEquals("line one", cmd(phone, "function=extcmd_loaddata,extcmd_loaddata=memo"));
			// A name that leaves the data directory is refused.
			assertTrue(cmd(phone, "function=extcmd_savedata,extcmd_savedata=../out BOFFILEaEOFFILE").startsWith("ERROR"));
			assertFalse(Files.exists(Paths.get(phone.common.workDir, "out.wpd")));
			Files.write(Paths.get(phone.common.workDir, "out.wpd"), "b".getBytes("UTF-8"));
			assertTrue(cmd(phone, "function=extcmd_loaddata,extcmd_loaddata=../out").startsWith("ERROR"));
			// Raw: each character is one byte.
			assertTrue(phone.API_SaveFileRaw("raw.bin", "\u00ff\u0001"));
			phone.API_LoadFile("raw.bin");
			assertArrayEquals(new byte[] { (byte) 0xff, 1 }, Files.readAllBytes(Paths.get(phone.common.dataDir, "raw.bin")));
			assertTrue(cmd(phone, "API_SaveFileRemote,filename=far.txt,content=far away").startsWith("OK"));
			assertEquals("far away", cmd(phone, "API_LoadFileRemoteSync,filename=far.txt"));
			assertTrue(phone.API_LoadFileRemote("far.txt"));
			assertTrue(HttpTest.pollFor(phone, "ANSWER,RESULT:far away,").contains("far.txt"));
			phone.API_SetParameter("fileserver", "");
			assertFalse(phone.API_SaveFileRemote("far.txt", "x"));
		}
		finally
		{
			phone.API_Exit();
			web.stop(0);
		}
	}
}
