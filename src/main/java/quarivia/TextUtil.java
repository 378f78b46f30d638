package quarivia;

import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.UUID;

/**
 * Text helper for SiprecSession: turns a UUID into the id form of the recording metadata.
 */
public class TextUtil
{
    /**
     * Returns the standard base64 of the 16 bytes of the UUID written in uuid (as given by
     * UUID.toString()): 24 characters ending in "==". RFC 7865 writes the session, participant
     * and stream ids of recording metadata in this form. Throws IllegalArgumentException when
     * uuid is not a UUID.
     */
    public static String toIdString(String uuid)
    {
        UUID id = UUID.fromString(uuid);
        ByteBuffer bytes = ByteBuffer.allocate(16);
        bytes.putLong(id.getMostSignificantBits());
        bytes.putLong(id.getLeastSignificantBits());
        return Base64.getEncoder().encodeToString(bytes.array());
    }
}
