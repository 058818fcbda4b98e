/*
 * Downloads one URL in a background task, times the transfer and reports throughput progress to a
 * listener. doInBackground passes the first URL to downloadFile. downloadFile reads the body in
 * 4096-byte chunks, sends a progress update at most about once per second, and stops early on
 * timeout or cancellation. A static counter shared by all download tasks goes up in onPreExecute
 * and down as each download ends, so only the last task to finish sends the final 100 percent
 * update. onPostExecute passes the byte count, elapsed nanoseconds and status to the listener.
 */
package com.fendatro.smartconnect.connection.speedtest;

import com.sollevel.util.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

class DownloadTask extends ConnectionQualityTask<URL, Integer, SpeedTestResult> {

    /**
     * Shared by every DownloadTask; counts downloads that have passed onPreExecute and not yet
     * ended, and so decides which task sends the final update.
     */
    private static final AtomicInteger activeTasks = new AtomicInteger();
    private static String TAG2 = "OM.DownloadAsyncTask";
    /**
     * Whole seconds allowed before a running download is cut short; compared against truncated
     * elapsed seconds.
     */
    private final long timeoutSeconds;
    /**
     * May be null, in which case every callback is skipped.
     */
    private DownloadProgressListener listener;

    public DownloadTask(DownloadProgressListener listener, long timeoutSeconds) {
        this.listener = listener;
        this.timeoutSeconds = timeoutSeconds;
    }

    /**
     * Returns bytes read and elapsed nanoseconds. Status is false only when an exception hits
     * before any byte arrives, so a partly read body still counts as success. Returns null when
     * cancelled.
     */
    private SpeedTestResult downloadFile(URL url) {
        Logger.info(TAG2, "downloadFile: ", url.toString());
        boolean status = true;
        long timeTaken = 0;

        long dataSize = 0;

        HttpURLConnection urlConnection = null;
        BufferedInputStream bufferedInputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;

        try {
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(4000); // 4 seconds
            urlConnection.connect();

            bufferedInputStream = new BufferedInputStream(urlConnection.getInputStream());
            int contentLength = urlConnection.getContentLength();

            byte[] bytes = new byte[4096];
            int count;

            long startTime = System.nanoTime();

            // timestamp of when the last progress update was sent out
            long lastTimeStamp = startTime;
            // set after a progress update, the timestamp is taken on the next read
            boolean progressReported = false;
            // read returns -1 at end of stream, which ends the loop.
            while ((count = bufferedInputStream.read(bytes)) > 0) {
                // Restarts the one-second window on the read after a report: a report at 1.2 s
                // followed by a read at 1.25 s makes the next report due at 2.25 s or later.
                if (progressReported) {
                    lastTimeStamp = System.nanoTime();
                }
                byteArrayOutputStream = new ByteArrayOutputStream();
                byteArrayOutputStream.write(bytes, 0, count);
                dataSize += count;

                long now = System.nanoTime();
                timeTaken = now - startTime;
                // Percent of the advertised length; 2048 of 8192 bytes gives 25.
                int progress = (int) ((dataSize * 100) / contentLength);
                long timeTakenSeconds = TimeUnit.NANOSECONDS.toSeconds(timeTaken);
                // toSeconds truncates, so with timeoutSeconds 10 an elapsed 10.9 s gives 10 and
                // the loop continues, while 11.0 s gives 11 and ends the download.
                if (timeTakenSeconds > timeoutSeconds) {
                    // the timeout met before we finished the download
                    // so report that
                    Logger.info(TAG2, "download timeout");
                    // this task no longer counts as active
                    int activeCount = activeTasks.getAndDecrement();
                    // The counter is lowered here because the early return skips the decrement
                    // after the finally block; the value before decrementing goes to
                    // getDeltaProgress.
                    int downloadProgress = getDeltaProgress(activeCount, progress);
                    reportProgress(dataSize, timeTaken, downloadProgress);
                    closeBufferedStream(bufferedInputStream);
                    closeByteStream(byteArrayOutputStream);
                    // A timed-out download is still reported with status true and the bytes read
                    // so far.
                    return new SpeedTestResult(dataSize, timeTaken, true);
                }

                long nanosSinceLastTimeStamp = now - lastTimeStamp;
                if (TimeUnit.NANOSECONDS.toSeconds(nanosSinceLastTimeStamp) >= 1) {
                    reportProgress(dataSize, timeTaken, progress);
                    progressReported = true;
                } else {
                    progressReported = false;
                }

                closeByteStream(byteArrayOutputStream);
                // Cancellation is checked once per chunk. Zeroing the shared counter means no task
                // still running sees 1 at its final decrement, so none sends the 100 percent
                // update.
                if (isCancelled()) {
                    Logger.info(TAG2, "cancelled download");
                    activeTasks.set(0);
                    closeBufferedStream(bufferedInputStream);
                    return null;
                }
            }

            timeTaken = System.nanoTime() - startTime;
            closeBufferedStream(bufferedInputStream);
            status = true;


        } catch (IOException e) {
            if (dataSize == 0) status = false;
            Logger.error(TAG2, String.format("IOException", e.getMessage()));
        } catch (OutOfMemoryError e) {
            if (dataSize == 0) status = false;
            Logger.error(TAG2, String.format("OutOfMemoryError", e.getMessage()));
        } finally {
            // Runs on every path, including the early timeout and cancel returns.
            if (urlConnection != null) urlConnection.disconnect();
        }
        // the last active download task to complete
        // must send the finished notification
        if (activeTasks.getAndDecrement() == 1) {
            reportProgress(dataSize, timeTaken, 100);
        }
        return new SpeedTestResult(dataSize, timeTaken, status);
    }

    private void reportProgress(long data, long timeTaken, int progress) {
        // Reads the field once so the null check and the call use the same reference.
        DownloadProgressListener listener = this.listener;
        if (listener != null) {
            listener.onDownloadProgress(data, timeTaken, progress);
        }
    }

    private void closeBufferedStream(BufferedInputStream bufferedInputStream) {
        if (bufferedInputStream != null) {
            try {
                bufferedInputStream.close();
            } catch (Exception ex) {
                Logger.error(TAG2, "Exception:", ex.getMessage());
            }
        }
    }

    private void closeByteStream(ByteArrayOutputStream byteArrayOutputStream) {
        if (byteArrayOutputStream != null) {
            try {
                byteArrayOutputStream.close();
            } catch (Exception ex) {
                Logger.error(TAG2, "Exception:", ex.getMessage());
            }
        }
    }

    @Override
    protected SpeedTestResult doInBackground(URL... params) {
        // Only the first URL is used; an empty array throws ArrayIndexOutOfBoundsException.
        return downloadFile(params[0]);
    }

    @Override
    protected void onPostExecute(SpeedTestResult result) {
        super.onPostExecute(result);
        if (listener != null) {
            long data = 0;
            long timeTaken = 0;
            boolean status = false;
            // A null result, as returned on cancellation, is reported as zero bytes, zero time and
            // status false.
            if (result != null) {
                data = result.getDataBytes();
                timeTaken = result.getTimeTaken();
                status = result.getStatus();
            }
            Logger.info(TAG2, "download data: ", Long.toString(data), "timeTaken: ", Long.toString(timeTaken), "result: ", Boolean.toString(status));
            listener.onDownloadTestComplete(data, timeTaken, status);
        }
    }

    @Override
    protected void onPreExecute() {
        // Must run before downloadFile for each task, since the end of every download lowers this
        // count.
        super.onPreExecute();
        // counts the active download tasks
        activeTasks.getAndIncrement();
    }
}
