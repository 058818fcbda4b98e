package com.fendatro.smartconnect.upload;

/**
 * Told how a log upload went: 1 nothing to upload or not allowed, 2 failed, 3 uploaded.
 */
public interface UploadListener {
    /**
     * status is 1, 2 or 3 as listed above; only 3 means uploaded.
     */
    void onUploadStatus(int status, UploadResult result);
}
