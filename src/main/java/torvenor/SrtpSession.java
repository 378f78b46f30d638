/*
 * Holds the per-stream state of an SRTP endpoint: socket and addresses, crypto contexts, sync id,
 * and the 16-bit sequence number and rollover counter that together form a packet index.
 * receiveLoop blocks on the socket and passes each datagram to parsePacket until stop clears the
 * thread field. Payloads go to the registered listener through deliverPayload, tagged with an
 * index from computeIndex, while updateCounters moves the stored sequence number and rollover
 * counter forward. setSync accepts only the first sync value, and send forwards to sendPacket with
 * the marker flag off.
 */
package torvenor;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.Random;

public class SrtpSession extends BaseSession implements SecureSession {
    static final int HEADER_LENGTH = 12;
    private static final int RTP_VERSION = 2;
    /**
     * One shared SecureRandom supplies each session's initialSeed.
     */
    static final Random random = new SecureRandom();
    private PayloadListener listener = null;
    /**
     * -1 means no sync value has been recorded; setSync relies on this marker.
     */
    public long syncId = -1;
    public long index;
    private boolean active = true;
    /**
     * Rollover counter: how many times the 16-bit sequence number has been seen to wrap forward.
     */
    public long roc = 0;
    /**
     * A char holds the unsigned 16-bit sequence range 0..65535.
     */
    public char sequenceNumber = 0;
    DatagramSocket socket = null;
    SocketAddress remoteAddress = null;
    SocketAddress localAddress = null;
    /**
     * Volatile so that stop clearing it from another thread is seen by receiveLoop; null also
     * means stopped for isStopped.
     */
    volatile Thread thread = null;
    String name = "";
    public CryptoContext cryptoIn = null;
    public CryptoContext cryptoOut = null;
    protected boolean ready = false;
    int ssrc = 1;
    int index0 = 0;
    public long packetCount = 0;
    public long initialSeed = 0;
    public int sentCount = 0;
    public int receivedCount = 0;
    public int payloadType = 101;
    private Exception lastException = null;
    private boolean reuseBuffer = false;

    public SrtpSession(int ssrc, DatagramSocket socket, InetSocketAddress remote, int index0) {
        this.socket = socket;
        this.remoteAddress = remote;
        this.ssrc = ssrc;
        this.index0 = index0;
        // The name is built from the ssrc, so ssrc 7 gives "SRTPSession7".
        this.name = "SRTPSession" + ssrc;
        packetCount = 0;
        this.initialSeed = random.nextInt();
        active = true;
    }

    public SrtpSession(int ssrc, String keyHex, int keyIndex, String protocol, int mki, int index0) throws SocketException {
        // Only ssrc and index0 are passed on; the key, key index, protocol and mki arguments are
        // not stored, and socket and remote address stay null.
        this(ssrc, null, null, index0);
    }

    public void setReuseBuffer(boolean reuse) {
        this.reuseBuffer = reuse;
    }

    protected void receiveLoop() {
        // A DatagramPacket truncates any datagram longer than this 200-byte buffer to the buffer
        // length.
        final int MTU = 200;
        byte[] data = new byte[MTU];
        DatagramPacket packet = new DatagramPacket(data, data.length);
        // The loop ends only after stop sets thread to null and the current receive returns; an
        // IOException is logged and kept as lastException, and the loop goes on.
        while (thread != null) {
            try {
                socket.receive(packet);
                parsePacket(packet);
                if (this.reuseBuffer) {
                    packet = new DatagramPacket(data, data.length);
                }
            } catch (IOException ioe) {
                SrtpLogger.error(ioe.toString());
                lastException = ioe;
            }
        }
    }

    public void setListener(PayloadListener payloadListener) {
        this.listener = payloadListener;
    }

    public void stop() {
        thread = null;
    }

    /**
     * Reads four bytes big-endian starting at i and returns their int value widened to long; bytes
     * 00 00 01 00 give 256.
     */
    static long readInt(byte[] data, int i) {
        return (((data[i++] << 24) |
                ((data[i++] & 0xff) << 16) |
                ((data[i++] & 0xff) << 8) |
                ((data[i++] & 0xff))));
    }

    public void send(byte[] data, long timestamp, int pt) throws SocketException, IOException {
        sendPacket(data, timestamp, pt, false);
    }

    public boolean verifyPacket(byte[] data, long timestamp, boolean lastPacket) throws SocketException, IOException {
        // With no crypto context there is no key to check a packet against, so none passes.
        if (cryptoIn == null) {
            return false;
        }
        // The whole array length is checked; a failure comes out as an AuthException thrown by
        // checkAuth, not as a false return.
        checkAuth(data, data.length);
        return true;
    }

    public long getIndex() {
        return index;
    }

    public long getPacketCount() {
        return packetCount;
    }

    public Exception getLastException() {
        return lastException;
    }

    protected void sendPacket(byte[] data, long timestamp, int pt, boolean mark) throws IOException {
        try {
            // never taken; sending is not implemented here
            if (false) {
                throw (IOException) null;
            }
            SrtpLogger.error("SRTP try to send");
            return;
        } catch (IOException ioe) {
            lastException = ioe;
            SrtpLogger.error("Not sending SRTP " + index0 + " to " + remoteAddress.toString() + "ex = " + ioe.getMessage());
            throw ioe;
        }
    }

    protected void parsePacket(DatagramPacket packet) throws IOException {
        SrtpLogger.error("SRTP try to parse");
    }

    void checkAuth(byte[] data, int length) throws AuthException {
    }


    /**
     * With roc 0 and stored sequence 65530, seq 5 gives diff -65525 < -32768, so roc 1 is used and
     * the index is 65536|5 = 65541; with stored 5 and seq 65530 the diff 65525 > 32767 selects roc
     * - 1.
     */
    long computeIndex(int seq) {
        long myRoc = this.roc;
        int diff = seq - this.sequenceNumber;
        if (diff < Short.MIN_VALUE) {
            myRoc = this.roc + 1;
        }
        if (diff > Short.MAX_VALUE) {
            myRoc = this.roc - 1;
        }
        // Clamps so that a backward wrap at roc 0 does not produce a negative index.
        if (myRoc < 0) {
            myRoc = 0;
        }
        // The rollover counter fills the bits above the low 16, which hold the sequence number.
        return (myRoc << 16) | seq;
    }

    protected void deliverPayload(byte[] data, long timestamp, int len, char seq) {
        if (listener != null) {
            // The index comes from the counters as they stand; deliverPayload does not change roc
            // or sequenceNumber, which updateCounters does.
            listener.payloadReceived(data, timestamp, computeIndex(seq));
        }
    }

    int appendAuth(byte[] data, int length) throws AuthException {
        return 0;
    }

    public void updateCounters(char seq) {
        // Both chars widen to int, so diff lies between -65535 and 65535.
        int diff = seq - this.sequenceNumber;
        if (seq == 0) {
            SrtpLogger.debug("seqno = 0 _index =" + this.index
                    + " _roc =" + this.roc + " _s_l= " + (int) this.sequenceNumber
                    + " diff = " + diff + " mins=" + Short.MIN_VALUE);
        }
        // Only a large negative jump, such as 65535 to 0 (diff -65535), counts as a forward wrap
        // and increments roc.
        if (diff < Short.MIN_VALUE) {
            this.roc += 1;
        }
        // The stored sequence number is replaced on every call, including backward jumps, which
        // leave roc unchanged.
        this.sequenceNumber = seq;
    }

    public void setSync(long sync) throws AuthException {
        // The first call records the value; every later call throws, even when it passes the same
        // value.
        if (this.syncId == -1) {
            this.syncId = sync;
            return;
        }
        throw new AuthException("Sync changed: was " + this.syncId + " now " + sync);
    }

    protected static class AuthException extends IOException {

        AuthException(String msg) {
            super(msg);
        }
    }

    public void close() {
    }

    public DatagramSocket getSocket() {
        return this.socket;
    }

    public boolean isStopped() {
        // Also true before any thread has been assigned.
        return thread == null;
    }

    public void setPayloadType(int pt) {
        this.payloadType = pt;
    }

    public void configure(String keyStr, long ssrc, int i, int j) throws SocketException, IOException {
    }
}
