package sms.pdu;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

/**
 * SMS-DELIVER (TS 23.040 9.2.2.1), received by the phone: originating address, service centre
 * time stamp and user data. Built with the constructor to encode one, or read from hex with parse.
 */
public class DeliverPdu extends Pdu {
    private final String originatingAddress;
    private final int addressType;
    private final Date timestamp;
    // TP-UD as received; null for a PDU built to be encoded
    private byte[] rawUserData;

    /** originatingAddress: digits without '+' (type 0x91 international) or a name (type 0xD0). */
    public DeliverPdu(String originatingAddress, int addressType, String text, int dcs, Date timestamp) {
        // TP-MMS set: no more messages waiting
        this(0x04, originatingAddress, addressType, text, dcs, timestamp);
    }

    private DeliverPdu(int firstOctet, String originatingAddress, int addressType, String text, int dcs,
            Date timestamp) {
        super(firstOctet, text, dcs);
        this.originatingAddress = originatingAddress;
        this.addressType = addressType;
        this.timestamp = timestamp;
    }

    /**
     * Reads an SMS-DELIVER with its leading SMSC field, as a modem or an SMS-over-IP body gives it.
     * 8-bit user data becomes hex text.
     */
    public static DeliverPdu parse(String hex) {
        byte[] pdu = PduUtils.hexToBytes(hex);
        int smscLength = pdu[0] & 0xff;
        int i = smscLength + 1;
        int first = pdu[i++] & 0xff;
        if ((first & 0x03) != 0) {
            throw new IllegalArgumentException("Not an SMS-DELIVER, first octet " + first);
        }
        int addressLength = pdu[i++] & 0xff;
        int addressType = pdu[i++] & 0xff;
        int addressOctets = (addressLength + 1) / 2;
        // an alphanumeric address length counts semi-octets, 4 bits each, of packed septets
        String address = PduUtils.getAddressTypeKind(addressType) == 0x50
                ? PduUtils.decodeGsm7(PduUtils.unpackGsm7(Arrays.copyOfRange(pdu, i, i + addressOctets)),
                        0, addressLength * 4 / 7)
                : readDigits(pdu, i, addressLength);
        i += addressOctets;
        int pid = pdu[i++] & 0xff;
        int dcs = pdu[i++] & 0xff;
        Date timestamp = readTimestamp(pdu, i);
        i += 7;
        int udl = pdu[i++] & 0xff;
        int encoding = PduUtils.getEncodingFromDcs(dcs);
        byte[] ud = Arrays.copyOfRange(pdu, i, Math.min(pdu.length, i + (encoding == 0 ? (udl * 7 + 7) / 8 : udl)));

        int headerLength = 0;
        String text;
        if ((first & 0x40) != 0) {
            headerLength = (ud[0] & 0xff) + 1;
        }
        if (encoding == 0) {
            text = PduUtils.decodeGsm7(PduUtils.unpackGsm7(ud), PduUtils.octetsToSeptets(headerLength), udl);
        } else if (encoding == 8) {
            text = new String(ud, headerLength, ud.length - headerLength, StandardCharsets.UTF_16BE);
        } else {
            text = PduUtils.toHexString(Arrays.copyOfRange(ud, headerLength, ud.length));
        }
        DeliverPdu result = new DeliverPdu(first & ~0x40, address, addressType, text, dcs, timestamp);
        for (int p = 1; p < headerLength; p += 2 + (ud[p + 1] & 0xff)) {
            int id = ud[p] & 0xff;
            byte[] data = Arrays.copyOfRange(ud, p + 2, p + 2 + (ud[p + 1] & 0xff));
            if (id == ConcatHeader.IEI_8BIT_REFERENCE && data.length == 3) {
                result.addInfoElement(new ConcatHeader(id, data[0] & 0xff, data[1] & 0xff, data[2] & 0xff));
            } else if (id == ConcatHeader.IEI_16BIT_REFERENCE && data.length == 4) {
                int reference = ((data[0] & 0xff) << 8) | (data[1] & 0xff);
                result.addInfoElement(new ConcatHeader(id, reference, data[2] & 0xff, data[3] & 0xff));
            } else {
                result.addInfoElement(new InfoElement(id, data));
            }
        }
        if (smscLength > 0) {
            String digits = readDigits(pdu, 2, (smscLength - 1) * 2);
            // an odd number of digits is padded with F
            result.setSmscAddress(digits.endsWith("F") ? digits.substring(0, digits.length() - 1) : digits,
                    pdu[1] & 0xff);
        }
        result.protocolIdentifier = pid;
        result.rawUserData = ud;
        return result;
    }

    // BCD digits, low nibble first (TS 23.040 9.1.2.3)
    private static String readDigits(byte[] pdu, int offset, int count) {
        StringBuilder sb = new StringBuilder();
        for (int k = 0; k < count; k++) {
            int octet = pdu[offset + k / 2] & 0xff;
            sb.append(Character.toUpperCase(Character.forDigit(k % 2 == 0 ? octet & 0x0f : octet >> 4, 16)));
        }
        return sb.toString();
    }

    // Seven semi-octets; the last is the zone in quarter hours with its sign in bit 3 (TS 23.040 9.2.3.11)
    private static Date readTimestamp(byte[] pdu, int offset) {
        int[] f = new int[7];
        for (int k = 0; k < 7; k++) {
            int octet = pdu[offset + k] & 0xff;
            f[k] = (octet & (k == 6 ? 0x07 : 0x0f)) * 10 + (octet >> 4);
        }
        int quarters = (pdu[offset + 6] & 0x08) != 0 ? -f[6] : f[6];
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendar.clear();
        calendar.set(2000 + f[0], f[1] - 1, f[2], f[3], f[4], f[5]);
        return new Date(calendar.getTimeInMillis() - quarters * 15 * 60000L);
    }

    public String getOriginatingAddress() {
        return originatingAddress;
    }

    public int getAddressType() {
        return addressType;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    /** TP-MMS, TP-LP, TP-SRI, TP-UDHI and TP-RP: the first octet without TP-MTI. */
    public int getFlagBits() {
        return getFirstOctet() & ~0x03;
    }

    public boolean hasFlags() {
        return getFlagBits() != 0;
    }

    public boolean hasConcatHeader() {
        return getConcatHeader() != null;
    }

    public ConcatHeader getConcatInfo() {
        return getConcatHeader();
    }

    /** Reference shared by the parts of a concatenated message; 0 when not concatenated. */
    public int getReferenceNumber() {
        return hasConcatHeader() ? getConcatHeader().getReference() : 0;
    }

    /** This part's number, counted from 1; 0 when not concatenated. */
    public int getConcatPartNumber() {
        return hasConcatHeader() ? getConcatHeader().getPartNumber() : 0;
    }

    /** TP-UD: the header (if any) followed by the user data as coded. */
    public byte[] getRawUserData() {
        if (rawUserData != null) {
            return rawUserData;
        }
        byte[] header = getUserDataHeaderBytes();
        byte[] body;
        switch (PduUtils.getEncodingFromDcs(getDcs())) {
            case 0:
                return PduUtils.joinHeaderAndBody(header, PduUtils.encodeGsm7(getUserText()));
            case 8:
                body = PduUtils.encodeUcs2(getUserText());
                break;
            default:
                body = hasBinaryUserData() ? getBinaryUserData() : PduUtils.hexToBytes(getUserText());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(header);
        out.writeBytes(body);
        return out.toByteArray();
    }

    /** The user data header with its length octet; empty without one. */
    public byte[] getUserDataHeaderBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (hasUdh()) {
            out.write(getUdhLength() - 1);
            for (Iterator<InfoElement> it = getInfoElements(); it.hasNext();) {
                InfoElement element = it.next();
                out.write(element.getId());
                out.write(element.getLength());
                out.writeBytes(element.getData());
            }
        }
        return out.toByteArray();
    }

    /** TP-UD octets after the header (for 7-bit text they begin with the fill bits). */
    public byte[] getUserDataBytes() {
        byte[] raw = getRawUserData();
        return Arrays.copyOfRange(raw, getUserDataLength(), raw.length);
    }
}
