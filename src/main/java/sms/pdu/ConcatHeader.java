package sms.pdu;

/**
 * Concatenated short message element (TS 23.040 9.2.3.24.1 and 9.2.3.24.8): a reference shared by
 * all parts, the total number of parts and this part's sequence number, each counted from 1.
 * Element 0x00 carries an 8-bit reference, element 0x08 a 16-bit one.
 */
public class ConcatHeader extends InfoElement {
    public static final int IEI_8BIT_REFERENCE = 0x00;
    public static final int IEI_16BIT_REFERENCE = 0x08;

    private int reference;
    private int totalParts;
    private int partNumber;

    public ConcatHeader(int id, int reference, int totalParts, int partNumber) {
        super(id, null);
        this.reference = reference;
        this.totalParts = totalParts;
        this.partNumber = partNumber;
    }

    /**
     * A new element whose total is filled in later with setTotalParts. References above 255 need
     * the 16-bit element; anything else (also -1) is written as one octet.
     */
    public static ConcatHeader forReferenceAndPart(int reference, int partNumber) {
        int id = reference > 0xff ? IEI_16BIT_REFERENCE : IEI_8BIT_REFERENCE;
        return new ConcatHeader(id, reference, 0, partNumber);
    }

    @Override
    public byte[] getData() {
        if (getId() == IEI_16BIT_REFERENCE) {
            return new byte[] {(byte) (reference >> 8), (byte) reference, (byte) totalParts, (byte) partNumber};
        }
        return new byte[] {(byte) reference, (byte) totalParts, (byte) partNumber};
    }

    public int getReference() {
        return reference;
    }

    public void setReference(int reference) {
        this.reference = reference;
    }

    public int getTotalParts() {
        return totalParts;
    }

    public void setTotalParts(int totalParts) {
        this.totalParts = totalParts;
    }

    public int getPartNumber() {
        return partNumber;
    }

    public void setPartNumber(int partNumber) {
        this.partNumber = partNumber;
    }
}
