package torvenor;

/**
 * Receives the payloads an SrtpSession delivers from its receive loop.
 */
public interface PayloadListener {
    /**
     * Called for each delivered packet.
     *
     * @param data      the payload bytes
     * @param timestamp the RTP timestamp of the packet
     * @param index     the packet index: the roll-over count times 65536 plus the sequence number
     */
    void payloadReceived(byte[] data, long timestamp, long index);
}
