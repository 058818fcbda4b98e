package com.fendatro.smartconnect.upload;

/**
 * The outcome of a log upload: the server's ticket id (empty when there is none). The install id
 * that the uploader hands in is not kept, as nothing reads it.
 */
public class UploadResult {
    private final String ticketId;

    public UploadResult(String ticketId, String installId) {
        this.ticketId = ticketId;
    }

    public String getTicketId() {
        return ticketId;
    }
}
