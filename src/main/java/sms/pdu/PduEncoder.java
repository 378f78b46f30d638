/*
 * Serialises deliver, submit and status-report PDUs into bytes or a hex string by writing fields
 * in order into the shared out stream. The public encode methods reset out and the patch state,
 * then dispatch on the PDU type to one writer. Each writer emits the SMSC field and the first
 * octet, then its own fields. Submit and deliver writers end with user data, sliced to one part by
 * partNo, and may add a concatenation element to the message along the way. When a new element is
 * added, the first octet already in the stream is overwritten afterwards from the message, at the
 * index recorded by writeDataHeader.
 */
package sms.pdu;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

public class PduEncoder {
    /**
     * Target of every write; each encode call replaces it with a fresh stream, so its contents
     * belong to the latest call only.
     */
    public ByteArrayOutputStream out;
    // index of the first octet, patched once a concatenation header has been added
    private int markerIndex;
    /**
     * Set by writeConcatInfo when it adds a new concatenation element; tells the encode methods to
     * rewrite the first octet once all fields are written.
     */
    private boolean patchPending;

    public PduEncoder() {
        // 0xffffffff is -1 as an int, meaning no first-octet position is recorded yet.
        this.markerIndex = 0xffffffff;
        this.patchPending = false;
    }

    protected void writeAddress(Pdu message) throws Exception {
        // A null SMSC address is written as a single zero length octet.
        if (message.getSmscAddress() != null) {
            this.writeBcdDigits(message.getSmscAddress(), message.getSmscType(), message.getSmscLength());
        } else {
            this.writeByte(0);
        }
    }

    protected void writeDataHeader(Pdu message) {
        // Records where the first octet lands: the SMSC length byte plus smscLength further octets
        // precede it, so a zero SMSC length gives index 1.
        this.markerIndex = message.getSmscLength() + 1;
        this.writeByte(message.getFirstOctet());
    }

    protected void writeRelativeValidity(int validity) {
        // -1 is written as 0xff without going through the bands below.
        if (validity == 0xffffffff) {
            this.out.write(0xff);
            return;
        }
        // Maps the value, taken as hours, to the one-octet relative format band by band: 6 gives
        // 6*12-1 = 71, 18 gives (18-12)*2+143 = 155, 48 gives 48/24+166 = 168, 1000 gives
        // 1000/168+192 = 197; integer division rounds the last two bands down.
        this.out.write((validity <= 12 ? ((validity * 12) - 1) : ((validity <= 24) ? (((validity - 12) * 2) + 143) : ((validity <= 720) ? ((validity / 24) + 166) : ((validity / 168) + 192)))));
    }

    protected void writeTimestamp(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Year is stored as its offset from 2000 so that it fits two semi-octet digits.
        int yy = calendar.get(Calendar.YEAR) - 2000;
        // Calendar months are zero-based, so one is added.
        int mo = calendar.get(Calendar.MONTH) + 1;
        int dd = calendar.get(Calendar.DAY_OF_MONTH);
        int hh = calendar.get(Calendar.HOUR_OF_DAY);
        int mi = calendar.get(Calendar.MINUTE);
        int ss = calendar.get(Calendar.SECOND);
        // The offset comes from the calendar's default time zone at that instant, so daylight
        // saving is included.
        TimeZone defaultTZ = calendar.getTimeZone();
        // Offset in quarter hours: +2 hours is 120 minutes, which gives 8.
        int offsetQuarterHours = (defaultTZ.getOffset(date.getTime()) / 60000) / 15;
        if (offsetQuarterHours < 0) {
            // A negative offset sets bit 7 as a sign: -5 hours is -20, which is stored as 128 + 20
            // = 148.
            offsetQuarterHours = 128 - offsetQuarterHours;
        }
        this.out.write(PduUtils.encodeSemiOctet(yy));
        this.out.write(PduUtils.encodeSemiOctet(mo));
        this.out.write(PduUtils.encodeSemiOctet(dd));
        this.out.write(PduUtils.encodeSemiOctet(hh));
        this.out.write(PduUtils.encodeSemiOctet(mi));
        this.out.write(PduUtils.encodeSemiOctet(ss));
        this.out.write(PduUtils.encodeSemiOctet(offsetQuarterHours));
    }

    protected void writeAddressField(String address, int type, int length) throws Exception {
        switch(PduUtils.getAddressTypeKind(type))
        {
            // Alphanumeric address kind: the text is packed as GSM 7-bit, and the length octet
            // counts semi-octets, so 7 packed bytes give 14.
            case 0x50:
                byte[] septets = PduUtils.encodeGsm7(address);
                byte[] packed = PduUtils.joinHeaderAndBody(null, septets);
                this.out.write(packed.length * 2);
                this.out.write(type);
                this.out.write(packed);
                break;
            default:
                // Callers pass the address's character count as length, so for BCD it is the digit
                // count.
                this.writeBcdDigits(address, type, length);
                break;
        }
    }

    protected void writeBcdDigits(String addr, int type, int length) throws Exception {
        this.out.write(length);
        this.out.write(type);
        // An odd digit count is padded with F so that every octet holds two digits.
        if ((addr.length() % 2) == 1) {
            addr = addr + "F";
        }
        int octet = 0;
        for (int i = 0; i < addr.length(); i++) {
            char digit = addr.charAt(i);
            // Digits are swapped within each octet: the first goes in the low nibble and the
            // second in the high, so "12345" becomes 0x21, 0x43, 0xF5.
            if ((i % 2) == 1) {
                // Digits are parsed as hex, so F pads cleanly, and any non-hex character throws
                // NumberFormatException.
                octet = (((Integer.parseInt(Character.toString(digit), 16) << 4)) | octet);
                this.out.write(octet);
                octet = 0;
            } else {
                octet = ((Integer.parseInt(Character.toString(digit), 16) & 0x0f) | octet);
            }
        }
    }

    protected void writeUserData(Pdu message, int refNo, int partNo) {
        int dcs = message.getDcs();
        try {
            // Encoding codes 4, 0 and 8 select the 8-bit, 7-bit and UCS2 writers.
            switch(PduUtils.getEncodingFromDcs(dcs))
            {
                case 4:
                    writeEightBit(message, refNo, partNo);
                    break;
                case 0:
                    writeSevenBit(message, refNo, partNo);
                    break;
                case 8:
                    writeUcs2(message, refNo, partNo);
                    break;
                default:
                    throw new RuntimeException("Invalid DCS encoding: " + PduUtils.getEncodingFromDcs(dcs));
            }
        } catch (Exception ex) {
            // Every failure, including the invalid-encoding exception above, is rethrown
            // unchecked.
            throw new RuntimeException(ex);
        }
    }

    protected void writeUdh(Pdu message) throws IOException {
        this.writeUdhTo(message, this.out);
    }

    protected void writeUdhTo(Pdu message, ByteArrayOutputStream os) throws IOException {
        // The length octet excludes itself, hence udhLength - 1; each element then follows as id,
        // length and data.
        os.write(message.getUdhLength() - 1);
        java.util.Iterator iter = message.getInfoElements();
        while (iter.hasNext()) {
            InfoElement ie = (InfoElement) iter.next();
            os.write(ie.getId());
            os.write(ie.getLength());
            os.write(ie.getData());
        }
    }

    /**
     * Returns where part partNo starts in the payload at charCount units per part, and records the
     * total part count on an existing concatenation header.
     */
    protected int computePartOffset(Pdu message, int charCount, int partNo) {
        int maxParts;
        if (!message.hasBinaryUserData()) {
            // maxParts is length over charCount, rounded up: 280 over 140 gives 2, 281 gives 3.
            maxParts = ((message.getUserText().length() / (PduUtils.getEncodingFromDcs(message.getDcs()) == 4 ? 2 : 1)) + charCount - 1) / charCount;
        } else {
            // Binary payloads count bytes directly: 200 bytes at 134 per part gives 2 parts.
            maxParts = (message.getBinaryUserData().length + charCount - 1) / charCount;
        }
        // The total is only recorded for a positive part number; encodeHex passes -1.
        if (message.hasUdh() && (message.getConcatHeader() != null) && (partNo > 0)) {
            message.getConcatHeader().setTotalParts(maxParts);
        }
        int partOffset = 0;
        // A single part, or a partNo of 0 or less, starts at offset 0.
        if ((maxParts > 1) && (partNo > 0)) {
            if (partNo > maxParts) {
                throw new RuntimeException("Invalid partNo: " + partNo + ", maxParts=" + maxParts);
            }
            // Part 2 at 134 per part starts at offset 134.
            partOffset = (partNo - 1) * charCount;
        }
        return partOffset;
    }

    protected void writeConcatInfo(Pdu message, int charCount, int singlePartMax, int concatPartMax, int refNo, int partNo) {
        // The condition reduces to charCount exceeding both concatPartMax and singlePartMax; only
        // then is a concatenation element set up.
        if (charCount > concatPartMax &&
            (charCount <= concatPartMax || charCount > singlePartMax)) {
            // An existing element is reused with the new reference and part number; a new one also
            // marks the first octet for patching.
            if (message.getConcatHeader() != null) {
                message.getConcatHeader().setReference(refNo);
                message.getConcatHeader().setPartNumber(partNo);
            } else {
                message.addInfoElement(ConcatHeader.forReferenceAndPart(refNo, partNo));
                this.patchPending = true;
            }
        }
    }

    /**
     * Returns the current header length plus the fixed overhead from UdhConstants, or that
     * overhead plus one octet for the header's own length byte when the message has no header yet.
     */
    protected int computeHeaderLength(Pdu message) {
        int udhLength = message.getUserDataLength();
        if (udhLength == 0) {
            return UdhConstants.getHeaderOverhead() + 1;
        }
        return (udhLength + UdhConstants.getHeaderOverhead());
    }

    protected void writeSevenBit(Pdu message, int refNo, int partNo) throws Exception {
        byte[] septets = PduUtils.encodeGsm7(message.getUserText());
        // Header octets are converted to septets because the 7-bit limit of 160 counts septets.
        int headerLength = PduUtils.octetsToSeptets(computeHeaderLength(message));
        int singlePartMax = 160 - PduUtils.octetsToSeptets(message.getUserDataLength());
        int concatPartMax = 160 - headerLength;
        this.writeConcatInfo(message, septets.length, singlePartMax, concatPartMax, refNo, partNo);
        // Recomputed from the message's header length after writeConcatInfo, which may have just
        // added the concatenation element, so the slice matches the header actually written.
        concatPartMax = 160 - PduUtils.octetsToSeptets(message.getUserDataLength());
        byte[] body = this.extractPart(message, concatPartMax, partNo);
        // For 7-bit, UDL counts septets: header septets plus body septets.
        int udl = PduUtils.octetsToSeptets(message.getUserDataLength()) + body.length;
        this.out.write(udl);
        byte[] header = null;
        if (message.hasUdh()) {
            ByteArrayOutputStream mem = new ByteArrayOutputStream();
            this.writeUdhTo(message, mem);
            header = mem.toByteArray();
        }
        // Header and septets are packed together into octets by joinHeaderAndBody.
        byte[] userData = PduUtils.joinHeaderAndBody(header, body);
        this.out.write(userData);
    }

    /**
     * Re-encodes the text and returns the septets of part partNo at charCount per part; the last
     * part is shorter, so 200 septets at 153 per part gives part 2 a length of 47.
     */
    private byte[] extractPart(Pdu message, int charCount, int partNo) {
        byte[] septets = PduUtils.encodeGsm7(message.getUserText());
        int maxParts = (septets.length + charCount - 1) / charCount;
        if (message.hasUdh() && (message.getConcatHeader() != null) && (partNo > 0)) {
            message.getConcatHeader().setTotalParts(maxParts);
        }
        int partOffset = 0;
        if ((maxParts > 1) && (partNo > 0)) {
            if (partNo > maxParts) {
                throw new RuntimeException("Invalid partNo: " + partNo + ", maxParts=" + maxParts);
            }
            partOffset = (partNo - 1) * charCount;
        }
        byte[] part = new byte[Math.min(charCount, septets.length - partOffset)];
        System.arraycopy(septets, partOffset, part, 0, part.length);
        return part;
    }

    protected void writeEightBit(Pdu message, int refNo, int partNo) throws Exception {
        byte[] bytes = null;
        if (message.hasBinaryUserData()) {
            bytes = message.getBinaryUserData();
        } else {
            // Text is read as hex, two characters per byte, which is why computePartOffset halves
            // the text length for 8-bit.
            bytes = PduUtils.hexToBytes(message.getUserText());
        }
        int headerLength = this.computeHeaderLength(message);
        int singlePartMax = 140 - message.getUserDataLength();
        int concatPartMax = 140 - headerLength;
        this.writeConcatInfo(message, bytes.length, singlePartMax, concatPartMax, refNo, partNo);
        // Slice size uses the header length after writeConcatInfo may have enlarged it.
        int charCount = 140 - message.getUserDataLength();
        int partOffset = this.computePartOffset(message, charCount, partNo);
        byte[] part = new byte[Math.min(charCount, bytes.length - partOffset)];
        System.arraycopy(bytes, partOffset, part, 0, part.length);
        // For 8-bit, UDL counts octets: header plus part.
        int udl = message.getUserDataLength() + part.length;
        this.out.write(udl);
        if (message.hasUdh()) {
            this.writeUdhTo(message, this.out);
        }
        this.out.write(part);
    }

    protected void writeUcs2(Pdu message, int refNo, int partNo) throws Exception {
        String text = message.getUserText();
        int headerLength = this.computeHeaderLength(message);
        // UCS2 takes two octets per character, so the limits are halved: with a 6-octet header,
        // 134/2 gives 67 characters.
        int singlePartMax = (140 - message.getUserDataLength()) / 2;
        int concatPartMax = (140 - headerLength) / 2;
        this.writeConcatInfo(message, text.length(), singlePartMax, concatPartMax, refNo, partNo);
        int charCount = (140 - message.getUserDataLength()) / 2;
        int partOffset = this.computePartOffset(message, charCount, partNo);
        // Part 2 of a 100-character text at 67 per part is characters 67 to 99.
        String part = text.substring(partOffset, Math.min(partOffset + charCount, text.length()));
        int udl = message.getUserDataLength() + (part.length() * 2);
        this.out.write(udl);
        if (message.hasUdh()) {
            this.writeUdhTo(message, this.out);
        }
        this.out.write(PduUtils.encodeUcs2(part));
    }

    protected void writeByte(int b) {
        this.out.write(b);
    }

    protected void writeBytes(byte[] bytes) throws Exception {
        this.out.write(bytes);
    }

    /**
     * Encodes parts 1 through getPartCount with the same reference; the list is empty when that
     * count is below 1.
     */
    public List encodeAllHex(Pdu message, int refNo) {
        List all = new ArrayList();
        for (int partNo = 1; partNo <= message.getPartCount(); partNo++) {
            all.add(this.encodeHexPart(message, refNo, partNo));
        }
        return all;
    }

    public List encodeAllBytes(Pdu message, int refNo) {
        List all = new ArrayList();
        for (int partNo = 1; partNo <= message.getPartCount(); partNo++) {
            all.add(this.encodePartBytes(message, refNo, partNo));
        }
        return all;
    }

    /**
     * Returns null when the message reports no parts.
     */
    public byte[] encodeFirstPart(Pdu message, int refNo) {
        int partNo = 1;
        if (partNo <= message.getPartCount()) {
            return this.encodePartBytes(message, refNo, partNo);
        }
        return null;
    }

    /**
     * Passing -1 for both values keeps part offsets at 0 and leaves any total part count
     * unwritten.
     */
    public String encodeHex(Pdu message) {
        return this.encodeHexPart(message, -1, -1);
    }

    public String encodeHexPart(Pdu message, int refNo, int partNo) {
        try {
            // Resetting the stream and patch state here lets one encoder produce parts one after
            // another; overlapping calls on one instance would share these fields.
            this.out = new ByteArrayOutputStream();
            this.markerIndex = 0xffffffff;
            this.patchPending = false;

            // 0 = deliver, 1 = submit, 2 = status report
            switch (message.getPduType()) {
                case 0:
                    writeDeliverPdu((DeliverPdu) message, refNo, partNo);
                    break;
                case 1:
                    writeSubmitPdu((SubmitPdu) message, refNo, partNo);
                    break;
                case 2:
                    writeStatusReportPdu((StatusReportPdu) message);
                    break;
                // An unknown PDU type writes nothing and yields empty output.
                default:
                    break;
            }
            byte[] bytes = this.out.toByteArray();
            // Rewrites the first octet from the message, so a value changed while the
            // concatenation element was added reaches the output.
            if (this.patchPending) {
                bytes[this.markerIndex] = (byte) (message.getFirstOctet() & 0xff);
            }
            return PduUtils.toHexString(bytes);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public byte[] encodePartBytes(Pdu message, int refNo, int partNo) {
        try {
            this.out = new ByteArrayOutputStream();
            this.markerIndex = 0xffffffff;
            this.patchPending = false;

            // 0 = deliver, 1 = submit, 2 = status report
            switch (message.getPduType()) {
                case 0:
                    writeDeliverPdu((DeliverPdu) message, refNo, partNo);
                    break;
                case 1:
                    writeSubmitPdu((SubmitPdu) message, refNo, partNo);
                    break;
                case 2:
                    writeStatusReportPdu((StatusReportPdu) message);
                    break;
                default:
                    break;
            }
            byte[] bytes = this.out.toByteArray();
            if (this.patchPending) {
                bytes[this.markerIndex] = (byte) (message.getFirstOctet() & 0xff);
            }
            return bytes;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Field order: SMSC, first octet, message reference, destination address, protocol id, DCS,
     * optional validity, user data.
     */
    protected void writeSubmitPdu(SubmitPdu message, int refNo, int partNo) throws Exception {
        this.writeAddress(message);
        this.writeDataHeader(message);
        this.writeByte(message.getMessageReference());
        this.writeAddressField(message.getDestinationAddress(), message.getDestinationType(),
                message.getDestinationAddress().length());
        this.writeByte(message.getProtocolIdentifier());
        this.writeByte(message.getDcs());
        // 0x18 selects an absolute validity written as seven semi-octets, 0x10 a one-octet
        // relative value; any other format writes no validity field.
        switch (message.getValidityFormat()) {
            case 0x18: {
                this.writeTimestamp(message.getAbsoluteValidity());
                break;
            }
            case 0x10: {
                this.writeRelativeValidity(message.getRelativeValidity());
                break;
            }
            default:
                break;
        }
        this.writeUserData(message, refNo, partNo);
    }

    /**
     * Unlike submit, there is no message reference or validity; a timestamp comes before the user
     * data.
     */
    protected void writeDeliverPdu(DeliverPdu message, int refNo, int partNo) throws Exception {
        this.writeAddress(message);
        this.writeDataHeader(message);
        this.writeAddressField(message.getOriginatingAddress(), message.getAddressType(),
                message.getOriginatingAddress().length());
        this.writeByte(message.getProtocolIdentifier());
        this.writeByte(message.getDcs());
        this.writeTimestamp(message.getTimestamp());
        this.writeUserData(message, refNo, partNo);
    }

    /**
     * Has no user data, so no part selection or concatenation applies.
     */
    protected void writeStatusReportPdu(StatusReportPdu message) throws Exception {
        this.writeAddress(message);
        this.writeDataHeader(message);
        this.writeByte(message.getReportedReference());
        this.writeAddressField(message.getRecipientAddress(), message.getRecipientType(),
                message.getRecipientAddress().length());
        // Service-centre time comes first, then discharge time, each as seven semi-octets.
        this.writeTimestamp(message.getServiceCentreTimestamp());
        this.writeTimestamp(message.getDischargeTime());
        this.writeByte(message.getStatus());
    }
}
