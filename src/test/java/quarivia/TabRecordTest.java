package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TabRecordTest
{
	@Test
	void writtenLineParsesBack()
	{
		TabRecord r = new TabRecord(new Engine());
		r.title = "Call log";
		r.link = "sip:echo@127.0.0.1";
		r.comment = "last";
		r.flags = 12;
		// A record built straight from a written line.
		TabRecord back = new TabRecord(r.toLine());
		assertEquals("Call log", back.title);
		assertEquals("sip:echo@127.0.0.1", back.link);
		assertEquals("last", back.comment);
		assertEquals(12, back.flags);
		// A complete line parses with true.
		assertTrue(back.parseLine(r.toLine()));
	}

	@Test
	void shortOrUnterminatedLinesAreNotRecords()
	{
		TabRecord r = new TabRecord(new Engine());
		assertFalse(r.parseLine("a\t"));
		// A failed parse leaves the title as "Unknown".
		assertEquals("Unknown", r.title);
		// Title and summary alone are stored, but without the third column it is no record.
		assertFalse(r.parseLine("name\tsummary\t"));
		assertEquals("summary", r.summary);
		// Text after the last tab is dropped.
		assertTrue(r.parseLine("t\ts\tlink\tdate"));
		assertEquals("", r.date);
	}
}
