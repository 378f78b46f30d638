package sms.pdu;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Date;

/**
 * SMS-DELIVER (TS 23.040 9.2.2.1), received by the phone: originating address, service centre
 * time stamp and user data.
 */
public class DeliverPdu extends Pdu {
    private final String originatingAddress;
    private final int addressType;
    private final Date timestamp;

    /** originatingAddress: digits without '+' (type 0x91 international) or a name (type 0xD0). */
    public DeliverPdu(String originatingAddress, int addressType, String text, int dcs, Date timestamp) {
        // TP-MMS set: no more messages waiting
        super(0x04, text, dcs);
        this.originatingAddress = originatingAddress;
        this.addressType = addressType;
        this.timestamp = timestamp;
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
            try {
                new PduEncoder().writeUdhTo(this, out);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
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
