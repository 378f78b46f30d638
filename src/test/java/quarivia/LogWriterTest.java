/*
 * Checks an Engine's LogWriter in two ways: through a started engine that writes log.txt into its
 * work directory, and directly on a writer whose queue enqueue fills and run empties. The flooding
 * test shows the cap on detailed entries, and the stop tests show that entries still queued at
 * requestStop are written, not lost.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** The engine's logger thread: the log file, its flush on stop, and the flooding limit. */
class LogWriterTest
{
	@Test
	void linesReachTheLogFileByStop() throws Exception
	{
		Engine engine = new Engine();
		engine.workDir = Files.createTempDirectory("log").toString();
		// Attaching with no phone still starts the engine's logWriter, which the join below needs.
		engine.attach(null);
		engine.setSetting("logToFile", "true");
		engine.log(1, "EVENT,first");
		for (int i = 0; i < 40 && !engine.loadFile(engine.workDir + "log.txt").contains("first"); i++)
			Thread.sleep(50);
		engine.log(1, "EVENT,second");
		Thread.sleep(100);
		// The second line was logged after the first reached the file, so finding it afterwards
		// shows the stop flushes.
		engine.logWriter.requestStop();
		engine.logWriter.join(2000);
		assertFalse(engine.logWriter.isAlive());
		assertTrue(engine.loadFile(engine.workDir + "log.txt").contains("EVENT,second"));
	}

	@Test
	void floodingDetailedEntriesIsCutWithOneWarning()
	{
		Engine engine = new Engine();
		LogWriter writer = new LogWriter(engine);
		for (int i = 0; i < 3000; i++)
		{
			LogEntry e = new LogEntry();
			e.level = 5 + i % 2; // levels 5 and 6 share the limit
			e.message = "detail " + i;
			writer.enqueue(e);
		}
		// Of the 3000 entries, the first 1001 stay, one warning follows at index 1001, and the
		// other 1998 are dropped with no further warning.
		assertEquals(1002, writer.queue.size());
		assertEquals("WARNING, log queue overflow", ((LogEntry) writer.queue.get(1001)).message);
	}

	@Test
	void entriesQueuedAtStopAreWritten()
	{
		Engine engine = new Engine();
		engine.logBuffer = new StringBuilder();
		engine.logBufferLevel = 0;
		LogWriter writer = new LogWriter(engine);
		for (int i = 0; i < 3; i++)
		{
			LogEntry e = new LogEntry();
			e.level = 1;
			e.message = "EVENT,queued " + i;
			writer.enqueue(e);
		}
		writer.requestStop();
		// run is called on the test thread after the stop request and still writes all three
		// queued entries into logBuffer.
		writer.run();
		assertTrue(engine.logBuffer.toString().contains("EVENT,queued 2"), engine.logBuffer.toString());
	}
}
