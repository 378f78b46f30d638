package sms.pdu;

import java.util.Date;

/**
 * SMS-SUBMIT (TS 23.040 9.2.2.2), sent by the phone: message reference, destination address and
 * an optional validity period, relative (TP-VPF 0x10) or absolute (TP-VPF 0x18).
 */
public class SubmitPdu extends Pdu {
    private int messageReference;
    private final String destinationAddress;
    private final int destinationType;
    private int relativeValidity;
    private Date absoluteValidity;

    /** destination: digits without '+' (type 0x91 international, 0x81 unknown) or a name (type 0xD0). */
    public SubmitPdu(String destinationAddress, int destinationType, String text, int dcs) {
        super(0x01, text, dcs);
        this.destinationAddress = destinationAddress;
        this.destinationType = destinationType;
    }

    public int getMessageReference() {
        return messageReference;
    }

    public void setMessageReference(int messageReference) {
        this.messageReference = messageReference;
    }

    public String getDestinationAddress() {
        return destinationAddress;
    }

    public int getDestinationType() {
        return destinationType;
    }

    /** TP-VPF bits of the first octet: 0x00 none, 0x10 relative, 0x18 absolute. */
    public int getValidityFormat() {
        return firstOctet & 0x18;
    }

    public int getRelativeValidity() {
        return relativeValidity;
    }

    /** Validity in hours from submission; -1 for the longest period. */
    public void setRelativeValidity(int hours) {
        this.relativeValidity = hours;
        this.firstOctet = (firstOctet & ~0x18) | 0x10;
    }

    public Date getAbsoluteValidity() {
        return absoluteValidity;
    }

    public void setAbsoluteValidity(Date until) {
        this.absoluteValidity = until;
        this.firstOctet = firstOctet | 0x18;
    }
}
