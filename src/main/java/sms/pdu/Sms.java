package sms.pdu;

import java.text.SimpleDateFormat;
import java.util.Date;

/** A short message as the application keeps it: direction, addresses, time and text encoding. */
public abstract class Sms {
    public enum Direction {
        Inbound,
        Outbound
    }

    /** Alphabet of the user data (TS 23.038 4): GSM 7-bit default, 8-bit data or UCS-2. */
    public enum Encoding {
        Enc7,
        Enc8,
        EncUcs2
    }

    private final Direction direction;
    private Address address;
    private OriginAddress originAddress;
    private Date timestamp;
    private Encoding encoding = Encoding.Enc7;
    private ConcatHeader concatHeader;
    private int concatPartNumber;

    protected Sms(Direction direction, Address address, OriginAddress originAddress, Date timestamp) {
        this.direction = direction;
        this.address = address;
        this.originAddress = originAddress;
        this.timestamp = timestamp;
    }

    public abstract String describe();

    public abstract String toDebugString();

    /** Writes control characters (line breaks, tabs, ESC) as \\uXXXX so the text stays on one line. */
    public String encodeForDisplay(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (Character.isISOControl(c)) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public String getAddressText() {
        return textOf(address);
    }

    public void setOriginAddress(OriginAddress originAddress) {
        this.originAddress = originAddress;
    }

    public String getOriginText() {
        return textOf(originAddress);
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    /** The time as yyyyMMddHHmmss in the default time zone, or "" when there is none. */
    public String getTimestampText() {
        return timestamp == null ? "" : new SimpleDateFormat("yyyyMMddHHmmss").format(timestamp);
    }

    public Encoding getEncoding() {
        return encoding;
    }

    public void setEncoding(Encoding encoding) {
        this.encoding = encoding;
    }

    public void setConcatHeader(ConcatHeader concatHeader) {
        this.concatHeader = concatHeader;
    }

    public int getConcatPartNumber() {
        return concatPartNumber;
    }

    public void setConcatPartNumber(int concatPartNumber) {
        this.concatPartNumber = concatPartNumber;
    }

    private static String textOf(Address a) {
        return (a == null || a.getValue() == null) ? "" : a.getValue();
    }
}
