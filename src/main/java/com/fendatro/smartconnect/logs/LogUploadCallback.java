package com.fendatro.smartconnect.logs;

import com.fendatro.smartconnect.upload.UploadListener;

/**
 * Told how the upload of logs collected on request went.
 */
public interface LogUploadCallback extends UploadListener {
}
