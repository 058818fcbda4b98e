/*
 * Runs network speed tests on the active connection and reports each stage through listener
 * callbacks and a final broadcast event. A public start method captures the active network and
 * creates a runner, which drives a SpeedTestSession. The session launches latency, download and
 * upload tasks and receives their progress and completion callbacks. It writes everything into one
 * stats object, setting a state string before each notify. The full runner reacts to each
 * completed stage by starting the next: latency, then download, then upload, then quality scoring
 * and a broadcast. The task list, the download counters and the start time live on the controller
 * and are shared by every session it creates.
 */
package com.fendatro.smartconnect.connection.speedtest;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.fendatro.smartconnect.ISMCPreferenceProfile;
import com.sollevel.conn.Connection;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.data.Config;
import com.sollevel.data.ConnectionsProfilerXml;
import com.sollevel.data.ProfilerTestConfig;
import com.sollevel.events.OMSpeedTestCompleteEvent;
import com.sollevel.util.Logger;
import com.sollevel.util.NumberParser;
import com.sollevel.util.StringUtils;

import app.event.EventCenter;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class SpeedTestController {

    private static String TAG = "OM.SMCSpeedTest";
    private Context context;
    private ConnectionManagerSM connectionManager;
    private Connection activeNetwork;
    /**
     * Wall-clock start of the current run, set by each runner's startTest and sent as the start
     * time in the broadcast event.
     */
    private long startTime;
    /**
     * Every task started by any session of this controller; cancel walks it, and only the
     * constructor clears it, so it keeps growing across runs.
     */
    private ArrayList<ConnectionQualityTask<URL, Integer, SpeedTestResult>> tasks = new ArrayList<>();
    /**
     * Download tasks launched and not yet completed; the session treats zero as the end of the
     * download stage.
     */
    private int activeTaskCount = 0;
    /**
     * Download time budget in whole seconds, compared against whole seconds elapsed since the
     * download stage began.
     */
    private long downloadTimeout = 0;
    private URL lastDownloadUrl;
    private boolean quickMode = false;
    /**
     * Progress callbacks post through this onto the main looper, so their stats updates and
     * progress notifications run on the main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public SpeedTestController(Context context, boolean quickMode) {
        this.context = context;
        this.quickMode = quickMode;
        connectionManager = ConnectionManagerSM.getInstance(context);
        tasks.clear();
    }

    /**
     * Publishes the end of a run with the run's start time and the current time as its end;
     * callers pass status 1 after a completed test and 0 after a failure.
     */
    private void broadcastResult(SMCSpeedTestStats stats, ISMCPreferenceProfile.EnumSpeedTestMode mode, int status) {
        EventCenter.getInstance().broadcast(
                new OMSpeedTestCompleteEvent(
                        stats,
                        quickMode,
                        mode,
                        activeNetwork,
                        startTime,
                        System.currentTimeMillis(),
                        status)
        );
    }

    public interface SpeedTestListener {
        void onNotify(SMCSpeedTestStats stats);
    }

    public interface LatencyListener {
        void onNotify(PingResult result);
    }

    /**
     * Only tasks whose status is RUNNING are cancelled and cleaned up; pending or finished tasks
     * in the list are left as they are, and no listener is notified.
     */
    public void cancel() {
        for (ConnectionQualityTask<URL, Integer, SpeedTestResult> task : tasks) {
            if (task != null &&
                    task.getStatus().equals(AsyncTask.Status.RUNNING)) {
                task.cancel(true);
                task.doCleanUp();
            }
        }
    }

    ConnectionQualityTask<URL, Integer, SpeedTestResult> uploadTask;

    /**
     * Holds the state of one test run and receives every task callback; each stage change writes a
     * state string into stats.host and hands the same stats object to the listener.
     */
    private class SpeedTestSession implements LatencyProgressListener, DownloadProgressListener, UploadProgressListener {

        /**
         * Sum of the timeTaken values of successful downloads not yet folded into
         * downloadTimeTaken; it is averaged per batch of eight.
         */
        private long downloadBytesBatch;
        private long downloadStartTime;
        /**
         * Completed download tasks, successful or not; together with the success and fail counts
         * it decides whether to launch more and whether all of them failed.
         */
        private int downloadTaskCount;
        private int downloadSuccessCount;
        private int downloadFailCount;

        private SpeedTestListener listener;
        /**
         * Set by the first successful latency result; after that, later latency completions and
         * progress updates are ignored.
         */
        private boolean latencyDone;

        private SMCSpeedTestStats stats = new SMCSpeedTestStats(
                "com.iPass.OpenMobile.START_CONNECTION_TEST_STARTED");

        SpeedTestSession(SpeedTestListener listener) {
            this.listener = listener;
            downloadBytesBatch = 0;
            downloadStartTime = 0;
            downloadTaskCount = 0;
            downloadSuccessCount = 0;
            downloadFailCount = 0;
        }

        /**
         * Accepts two shapes: a single line is taken as one round-trip time, and longer output as
         * a summary line plus a statistics line. Example: the single line "[12.5ms]" loses its
         * brackets and "ms", giving 12.5, which is stored as latency, average and minimum RTT.
         */
        private void parseLatencyOutput(String data) {
            if(StringUtils.isNullOrEmpty(data)){
                Logger.error(TAG, "output cannot be empty");
                return;
            }
            String[] lines = data.split("\n");
            if (lines != null && lines.length > 0) {
                if (lines.length == 1){
                    String rttStr = "";
                    try {
                        rttStr = lines[0].replaceAll("\\[|\\]","");
                        if(rttStr != null && rttStr.contains("ms")) {
                            rttStr = rttStr.replace("ms", "");
                        }
                    } catch (Exception exception) {
                        Logger.error(TAG, "exception:", exception.getMessage());
                    }
                    stats.latency = stats.averageRttTime = stats.minRtt = NumberParser.getFloat(rttStr);
                }
                else {
                    final String output1 = lines[0];
                    final String rttOutput = lines[1];
                    final int rttStarStartIndex = 23;
                    // The statistics line is read from character 23 up to two characters before
                    // its end, and the remainder is split on slashes.
                    final String rttStats = rttOutput.substring(
                            rttStarStartIndex, rttOutput.length() - 2);

                    final String delim = ", ";
                    String[] output = output1.split(delim);
                    String[] rtt = rttStats.split("/");

                    // The first line is split on ", "; the leading word of fields 0 to 2 gives
                    // sent, received and loss percent, and the second word of field 3, stripped of
                    // "ms", gives pingCount.
                    stats.packetsSent = NumberParser.getInteger(output[0].split(" ")[0]);
                    stats.packetsReceived = NumberParser.getInteger(output[1].split(" ")[0]);
                    stats.packetLossPercentage = NumberParser.getInteger(output[2].split(" ")[0].replace("%",""));
                    stats.pingCount = NumberParser.getInteger(output[3].split(" ")[1].replace("ms", ""));

                    // The three slash-separated values fill latency, averageRttTime and minRtt in
                    // that order.
                    stats.latency = NumberParser.getFloat(rtt[0]);
                    stats.averageRttTime = NumberParser.getFloat(rtt[1]);
                    stats.minRtt = NumberParser.getFloat(rtt[2]);
                }
            }
        }

        /**
         * An empty server list fails the run at once. Otherwise one latency task starts per URL
         * and they run concurrently, and the first successful completion wins.
         */
        private void startLatencyTests(ArrayList<URL> latencyServerList) {
            Logger.info(TAG, "testLatency");
            latencyDone = false;
            stats.startTime = System.currentTimeMillis();

            if (latencyServerList.isEmpty()) {
                Logger.warn(TAG, "no urls configured");
                stats.host = "com.iPass.OpenMobile.CONNECTION_TEST_FAILED";
                listener.onNotify(stats);
                return;
            }

            stats.host = "com.iPass.OpenMobile.LATENCY_TEST_STARTED";
            listener.onNotify(stats);

            for (URL url : latencyServerList) {
                LatencyTask task = (LatencyTask)
                        new LatencyTask(this).executeOnExecutor(url);
                if (task == null){
                    Logger.error(TAG, "latency task cannot be created");
                } else {
                    tasks.add(task);
                }
            }
        }

        /**
         * Starts a single upload task through UploadTest; the timeout arrives in seconds, already
         * converted by the caller.
         */
        void startUpload(final URL latencyServerURL,
                                   final int uploadSize, final int timeout) {
            Logger.info(TAG, "testUpload");
            stats.latencyServer = latencyServerURL;
            stats.host = "com.iPass.OpenMobile.UPLOAD_TEST_STARTED";
            listener.onNotify(stats);
            UploadTest uploadTest = new UploadTest(context, uploadSize, timeout, this);
            uploadTask = uploadTest.testStart(latencyServerURL);
            if (uploadTask == null){
                Logger.error(TAG, "upload task cannot be created");
            } else {
                tasks.add(uploadTask);
            }
        }

        /**
         * Fans out eight concurrent download tasks against one URL; onDownloadTestComplete may add
         * more later, reusing lastDownloadUrl and downloadTimeout.
         */
        void startDownload(final URL downloadServerURL,
                                     final long maxDownloadTimeout) {
            Logger.info(TAG, "testDownload");
            stats.host = "com.iPass.OpenMobile.DOWNLOAD_TEST_STARTED";
            listener.onNotify(stats);
            downloadStartTime = System.nanoTime();
            //max available time
            downloadTimeout = maxDownloadTimeout;
            lastDownloadUrl = downloadServerURL;
            //start 8 tasks in parallel.
            int taskCount = 8;
            while (taskCount-- > 0) {
                activeTaskCount++;
                DownloadTask downloadTask = (DownloadTask)
                        new DownloadTask(this, downloadTimeout).executeOnExecutor(downloadServerURL);
                if (downloadTask == null){
                    Logger.error(TAG, "download task cannot be created");
                } else {
                    tasks.add(downloadTask);
                }
            }
        }

        /**
         * Adds bytes into stats.elapsedTime and time into stats.uploadStartTime across all
         * download tasks. The rate uses one eighth of the summed time, since eight tasks run side
         * by side. Example: 800000 bytes over a summed time of 16000 gives the rate of 800000 over
         * 2000. stats.packetCount keeps the highest progress seen.
         */
        @Override
        public synchronized void onDownloadProgress(long downloadProgressBytes, long timeTaken, int downloadProgress) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    stats.elapsedTime += downloadProgressBytes;
                    stats.uploadStartTime += timeTaken;
                    
                    Logger.debug(TAG, "Download bytes ", Long.toString(stats.elapsedTime), " timeTaken ",
                            Long.toString(stats.uploadStartTime), " progress ", Integer.toString(downloadProgress));
                    long difftime = stats.uploadStartTime / 8;
                    if (stats.elapsedTime > 0L && stats.uploadStartTime > 0L) {
                        stats.downloadRate = RateCalculator.calculate(stats.elapsedTime, difftime);
                    }
                    stats.host = "com.iPass.OpenMobile.DOWNLOAD_STATISTICS";
                    if (downloadProgress > stats.packetCount) {
                        stats.packetCount = downloadProgress;
                    }
                    listener.onNotify(stats);
                }
            });
        }

        /**
         * Called once per download task. A failure reports the connection test failed only when
         * every task has finished and none succeeded. A success adds its bytes, batches its time,
         * and may launch a further task.
         */
        @Override
        public void onDownloadTestComplete(long downloadBytes, long timeTaken, boolean result) {
            activeTaskCount--;
            downloadTaskCount++;
            if (!result) {
                downloadFailCount++;
                if (activeTaskCount == 0 && downloadFailCount == downloadTaskCount) {
                    Logger.error(TAG, "Failed to download");
                    stats.host = "com.iPass.OpenMobile.CONNECTION_TEST_FAILED";
                    listener.onNotify(stats);
                }
            } else {
                downloadSuccessCount++;
                stats.downloadDataBytes += downloadBytes;
                downloadBytesBatch += timeTaken;
                // Every eighth success, the batch of eight times is averaged and added once,
                // treating the eight parallel tasks as one span; e.g. eight times summing to 20
                // add 2.5.
                if (downloadSuccessCount % 8 == 0) {
                    stats.downloadTimeTaken += downloadBytesBatch / 8;
                    stats.averageDownloadRate =
                            RateCalculator.calculate(stats.downloadDataBytes,
                                    stats.downloadTimeTaken);
                    downloadBytesBatch = 0;
                }
                // 12 is the max. restrict number of download task count
                if (downloadTaskCount < 12) {
                    long timeElapsed = TimeUnit.NANOSECONDS.toSeconds(System.nanoTime()
                            - downloadStartTime);
                    // Another task starts only while fewer whole seconds than the budget have
                    // passed and the budget is at least twice this task's duration in seconds.
                    // Example: budget 15 and a task taking 3 s give 15 - 6 = 9 ≥ 0, so a new task
                    // starts.
                    if (timeElapsed < downloadTimeout
                            && downloadTimeout - TimeUnit.NANOSECONDS.toSeconds(2 * timeTaken) >= 0) {
                        // Now we still have time left to try another.
                        activeTaskCount++;
                        DownloadTask downloadTask = (DownloadTask)
                                new DownloadTask(this, downloadTimeout).executeOnExecutor(lastDownloadUrl);
                        if(downloadTask == null){
                            Logger.error(TAG, "download task cannot be created");
                        } else {
                            tasks.add(downloadTask);
                        }
                    }
                }
            }
            // The last task to finish closes the stage. Successes after the last full batch are
            // averaged over their own count; e.g. 11 successes leave n = 3, so the last three
            // times are summed and divided by 3. At 1024 total bytes or fewer the run fails;
            // otherwise the average rate is reported as download completed.
            if (activeTaskCount == 0) {
                int n = downloadSuccessCount % 8;
                if (downloadBytesBatch != 0 && n != 0) {
                    stats.downloadTimeTaken += downloadBytesBatch / n;
                }
                Logger.info(TAG, "Download task finished ", Integer.toString(downloadTaskCount),
                        " succeed task ", Integer.toString(downloadSuccessCount), " download bytes ",
                        Long.toString(stats.downloadDataBytes), " timeTaken ",
                        Long.toString(stats.downloadTimeTaken));
                if (stats.downloadDataBytes > 1024) {
                    stats.averageDownloadRate =
                            RateCalculator.calculate(stats.downloadDataBytes, stats.downloadTimeTaken);
                    stats.host = "com.iPass.OpenMobile.DOWNLOAD_TEST_COMPLETED";
                    listener.onNotify(stats);
                } else {
                    Logger.error(TAG, "Download byte is too low failing the test");
                    stats.host = "com.iPass.OpenMobile.CONNECTION_TEST_FAILED";
                    listener.onNotify(stats);
                }
            }
        }


        /**
         * The latencyDone check runs inside the posted runnable on the main thread, so updates
         * that arrive after completion are dropped.
         */
        @Override
        public void onLatencyProgress(final float progress) {

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    //This should not take place if the latency test already done
                    if (!latencyDone) {
                        stats.host = "com.iPass.OpenMobile.LATENCY_UPDATE";
                        stats.latencyUpdate = progress;
                        listener.onNotify(stats);
                    }
                }
            });
        }

        /**
         * Ignored after a success. A successful result must also parse to a latency above zero to
         * count. Any other result reports the connection test failed, even while other latency
         * tasks are still running.
         */
        @Override
        public void onLatencyTestComplete(URL latencyServerURL, String data, boolean result) {
            if (latencyDone) {
                return;
            }
            if (result) {
                latencyDone = true;
                stats.host = "com.iPass.OpenMobile.LATENCY_TEST_COMPLETED";
                stats.serverUrl = latencyServerURL;
                parseLatencyOutput(data);
                if (stats.latency > 0f) {
                    listener.onNotify(stats);
                    return;
                }
            }
            //latency test failed
            Logger.error(TAG, "Latency test failed");
            stats.host = "com.iPass.OpenMobile.CONNECTION_TEST_FAILED";
            listener.onNotify(stats);
        }

        /**
         * Rate comes from this callback's own bytes and time, not from running totals;
         * stats.errorCount keeps the highest progress value seen.
         */
        @Override
        public synchronized void onUploadProgress(final long uploadBytes, final long timeTaken, final int progress) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.debug(TAG, "Upload bytes ", Long.toString(uploadBytes), " timeTaken ",
                            Long.toString(timeTaken), " progress ", Integer.toString(progress));
                    if (timeTaken > 0L) {
                        stats.uploadRate = RateCalculator.calculate(uploadBytes, timeTaken);
                    }
                    stats.host = "com.iPass.OpenMobile.UPLOAD_STATISTICS";
                    if (progress > stats.errorCount) {
                        stats.errorCount = progress;
                    }
                    listener.onNotify(stats);
                }
            });
        }

        /**
         * On failure the run still completes when a download above 1024 bytes succeeded outside
         * quick mode, so the download result can be scored; in quick mode or without such a
         * download it fails. A success adds to the upload totals and recomputes the average rate.
         */
        @Override
        public void onUploadTestComplete(final long uploadBytes, final long timeTaken, final boolean result) {
            if (!result) {
                Logger.error(TAG, "Failed to upload");
                // if download is fine we are good, if not fail the test.
                if (quickMode || stats.downloadDataBytes <= 1024) {
                    stats.host = "com.iPass.OpenMobile.CONNECTION_TEST_FAILED";            //failed
                } else {
                    stats.host = "com.iPass.OpenMobile.UPLOAD_TEST_COMPLETED";  //just return
                }
            } else {
                stats.uploadDataBytes += uploadBytes;
                stats.uploadTimeTaken += timeTaken;
                Logger.info(TAG, "Upload bytes " + Long.toString(uploadBytes),
                        " timeTaken " + Long.toString(timeTaken));

                if (stats.uploadDataBytes > 0 && stats.uploadTimeTaken > 0) {
                    stats.averageUploadRate =
                            RateCalculator.calculate(stats.uploadDataBytes, stats.uploadTimeTaken);
                }
                stats.host = "com.iPass.OpenMobile.UPLOAD_TEST_COMPLETED";
            }
            listener.onNotify(stats);
        }
    }


    /**
     * Runs only the latency stage. It forwards start, update and completion to a LatencyListener,
     * which takes the stats object as a PingResult; a failure is broadcast but not forwarded.
     */
    private class LatencyOnlyRunner implements SpeedTestListener {

        private SpeedTestSession testRunner;
        private LatencyListener listener;
        private ConnectionsProfilerXml profiler;

        LatencyOnlyRunner(LatencyListener listener) {
            this.listener = listener;
            profiler = Config.getInstance(context).getConnectionProfiler();
            testRunner = new SpeedTestSession(this);
        }

        @Override
        public void onNotify(SMCSpeedTestStats result) {
            String stat = result.getState();
            if (stat.equals("com.iPass.OpenMobile.LATENCY_TEST_STARTED") ||
                    stat.equals("com.iPass.OpenMobile.LATENCY_UPDATE")) {
                listener.onNotify(result);
            } else if (stat.equals("com.iPass.OpenMobile.LATENCY_TEST_COMPLETED")) {
                Logger.info(TAG, "Latency test completed");
                listener.onNotify(result);
                broadcastResult(result, ISMCPreferenceProfile.EnumSpeedTestMode.LATENCY_ONLY, 1);
            } else if (stat.equals("com.iPass.OpenMobile.CONNECTION_TEST_FAILED")) {
                broadcastResult(result, ISMCPreferenceProfile.EnumSpeedTestMode.LATENCY_ONLY, 0);
            }
        }

        public void startTest() {
            startTime = System.currentTimeMillis();
            // Latency servers come from the profiler's download server list, the same list the
            // full runner uses.
            ArrayList<URL> latencyServerList = profiler.getDownloadServerList();
            testRunner.startLatencyTests(latencyServerList);
        }
    }

    /**
     * Chains the stages: each completion state seen in onNotify starts the next stage, and the
     * final state adds a quality rating before broadcasting.
     */
    private class FullTestRunner implements SpeedTestListener {

        private SpeedTestSession testRunner;
        private SpeedTestListener listener;
        private URL latencyServer;
        private ConnectionsProfilerXml profiler;
        private ISMCPreferenceProfile.EnumSpeedTestMode mode;
        private ConnectionQualityEvaluator qualityCalculator;


        FullTestRunner(SpeedTestListener listener, ISMCPreferenceProfile.EnumSpeedTestMode mode) {
            this.listener = listener;
            profiler = Config.getInstance(context).getConnectionProfiler();
            testRunner = new SpeedTestSession(this);
            this.mode = mode;
            qualityCalculator = new ConnectionQualityEvaluator(profiler);
        }

        /**
         * Builds the download URL as the latency server plus "/" plus the configured resource. The
         * configured timeout is divided by 1000 into the seconds budget, e.g. 15000 becomes 15.
         */
        private void startDownloadTest() {
            //if latency test failed you will skip download test
            if (latencyServer != null) {
                ProfilerTestConfig config;
                // Quick mode always uses the full-test parameters; otherwise the mode picks full
                // or mini, with manual parameters when the chosen set is absent.
                if (quickMode || mode == ISMCPreferenceProfile.EnumSpeedTestMode.FULL_TEST) {
                    config = profiler.getQualityProfile().getFullTestParams();
                } else {
                    config = profiler.getQualityProfile().getMiniTestParams();
                }

                if (config == null) {
                    Logger.warn(TAG, "Configured Params for Mini/Full is null, falling back to manual test params");
                    config = profiler.getQualityProfile().getManualTestParams();
                }

                String downloadUri = config.getDownloadResource();
                long timeout = config.getDownloadTimeout();
                String downloadFilePathUrl = latencyServer.toString()
                        + "/" + downloadUri;
                try {
                    testRunner.startDownload(new URL(downloadFilePathUrl),
                                               (int) (timeout / 1000l));
                } catch (MalformedURLException exception) {
                    // A malformed URL is only logged, so no download starts and the run emits no
                    // further state.
                    Logger.info(TAG, "MalformedURLException: ", exception.getMessage());
                }
            } else {
                Logger.warn(TAG, "Latency test doesn't performed yet");
            }
        }

        private void startUploadTest() {
            //if latency test failed you will skip upload test
            if (latencyServer != null) {
                ProfilerTestConfig config;
                if (quickMode || mode == ISMCPreferenceProfile.EnumSpeedTestMode.FULL_TEST) {
                    config = profiler.getQualityProfile().getFullTestParams();
                } else {
                    config = profiler.getQualityProfile().getMiniTestParams();
                }

                if (config == null) {
                    Logger.warn(TAG, "Configured Params for Mini/Full is null, falling back to manual test params");
                    config = profiler.getQualityProfile().getManualTestParams();
                }

                int uploadSize = config.getUploadSize();
                // A zero upload size falls back to 1024 * 1024 = 1048576 bytes.
                if (uploadSize == 0) {
                    Logger.warn(TAG, "Configuration have uploadSize as zero");
                    uploadSize = 1024 * 1024;
                }
                long timeout = config.getUploadTimeout();
                ArrayList<URL> uploadServer = profiler.getUploadServerList();
                URL uploadURL = null;
                // Prefers an upload server on the same host as the chosen latency server; with
                // several matches the last one wins.
                for (URL url : uploadServer) {
                    if (url.getHost().equals(latencyServer.getHost())) {
                        uploadURL = url;
                    }
                }
                if (uploadURL == null) {
                    // With no upload servers, a failed upload is reported directly, which still
                    // completes the run if the download succeeded outside quick mode.
                    if (uploadServer.isEmpty()) {
                        Logger.error(TAG, "no upload urls configured");
                        testRunner.onUploadTestComplete(0L, 0L, false);
                        return;
                    }
                    //no server matches the latency server's host, so pick the first one
                    uploadURL = uploadServer.get(0);
                }
                Logger.info(TAG, "upload Url: ", uploadURL.toString());
                testRunner.startUpload(uploadURL, uploadSize, (int) (timeout / 1000L));

            } else {
                Logger.warn(TAG, "Latency test doesn't performed yet");
            }
        }

        /**
         * Every state is forwarded to the caller's listener before it is acted on. A completed
         * upload is forwarded a second time, after it is rated and relabelled as the overall
         * completion.
         */
        @Override
        public synchronized void onNotify(SMCSpeedTestStats result) {
            listener.onNotify(result);

            String stat = result.getState();


            if (stat.equals("com.iPass.OpenMobile.LATENCY_TEST_COMPLETED")) {
                Logger.info(TAG, "Latency test completed");
                // This host is the base of the download URL and is used to match an upload server;
                // while it is null neither stage starts.
                latencyServer = result.getLatencyServer();
                startDownloadTest();
            } else if (stat.equals("com.iPass.OpenMobile.DOWNLOAD_TEST_COMPLETED")) {
                Logger.info(TAG, "Download test completed");
                startUploadTest();
            } else if (stat.equals("com.iPass.OpenMobile.UPLOAD_TEST_COMPLETED")) {
                Logger.info(TAG, "Upload test completed");
                result.speedQuality = qualityCalculator.getQualityType(result);
                result.host = "com.iPass.OpenMobile.CONNECTION_TEST_COMPLETED";
                listener.onNotify(result);
                broadcastResult(result, mode, 1);
            } else if (stat.equals("com.iPass.OpenMobile.CONNECTION_TEST_FAILED")) {
                broadcastResult(result, mode, 0);
            }
        }

        /**
         * Records the run's start time for the broadcast, then begins with the latency stage.
         */
        public void startTest() {
            startTime = System.currentTimeMillis();
            ArrayList<URL> latencyServerList = profiler.getDownloadServerList();
            testRunner.startLatencyTests(latencyServerList);
        }
    }

    /**
     * starts a latency-only test on the active network
     */
    public void startLatencyTest(final LatencyListener listener) {
        ISMCPreferenceProfile.EnumSpeedTestMode mode = ISMCPreferenceProfile.EnumSpeedTestMode.LATENCY_ONLY;
        // The active network is captured at start and carried into the broadcast when the run
        // ends.
        activeNetwork = connectionManager.getActiveNetwork();
        new LatencyOnlyRunner(listener).startTest();
    }

    /**
     * starts a latency test followed by download and upload tests on the active network
     */
    public void startTest(final SpeedTestListener listener,
                                final ISMCPreferenceProfile.EnumSpeedTestMode mode) {
        activeNetwork = connectionManager.getActiveNetwork();
        new FullTestRunner(listener, mode).startTest();
    }

}
