package com.fendatro.smartconnect.upload;

/**
 * The outcome of a log upload: the server's ticket id (empty when there is none) and the install
 * id of this device.
 */
public class UploadResult {
    private final String ticketId;
    private final String installId;

    public UploadResult(String ticketId, String installId) {
        this.ticketId = ticketId;
        this.installId = installId;
    }

    public String getTicketId() {
        return ticketId;
    }

    public String getInstallId() {
        return installId;
    }
}
