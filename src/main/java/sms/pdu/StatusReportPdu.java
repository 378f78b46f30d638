package sms.pdu;

import java.util.Date;

/**
 * SMS-STATUS-REPORT (TS 23.040 9.2.2.3), sent by the service centre about an earlier submit:
 * its message reference, recipient, service centre time stamp, discharge time and TP-Status
 * (9.2.3.15, 0 = received by the recipient).
 */
public class StatusReportPdu extends Pdu {
    private final int reportedReference;
    private final String recipientAddress;
    private final int recipientType;
    private final Date serviceCentreTimestamp;
    private final Date dischargeTime;
    private final int status;

    public StatusReportPdu(int reportedReference, String recipientAddress, int recipientType,
            Date serviceCentreTimestamp, Date dischargeTime, int status) {
        // TP-MTI 10 with TP-MMS set: no more messages waiting
        super(0x06, null, 0);
        this.reportedReference = reportedReference;
        this.recipientAddress = recipientAddress;
        this.recipientType = recipientType;
        this.serviceCentreTimestamp = serviceCentreTimestamp;
        this.dischargeTime = dischargeTime;
        this.status = status;
    }

    /** A status report carries no user data here, so it is always one PDU. */
    @Override
    public int getPartCount() {
        return 1;
    }

    public int getReportedReference() {
        return reportedReference;
    }

    public String getRecipientAddress() {
        return recipientAddress;
    }

    public int getRecipientType() {
        return recipientType;
    }

    public Date getServiceCentreTimestamp() {
        return serviceCentreTimestamp;
    }

    public Date getDischargeTime() {
        return dischargeTime;
    }

    public int getStatus() {
        return status;
    }
}
