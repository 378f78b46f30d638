package sms.pdu;

/** Sizes of the user data header (TS 23.040 9.2.3.24). */
public class UdhConstants {
    /**
     * Octets that a concatenation element with an 8-bit reference adds to a header: identifier,
     * length, reference, total parts and part number.
     */
    public static int getHeaderOverhead() {
        // Five one-octet fields, so the overhead never depends on the part count.
        return 5;
    }
}
