package sms.pdu;

/**
 * One information element of a user data header (TS 23.040 9.2.3.24): an identifier, a length
 * and the element's data octets.
 */
public class InfoElement {
    private final int id;
    private final byte[] data;

    public InfoElement(int id, byte[] data) {
        this.id = id;
        this.data = data;
    }

    public int getId() {
        return id;
    }

    public int getLength() {
        return getData().length;
    }

    public byte[] getData() {
        return data;
    }
}
