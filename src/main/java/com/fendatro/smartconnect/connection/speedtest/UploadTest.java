package com.fendatro.smartconnect.connection.speedtest;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import com.sollevel.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Class to perform upload test for a given duration and notify the results by callback interface
 */

class UploadTest {

    /**
     * Log tag shared by the outer class; the task uses its own tag.
     */
    private static String TAG = "OM." + UploadTest.class.getSimpleName();

    // buffer size for upload
    private int bufferSize = 0;
    // duration of the speed test in seconds
    private final int durationSeconds;
    private int progressPercent;
    private long elapsedNanos;
    private long uploadedBytes;
    // handler used to send status notification to the UI thread
    private final Handler handler;
    // callback interface for status notification
    private UploadProgressListener listener;
    private ProgressNotifier progressNotifier;
    private UploadTask uploadTask;
    private Timer timer;

    // class to notify the UI thread for upload progress
    private class ProgressNotifier implements Runnable {
        boolean stopped = false;
        boolean scheduled = false;

        public ProgressNotifier() {
        }

        // schedule a runnable to perform the task on UI thread
        private void schedule() {
            // Only the first call posts the runnable, because the upload loop calls this on every
            // chunk after one second. Later runs are re-posted by run() itself every 500 ms.
            if (!scheduled) {
                scheduled = true;
                handler.post(this);

                Logger.info(TAG, "schedule upload runnable");
            }
        }

        @Override
        public void run() {
            int elapsedSeconds = (int)TimeUnit.NANOSECONDS.toSeconds(elapsedNanos);
            // Percent is whole elapsed seconds over the test length, e.g. 7 s of a 10 s test gives
            // 70. A durationSeconds of zero throws ArithmeticException here.
            progressPercent = 100 * elapsedSeconds / durationSeconds;

            // The post-increment passes the current percent and then raises the field by one. A
            // report of 99 therefore leaves 100 behind and ends the reposting below.
            notifyProgress(uploadedBytes, elapsedNanos, progressPercent++);

            // schedule next run
            if (progressPercent >= 100) {
                // Clears any copy still queued so no further progress is reported once 100 is
                // reached.
                handler.removeCallbacks(this);

            } else if (!stopped) {
                handler.postDelayed(this, TimeUnit.MILLISECONDS.toMillis(500));
            }
        }

        // stop the current runnable task
        void stop() {
            stopped = true;
        }
    }

    // class to perform upload test
    private class UploadTask extends ConnectionQualityTask<URL, Integer, SpeedTestResult> {
        private String logTag = "OM.UploadTestAsyncTask";

        // Method which contains the core logic of uploading the data file
        private SpeedTestResult doUpload(URL serverUrl) {
            DataOutputStream dataOutputStream = null;
            ByteArrayInputStream byteArrayInputStream = null;
            HttpURLConnection urlConnection = null;
            boolean uploadResult = true;

            final String twoHyphens = "--";
            String lineEnd = "\r\n";// supported in HTTP
            // The boundary is made unique per run from the hex uptime in milliseconds.
            String boundary = "---------------------------" + Long.toHexString(SystemClock.elapsedRealtime());
            final String fileName = "File" + System.currentTimeMillis() + ".bin";
            // Reset diagnostic variables.
            elapsedNanos = 0;
            uploadedBytes = 0;
            try {
                URL url = serverUrl;
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(5000); //5 seconds
                // A 1 second read timeout bounds any read done on this connection after the body
                // is written.
                urlConnection.setReadTimeout(1000); //1 second
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setUseCaches(false);
                String contentDisposition = "Content-Disposition: form-data; name=\"media\";filename=\"" + fileName + "\"" + lineEnd;
                String endOfStream = twoHyphens + boundary + twoHyphens + lineEnd;

                // Chunked mode with length 0 uses the default chunk size. The body is streamed
                // without a known length instead of being buffered whole before sending.
                urlConnection.setChunkedStreamingMode(0);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Connection", "Keep-Alive");
                urlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

                // The clock starts before getOutputStream, so elapsed time includes opening the
                // connection and writing the multipart header.
                long startTime = System.nanoTime();
                dataOutputStream = new DataOutputStream(urlConnection.getOutputStream());
                dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);
                dataOutputStream.writeBytes(contentDisposition);
                elapsedNanos = System.nanoTime() - startTime;
                long maxTimeDuration = TimeUnit.SECONDS.toNanos(durationSeconds);

                //do not upload anymore data if upload Test is cancelled
                //or if upload duration is greater than maxtime duration
                while (!isCancelled() && (elapsedNanos < maxTimeDuration)) {
                    // Builds a zeroed payload of bufferSize bytes per outer pass. The inner loop
                    // sends it in slices of at most 16 KiB, e.g. 40000 bytes go as 16384, 16384
                    // and 7232. With bufferSize 0, read returns 0, nothing is written and only the
                    // elapsed time advances.
                    byte[] b = new byte[bufferSize];
                    byteArrayInputStream = new ByteArrayInputStream(b);
                    int available = byteArrayInputStream.available();
                    int maxBufferSize = 16 * 1024;
                    // This local shadows the field and caps each slice at 16 KiB.
                    int bufferSize = Math.min(available, maxBufferSize);
                    b = new byte[bufferSize];

                    // write upload data to OutputStream
                    int read = byteArrayInputStream.read(b);
                    while (read > 0) {
                        dataOutputStream.write(b, 0, read);
                        //keep track of the time spent since the upload started
                        elapsedNanos = System.nanoTime() - startTime;
                        //start the UI progress updates once at least one second has elapsed
                        long timeLapse = TimeUnit.NANOSECONDS.toSeconds(elapsedNanos);

                        if (timeLapse >= 1) {
                            progressNotifier.schedule();
                        }
                        // if task is cancelled then finish the upload and return result
                        if (isCancelled()) {
                            // On cancellation the multipart body is still closed with the end
                            // boundary before returning. The finally block below still runs
                            // afterwards, so the streams are closed again and the connection is
                            // disconnected.
                            dataOutputStream.writeBytes(lineEnd);
                            //write the end Boundary
                            dataOutputStream.writeBytes(endOfStream);
                            dataOutputStream.flush();
                            int count = dataOutputStream.size();
                            Logger.info(logTag, "Task Cancelled uploadCount ", Integer.toString(count));
                            // DataOutputStream.size() stops at Integer.MAX_VALUE once the counter
                            // saturates, so uploadedBytes keeps the last value below that. The
                            // count also includes the boundary and header bytes written with
                            // writeBytes.
                            if (count != Integer.MAX_VALUE) {
                                uploadedBytes = count;
                            }
                            closeStream(byteArrayInputStream);
                            closeStream(dataOutputStream);
                            // stop the progress runnable
                            stopProgress();
                            // upload time and upload data count
                            Logger.warn(logTag, "Upload time " + Long.toString(elapsedNanos));
                            // return upload result
                            return new SpeedTestResult(uploadedBytes, elapsedNanos, true);
                        }
                        // flush the data and get the FileUploadCount
                        dataOutputStream.flush();
                        int count = dataOutputStream.size();
                        Logger.debug(logTag, "upload a chunk ", Integer.toString(count));
                        if (count != Integer.MAX_VALUE) {
                            uploadedBytes = count;
                        }
                        //write next chunk to OutputStream
                        available = byteArrayInputStream.available();
                        bufferSize = Math.min(available, maxBufferSize);
                        b = new byte[bufferSize];
                        read = byteArrayInputStream.read(b, 0, bufferSize);
                    }
                    elapsedNanos = System.nanoTime() - startTime;
                }

                dataOutputStream.writeBytes(lineEnd);
                //write the end Boundary
                dataOutputStream.writeBytes(endOfStream);
                dataOutputStream.flush();

            } catch (IOException e) {
                Logger.error(logTag, "IOException: " + e.getMessage());
                uploadResult = false;
            } catch (OutOfMemoryError e) {
                // out of memory: just end the test
                Logger.error(logTag, "OutOfMemoryError: ", e.getMessage());
                uploadResult = false;
            } catch (Exception e) {
                Logger.error(logTag, "Exception:", e.getMessage());
                // Any other exception still reports the test as successful with whatever was
                // uploaded so far.
                uploadResult = true;

            } finally {
                // This runs on every exit path and overwrites uploadedBytes with the stream's
                // final byte count, which is 0 if the stream was never opened.
                int count = 0;
                if (dataOutputStream != null) {
                    count = dataOutputStream.size();
                }
                Logger.info(logTag, "Task completed uploadCount ", Integer.toString(count));
                if (count != Integer.MAX_VALUE) {
                    uploadedBytes = count;
                }
                closeStream(byteArrayInputStream);
                closeStream(dataOutputStream);
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            Logger.info(logTag, "Exiting upload task");
            // stop the progress runnable
            stopProgress();

            // return the upload result
            return new SpeedTestResult(uploadedBytes, elapsedNanos, uploadResult);
        }

        private void closeStream(ByteArrayInputStream is) {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    Logger.error(logTag, "Exception:", e.getMessage());
                }
            }
        }

        private void closeStream(DataOutputStream os) {
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {
                    Logger.error(logTag, "Exception:", e.getMessage());
                }
            }
        }

        @Override
        public void doCleanUp() {
            super.doCleanUp();
            Logger.debug(logTag, "doCleanUp");
            // stop the progress runnable
            stopProgress();
        }

        @Override
        protected SpeedTestResult doInBackground(URL... params) {
            // Only the first URL is used.
            return doUpload(params[0]);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(SpeedTestResult result) {
            super.onPostExecute(result);
            if (result != null) {
                long uploadCount = result.getDataBytes();
                long timeTaken = result.getTimeTaken();
                boolean uploadResult = result.getStatus();
                Logger.info(logTag, "onPostExecute upload date: ", Long.toString(uploadCount), "time Taken", Long.toString(timeTaken), "result: ", Boolean.toString(uploadResult));
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    public UploadTest(Context context, int bufSize, int time, UploadProgressListener listener) {
        handler = new Handler(context.getMainLooper());
        this.listener = listener;
        bufferSize = bufSize;
        durationSeconds = time;
        uploadTask = new UploadTask();
        progressNotifier = new ProgressNotifier();
        timer = new Timer();
        progressPercent = 0;
        elapsedNanos = 0;
        uploadedBytes = 0;
    }

    // notify the callback interface for upload progress
    private void notifyProgress(long size, long time, int percent) {
        // Reads the listener once so the null check and the call use the same reference.
        UploadProgressListener l = listener;
        if (l != null) {
            l.onUploadProgress(size, time, percent);
        }

    }

    // notify the callback interface for upload completion
    private void notifyComplete(long size, long time, boolean successful) {
        UploadProgressListener l = listener;
        if (l != null) {
            l.onUploadTestComplete(size, time, successful);
        } else {
            Logger.info(TAG, "Callback interface is null");
        }
    }

    //stop the upload test
    private void stopProgress() {
        // Setting stopped first keeps a run() that is already executing from re-posting itself
        // after removeCallbacks has cleared the queue.
        progressNotifier.stop();
        handler.removeCallbacks(progressNotifier);
    }

    // start the upload test and return the underlying asynchronous task
    public ConnectionQualityTask<URL, Integer, SpeedTestResult> testStart(URL serverUrl) {
        URL[] params = {serverUrl};
        // run the upload task on its executor
        uploadTask.executeOnExecutor(params);
        // wait for the upload task result on the timer thread
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                SpeedTestResult result = null;
                long uploadCount = 0;
                long timeTaken = 0;
                boolean uploadResult = false;
                long startTime = System.nanoTime();
                try {
                    // wait for the result of uploadTask with a extra timeout
                    result = uploadTask.get(durationSeconds + 2, TimeUnit.SECONDS);
                    if (result != null) {
                        uploadCount = result.getDataBytes();
                        timeTaken = result.getTimeTaken();
                        uploadResult = result.getStatus();
                        Logger.info(TAG, "upload date: ", Long.toString(uploadCount), "time Taken", Long.toString(timeTaken), "result: ", Boolean.toString(uploadResult));
                    }
                } catch (java.lang.InterruptedException ie) {
                    Logger.error(TAG, "InterruptedException " + ie.toString());
                } catch (ExecutionException ee) {
                    Logger.error(TAG, "ExecutionException " + ee.toString());
                } catch (CancellationException ce) {
                    Logger.error(TAG, "CancellationException " + ce.toString());
                } catch (TimeoutException te) {
                    Logger.error(TAG, "TimeoutException " + te.toString());
                    // On timeout the reported time is how long this thread waited, not the
                    // upload's own elapsed time. Progress is forced to 100, and the test counts as
                    // successful with the bytes counted so far by the upload thread.
                    timeTaken = System.nanoTime() - startTime;
                    //stop the internal runnable running
                    stopProgress();
                    //notify the UI thread with 100% progress for the given elapsed time
                    notifyProgress(uploadedBytes, timeTaken, 100);
                    uploadResult = true;
                    uploadCount = uploadedBytes;
                } finally {
                    //send a notification saying that upload test completed
                    notifyComplete(uploadCount, timeTaken, uploadResult);
                    timer.cancel();
                }
            }
        }, 0);

        // The caller gets the same task instance, so it can cancel it, which makes the upload loop
        // finish the body and return early.
        return uploadTask;
    }
}
