/*
 * Routes SrtpLogger output through a test sink that prefixes each line with a letter for its
 * method, and counts the lines that pass at the levels warn, all and 0. The logger's sink and
 * level are static, so both are reset at the end.
 */
package torvenor;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class SrtpLoggerTest {

    @Test
    void filtersByLevelThroughSink() {
        List<String> out = new ArrayList<>();
        SrtpLogger.setSink(new LogSink() {
            public void error(String m) { out.add("e " + m); }
            public void warn(String m) { out.add("w " + m); }
            public void info(String m) { out.add("i " + m); }
            public void debug(String m) { out.add("d " + m); }
            public void verbose(String m) { out.add("v " + m); }
        });
        try {
            SrtpLogger.setLevel(SrtpLogger.LEVEL_WARN);
            logAll();
            // At warn level only error and warn get through, so one call of each method adds 2
            // lines.
            assertEquals(2, out.size());
            // The sink gets the formatted line, starting with a level tag and ending with "-> srtp
            // x".
            assertTrue(out.get(0).startsWith("e ERROR: ") && out.get(0).endsWith("-> srtp x"));
            assertTrue(out.get(1).startsWith("w WARN: "));
            SrtpLogger.setLevel(SrtpLogger.LEVEL_ALL);
            logAll();
            // At LEVEL_ALL all five methods log, which makes 2 + 5 = 7 lines, and the last of them
            // is verbose.
            assertEquals(7, out.size());
            assertTrue(out.get(6).startsWith("v VERB: "));
            SrtpLogger.setLevel(0);
            logAll();
            // Level 0 lets nothing through, so the count stays at 7.
            assertEquals(7, out.size());
        } finally {
            SrtpLogger.setSink(null);
            SrtpLogger.setLevel(SrtpLogger.LEVEL_ERROR);
        }
    }

    private static void logAll() {
        SrtpLogger.error("x");
        SrtpLogger.warn("x");
        SrtpLogger.info("x");
        SrtpLogger.debug("x");
        SrtpLogger.verbose("x");
    }
}
