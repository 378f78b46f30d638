/*
 * Encodes SMS PDUs of every kind (submit, deliver, status report, concatenated parts) and compares
 * the hex with strings written by hand, built from shared pieces: the destination address, the
 * packed text and a timestamp. The default time zone is fixed for the whole class so that
 * timestamps encode the same everywhere, and it is put back afterwards.
 */
package sms.pdu;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Expected PDUs are laid out by hand from TS 23.040 / 23.038. */
class PduEncoderTest {
    // +46708251358, international: length 0B, type 91, swapped BCD digits
    private static final String DA = "0B916407281553F8";
    // "hellohello" packed into septets
    private static final String HELLO = "E8329BFD4697D9EC37";
    // 2024-03-15 10:20:30 at UTC-1: semi-octets, zone 4 quarter hours with the sign bit (0x48)
    private static final String SCTS = "42305101020348";
    /**
     * Saved by fixZone and restored by restoreZone.
     */
    private static TimeZone savedZone;
    private static Date time;

    @BeforeAll
    static void fixZone() {
        savedZone = TimeZone.getDefault();
        // At GMT-1 the zone octet of every timestamp is the same minus one hour, and the calendar
        // month 2 below is March because months count from 0.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-01:00"));
        time = new GregorianCalendar(2024, 2, 15, 10, 20, 30).getTime();
    }

    @AfterAll
    static void restoreZone() {
        TimeZone.setDefault(savedZone);
    }

    private static SubmitPdu submit(String text, int dcs) {
        // Every submit goes to the same international number, type 0x91, so each expected string
        // can use DA.
        return new SubmitPdu("46708251358", 0x91, text, dcs);
    }

    @Test
    void submitSevenBitWithRelativeValidity() {
        SubmitPdu pdu = submit("hellohello", 0);
        // First octet 0x11 marks a submit with a relative validity period, which is sent as the
        // single octet AA; in the string it comes after the number and the two zero octets for the
        // protocol ID and the coding.
        pdu.setRelativeValidity(96); // 4 days -> 0xAA
        assertEquals("0011000B916407281553F80000AA0AE8329BFD4697D9EC37", new PduEncoder().encodeHex(pdu));
    }

    @Test
    void submitWithAbsoluteOrNoValidity() {
        SubmitPdu absolute = submit("hellohello", 0);
        absolute.setAbsoluteValidity(time);
        // The first octet changes with the validity format: 0x19 means absolute, followed by a
        // 7-octet timestamp, and 0x01 means none, with no validity field at all.
        assertEquals("0019" + "00" + DA + "0000" + SCTS + "0A" + HELLO, new PduEncoder().encodeHex(absolute));
        assertEquals("0001" + "00" + DA + "0000" + "0A" + HELLO, new PduEncoder().encodeHex(submit("hellohello", 0)));
    }

    @Test
    void submitEightBitData() {
        // With coding 0x04 the text is read as hex, so "0102FF" becomes three octets and the
        // length is 03.
        assertEquals("000100" + DA + "0004" + "03" + "0102FF", new PduEncoder().encodeHex(submit("0102FF", 0x04)));
    }

    @Test
    void submitUcs2Text() {
        // With coding 0x08 each character takes two octets, so the three characters give the
        // length 06 and the euro sign is sent as 20AC.
        assertEquals("000100" + DA + "0008" + "06" + "0048006920AC", new PduEncoder().encodeHex(submit("Hi\u20ac", 0x08)));
    }

    @Test
    void deliverWithSmscAndAlphanumericOriginator() {
        DeliverPdu pdu = new DeliverPdu("Info", 0xD0, "hellohello", 0, time);
        pdu.setSmscAddress("31624000000", 0x91);
        // SMSC 07 91 + digits; first octet 04 (no more messages); "Info" as 4 packed septets
        assertEquals("07911326040000F0" + "04" + "08D049B7F90D" + "0000" + SCTS + "0A" + HELLO,
                new PduEncoder().encodeHex(pdu));
    }

    @Test
    void statusReport() {
        // The message reference is 0x2A, and the discharge time is 5 s after the service-centre
        // time.
        StatusReportPdu pdu = new StatusReportPdu(0x2A, "46708251358", 0x91, time, new Date(time.getTime() + 5000), 0);
        // MR, RA, SCTS, discharge time (5 s later), status
        assertEquals("00" + "06" + "2A" + DA + SCTS + "42305101025348" + "00", new PduEncoder().encodeHex(pdu));
    }

    @Test
    void concatenatedSevenBitParts() {
        SubmitPdu pdu = submit("a".repeat(153) + "b".repeat(47), 0);
        // Each part carries reference 0x2A, and the header is built from the reference, the total
        // and the part number.
        List<?> parts = new PduEncoder().encodeAllHex(pdu, 0x2A);
        // UDHI set in the first octet, UDL in septets (7 for header and fill + text), UDH 05 00 03 ref total part,
        // then the text after one fill bit: 'a' -> C2, 'b' -> C4, then whole 8-septet cycles
        String head = "0041" + "00" + DA + "0000";
        // The first part holds 153 'a's: 7 septets for the header and fill bit, plus 153 for the
        // text, give the length A0, which is 160.
        String fullPartOfA = "C2" + "E170381C0E87C3".repeat(19);
        // The second part has the remaining 47 'b's, so its length is 7 + 47 = 54, or 0x36.
        assertEquals(List.of(
                head + "A0" + "0500032A0201" + fullPartOfA,
                head + "36" + "0500032A0202" + "C4" + "62B1582C168BC5".repeat(5) + "62B1582C1603"), parts);
        // 306 septets fill exactly two parts
        assertEquals(List.of(head + "A0" + "0500032A0201" + fullPartOfA, head + "A0" + "0500032A0202" + fullPartOfA),
                new PduEncoder().encodeAllHex(submit("a".repeat(306), 0), 0x2A));
    }

    @Test
    void concatenatedEightBitParts() {
        // The first octet 0x41 is a submit with the user data header flag set.
        String head = "0041" + "00" + DA + "0004";
        // In 8-bit data the 6-octet header leaves 134 octets per part (length 0x8C, 140), so 200
        // octets split into 134 and 66 (0x48, 72).
        assertEquals(List.of(head + "8C" + "0500032A0201" + "AB".repeat(134), head + "48" + "0500032A0202" + "AB".repeat(66)),
                new PduEncoder().encodeAllHex(submit("AB".repeat(200), 4), 0x2A));
        // 268 octets fill exactly two parts, so no third part is made.
        assertEquals(List.of(head + "8C" + "0500032A0201" + "AB".repeat(134), head + "8C" + "0500032A0202" + "AB".repeat(134)),
                new PduEncoder().encodeAllHex(submit("AB".repeat(268), 4), 0x2A));
    }

    @Test
    void smsMessageFromConcatenatedDeliverPdu() {
        DeliverPdu pdu = new DeliverPdu("46708251358", 0x91, "hi", 0, time);
        // Marks this deliver as part 1 of 2 with reference 0x2A, which shows up in both the header
        // string and the getters.
        pdu.addInfoElement(new ConcatHeader(0, 0x2A, 2, 1));
        SmsMessage message = new SmsMessage(pdu, "", 0);
        // describe joins the text, the local timestamp and the originator with hyphens.
        assertEquals("hi-20240315102030-46708251358", message.describe());
        assertEquals("0500032A0201", message.getUserDataHeader());
        assertEquals(List.of(0x2A, 2, 1, 0x44), List.of(message.getMessageRef(), message.getProtocolId(),
                message.getConcatPartNumber(), message.getFlags()));
    }
}
