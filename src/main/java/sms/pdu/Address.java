package sms.pdu;

/** An address of a message as text (a number or an alphanumeric name); empty when null. */
public class Address {
    private final String value;

    public Address() {
        this(null);
    }

    public Address(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
