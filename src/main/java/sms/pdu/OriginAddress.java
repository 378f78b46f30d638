package sms.pdu;

/** The origin of a message, kept beside its address. */
public class OriginAddress extends Address {
    public OriginAddress(String value) {
        super(value);
    }
}
