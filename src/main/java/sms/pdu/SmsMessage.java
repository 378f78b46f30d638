/*
 * Holds an SMS message's text, addresses, references and raw header and data as hex. It is filled
 * either from a decoded deliver PDU or from plain values. The PDU constructor maps the DCS to an
 * Encoding and copies flags, concatenation, header and escape state; the other constructors set
 * only text, validity and addresses.
 */
package sms.pdu;

import java.util.Date;

public class SmsMessage extends Sms {
	private static final long SERIAL_VERSION = 1L;

	String recipient;
	int validityPeriod;
	String text;
	int messageRef;
	int protocolId;
	int flags;
	// comma separated list of part numbers
	String parts;
	String userDataHeader;
	String userData;
	Address serviceCentre;
	// 7-bit only: set when the last unpacked septet is an escape character
	boolean escaped;

	/**
	 * Builds an inbound message from a deliver PDU, with the given text and validity period.
	 */
	public SmsMessage(DeliverPdu pdu, String text, int validity) {
		super(Direction.Inbound, null, null, null);

		setText(text);
		setValidityPeriod(validity);
		setMessageRef(0);
		setProtocolId(0);
		setFlags(0);
		// Resets the part list to an empty string so that later appends have a non-null base.
		addPart(-1);

		// Encoding codes 0, 4 and 8 map to 7-bit, 8-bit and UCS2; any other code leaves the
		// encoding as the superclass set it.
		switch (PduUtils.getEncodingFromDcs(pdu.getDcs())) {
			case 0:
				this.setEncoding(Encoding.Enc7);
				break;
			case 4:
				this.setEncoding(Encoding.Enc8);
				break;
			case 8:
				this.setEncoding(Encoding.EncUcs2);
				break;
			default:
		}

		setAddress(new Address(pdu.getOriginatingAddress()));
		setTimestamp(pdu.getTimestamp());
		setServiceCentre(new Address(pdu.getSmscAddress()));

		// The origin address is built from the PDU's user text.
		setOriginAddress(new OriginAddress(pdu.getUserText()));

		// With flags present, the reference, protocol id and flags are replaced by the PDU's
		// reference number, part count and flag bits.
		if (pdu.hasFlags()) {
			setMessageRef(pdu.getReferenceNumber());
			setProtocolId(pdu.getPartCount());
			setFlags(pdu.getFlagBits());
		}

		if (pdu.hasConcatHeader()) {
			this.setConcatHeader(pdu.getConcatInfo());
			this.setConcatPartNumber(pdu.getConcatPartNumber());
		}

		// Without a header, userDataHeader stays null.
		if (pdu.hasUdh()) {
			this.userDataHeader = PduUtils.toHexString(pdu.getUserDataHeaderBytes());
		}

		this.userData = PduUtils.toHexString(pdu.getUserDataBytes());
		// Only 7-bit data is unpacked to check for a trailing 0x1b escape; when the last septet is
		// anything else, escaped keeps its prior value, which is false on a new object.
		if (this.getEncoding() == Encoding.Enc7) {
			byte[] septets = PduUtils.unpackGsm7(pdu.getRawUserData());
			if (septets.length == 0) {
				this.escaped = false;
			} else if (septets[septets.length - 1] == 0x1b) {
				this.escaped = true;
			}
		}
	}

	public SmsMessage(String originaddr, String toAddr, Date timestamp, String text, int validity) {
		// Does not reset parts, so it stays null until addPart(-1) is called.
		super(Direction.Inbound, null, null, null);
		setText(text);
		setValidityPeriod(validity);
		setAddress(new Address(originaddr));
		setOriginAddress(new OriginAddress(toAddr));
		setTimestamp(timestamp);
	}

	public SmsMessage(Sms.Direction direction, String text, int validity) {
		super(direction, null, null, null);
		this.setAddress(new Address());
		this.setValidityPeriod(validity);
		this.setText(text);
		this.setMessageRef(0);
		this.setProtocolId(0);
		this.setFlags(0);
		this.addPart(-1);
		this.setServiceCentre(new Address());
	}

	public String getRecipient() {
		return recipient;
	}

	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	public int getValidityPeriod() {
		return validityPeriod;
	}

	public void setValidityPeriod(int validityPeriod) {
		this.validityPeriod = validityPeriod;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public int getMessageRef() {
		return messageRef;
	}

	public void setMessageRef(int messageRef) {
		this.messageRef = messageRef;
	}

	public int getProtocolId() {
		return protocolId;
	}

	public void setProtocolId(int protocolId) {
		this.protocolId = protocolId;
	}

	public String getParts() {
		return parts;
	}

	// -1 resets the list
	public void addPart(int part) {
		// After a reset, adding 3 and then 5 gives "3,5".
		if (part == -1) {
			parts = "";
		} else {
			parts += (parts.length() == 0 ? "" : ",") + part;
		}
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public String getUserDataHeader() {
		return this.userDataHeader;
	}

	public String getUserData() {
		return this.userData;
	}

	public void setServiceCentre(Address serviceCentreAddr) {
		this.serviceCentre = serviceCentreAddr;
	}

	public boolean getEscaped() {
		return this.escaped;
	}

	public void setEscaped(boolean escaped) {
		this.escaped = escaped;
	}

	@Override
	public String describe() {
		// Joins origin text, timestamp text and address value with hyphens before display
		// encoding.
		return encodeForDisplay(String.format("%s-%s-%s", this.getOriginText(), this.getTimestampText(), this.getAddress().getValue()));
	}

	@Override
	public String toDebugString() {
		return String.format("[%s @ %s]", this.getAddressText(), this.getOriginText());
	}
}
