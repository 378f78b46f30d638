package sms.pdu;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Fields that SMS-SUBMIT, SMS-DELIVER and SMS-STATUS-REPORT share (TS 23.040 9.2.2): service
 * centre address, first octet, protocol identifier, data coding scheme and user data with its
 * header elements. Text for the 8-bit coding is hex unless binary user data is set.
 */
public abstract class Pdu {
    private String smscAddress;
    private int smscType;
    // first octet without TP-UDHI, which follows from the header elements
    protected int firstOctet;
    protected int protocolIdentifier;
    private final int dcs;
    private final String userText;
    private byte[] binaryUserData;
    private final List<InfoElement> infoElements = new ArrayList<>();

    protected Pdu(int firstOctet, String userText, int dcs) {
        this.firstOctet = firstOctet;
        this.userText = userText;
        this.dcs = dcs;
    }

    /** Service centre number as digits (no '+') and its type octet, e.g. 0x91 for international. */
    public void setSmscAddress(String digits, int type) {
        this.smscAddress = digits;
        this.smscType = type;
    }

    public String getSmscAddress() {
        return smscAddress;
    }

    public int getSmscType() {
        return smscType;
    }

    /** Octets after the SMSC length octet: the type octet and the BCD digits; 0 without an SMSC. */
    public int getSmscLength() {
        return smscAddress == null ? 0 : (smscAddress.length() + 1) / 2 + 1;
    }

    /** TP-MTI: 0 = deliver, 1 = submit, 2 = status report. */
    public int getPduType() {
        return firstOctet & 0x03;
    }

    public int getFirstOctet() {
        return hasUdh() ? firstOctet | 0x40 : firstOctet & ~0x40;
    }

    public int getProtocolIdentifier() {
        return protocolIdentifier;
    }

    public int getDcs() {
        return dcs;
    }

    public String getUserText() {
        return userText;
    }

    public boolean hasBinaryUserData() {
        return binaryUserData != null;
    }

    public byte[] getBinaryUserData() {
        return binaryUserData;
    }

    public void addInfoElement(InfoElement element) {
        infoElements.add(element);
    }

    public Iterator<InfoElement> getInfoElements() {
        return infoElements.iterator();
    }

    public boolean hasUdh() {
        return !infoElements.isEmpty();
    }

    public ConcatHeader getConcatHeader() {
        for (InfoElement element : infoElements) {
            if (element instanceof ConcatHeader) {
                return (ConcatHeader) element;
            }
        }
        return null;
    }

    /**
     * Octets of the whole user data header, its length octet included (UDHL + 1), or 0 without
     * a header.
     */
    public int getUserDataLength() {
        if (infoElements.isEmpty()) {
            return 0;
        }
        int length = 1;
        for (InfoElement element : infoElements) {
            length += 2 + element.getLength();
        }
        return length;
    }

    /** Same as getUserDataLength(). */
    public int getUdhLength() {
        return getUserDataLength();
    }

    /**
     * Number of PDUs the message takes: the total of its concatenation header once set, else
     * what PduEncoder will split the text into (one part, or length / part capacity + 1).
     */
    public int getPartCount() {
        ConcatHeader concat = getConcatHeader();
        if (concat != null && concat.getTotalParts() > 0) {
            return concat.getTotalParts();
        }
        int header = getUserDataLength();
        int withConcat = concat != null ? header
                : (header == 0 ? UdhConstants.getHeaderOverhead() + 1 : header + UdhConstants.getHeaderOverhead());
        int length;
        int single;
        int perPart;
        switch (PduUtils.getEncodingFromDcs(dcs)) {
            case 0:
                length = PduUtils.encodeGsm7(userText).length;
                single = 160 - PduUtils.octetsToSeptets(header);
                perPart = 160 - PduUtils.octetsToSeptets(withConcat);
                break;
            case 4:
                length = hasBinaryUserData() ? binaryUserData.length : userText.length() / 2;
                single = 140 - header;
                perPart = 140 - withConcat;
                break;
            case 8:
                length = userText.length();
                single = (140 - header) / 2;
                perPart = (140 - withConcat) / 2;
                break;
            default:
                return 1;
        }
        return length <= single ? 1 : length / perPart + 1;
    }
}
