package com.fendatro.smartconnect.upload;

/**
 * The outcome of a log upload. The ticket id and install id that the uploader hands in are not
 * kept, as nothing reads them.
 */
public class UploadResult {
    /**
     * Either argument may be null, since the body reads neither.
     */
    public UploadResult(String ticketId, String installId) {
    }
}
