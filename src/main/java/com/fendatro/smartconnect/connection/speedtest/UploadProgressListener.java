/*
 * Callbacks an upload test uses to report running progress and its final bytes, duration and
 * success.
 */
package com.fendatro.smartconnect.connection.speedtest;

interface UploadProgressListener {
    void onUploadProgress(long uploadBytes, long timeTaken, int bufferLength);

    void onUploadTestComplete(long downloadBytes, long timeTaken, boolean result);
}
