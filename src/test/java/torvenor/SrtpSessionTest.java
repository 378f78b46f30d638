/*
 * Tests the rollover counter and packet index that SrtpSession keeps across 16-bit sequence wraps,
 * the rule that the first sync ID is kept, and the receive loop from a socket through to a
 * listener, including how it stops when the socket closes.
 */
package torvenor;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class SrtpSessionTest {

    @Test
    void countsRollOverAndIndexBothWays() {
        SrtpSession s = new SrtpSession(1, null, null, 0);
        // With no packets seen the roll counter is 0, so the index is just the sequence number.
        assertEquals(65000, s.computeIndex(65000)); // no roll before 0
        for (int seq : new int[] {65534, 65535, 0}) {
            // The step from 65535 to 0 is a wrap, which raises roc from 0 to 1.
            s.updateCounters((char) seq);
        }
        assertEquals(1, s.roc);
        assertEquals(0, s.sequenceNumber);
        // 1 * 65536 + 1 = 65537.
        assertEquals(65537, s.computeIndex(1));
        // 65533 is far behind the current 0, so it is taken from the previous roll: 0 * 65536 +
        // 65533.
        assertEquals(65533, s.computeIndex(65533)); // late packet of the previous roll
    }

    @Test
    void keepsFirstSyncId() throws Exception {
        SrtpSession s = new SrtpSession(1, null, null, 0);
        s.setSync(7);
        // A different sync ID after the first one throws AuthException and leaves the stored value
        // unchanged.
        assertThrows(SrtpSession.AuthException.class, () -> s.setSync(8));
        assertEquals(7, s.syncId);
    }

    @Test
    void receiveLoopDeliversPayloads() throws Exception {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        DatagramSocket in = new DatagramSocket(0, lo);
        // Holds up to 4 delivered payloads for the test thread to poll.
        BlockingQueue<String> got = new ArrayBlockingQueue<>(4);
        // parsePacket only logs; this subclass reads the RTP header and hands the payload on.
        SrtpSession s = new SrtpSession(1, in, null, 0) {
            @Override
            protected void parsePacket(DatagramPacket p) {
                byte[] d = p.getData();
                // Bytes 2 and 3 of the RTP header carry the big-endian sequence number.
                char seq = (char) (((d[2] & 0xff) << 8) | (d[3] & 0xff));
                byte[] payload = Arrays.copyOfRange(d, HEADER_LENGTH, p.getLength());
                // The timestamp is read from bytes 4 to 7, and the counters are updated only after
                // delivery, so the index given to the listener uses the state from before this
                // packet.
                deliverPayload(payload, readInt(d, 4), payload.length, seq);
                updateCounters(seq);
            }
        };
        s.setListener((data, ts, index) -> got.add(new String(data) + "/" + ts + "/" + index));
        s.thread = new Thread(s::receiveLoop);
        s.thread.start();
        try (DatagramSocket out = new DatagramSocket(0, lo)) {
            for (int seq : new int[] {65535, 0}) {
                // The header is padded to 12 bytes and the timestamp bytes 0,0,1,0 give 256; the
                // two bytes after the header hold the payload "hi".
                byte[] b = Arrays.copyOf(new byte[] {(byte) 0x80, 0, (byte) (seq >> 8), (byte) seq, 0, 0, 1, 0}, 14);
                b[12] = 'h';
                b[13] = 'i';
                out.send(new DatagramPacket(b, b.length, in.getLocalSocketAddress()));
            }
        }
        assertEquals("hi/256/65535", got.poll(5, TimeUnit.SECONDS));
        // Sequence 0 after 65535 gets the index of the next roll, 65536.
        assertEquals("hi/256/65536", got.poll(5, TimeUnit.SECONDS));
        Thread loop = s.thread;
        in.close(); // the loop's receive fails, and the failure is kept
        // Waits up to 1 s for the loop to record the failure of its receive.
        for (int i = 0; i < 100 && s.getLastException() == null; i++) {
            Thread.sleep(10);
        }
        s.stop();
        loop.join(5000);
        assertFalse(loop.isAlive());
        assertTrue(s.getLastException() instanceof java.net.SocketException);
        // With no key set, verification returns false.
        assertFalse(s.verifyPacket(new byte[] {(byte) 0x80, 0, 0, 1, 0, 0, 1, 0, 0, 0, 0, 1}, 256, true)); // no key: nothing verifies
    }
}
