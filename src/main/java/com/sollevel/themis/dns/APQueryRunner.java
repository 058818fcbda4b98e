package com.sollevel.themis.dns;

import com.cytaren.themis.dns.JniHelper;
import com.sollevel.themis.AccessPointInfo;
import com.sollevel.themis.DnsSender;
import com.sollevel.themis.cellular.CellularNetworkHolder;
import com.sollevel.util.EventHandlerThread;
import com.sollevel.util.Logger;
import com.sollevel.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the access point queries on a background thread. Accepts requests on the background thread and runs
 * them through a executor service with a small thread pool...
 */
public class APQueryRunner extends EventHandlerThread {

    /**
     * A shared pool of 3 threads serves every batch, so larger batches queue behind the first
     * three tasks.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(3);

    private static APQueryRunner instance;
    private static String logTag = "OM.ThemisDns.APQueryRunner";

    /**
     * These are public mutable statics. Changing them affects every query that follows. With the
     * defaults, the first attempt gets 2000 ms.
     */
    public static int timeoutMs = 6000;  // DNS query timeout in ms, divided among the attempts
    public static int maxAttempts = 3;  // The number of send attempts.

    private APQueryRunner() {
        super(logTag);
        super.start();
    }

    static class QueryRequest {
        private final JniHelper.PreparedQuery query;
        private final JniHelper.AccessPoint[] accessPoints;
        private final JniHelper.ThemisMessageHeader header;
        ArrayList<AccessPointInfo> apRequestList;  // APs to the server
        ArrayList<CellularNetworkHolder> cnRequestList;  // Cellular networks to the server

        QueryRequest(JniHelper.ThemisMessageHeader header, JniHelper.PreparedQuery query,
                     JniHelper.AccessPoint[] accessPoints, ArrayList<AccessPointInfo> apRequestList,
                     JniHelper.CellularNetwork[] cellularNetworks, ArrayList<CellularNetworkHolder> cnRequestlist)
        {
            this.header = header;
            this.query = query;
            this.accessPoints = accessPoints;
            this.apRequestList = apRequestList;
            this.cnRequestList = cnRequestlist;
        }
    }

    /**
     * Used to run a query in the executor service.
     */
    static class QueryTask implements Callable<QueryRequest> {

        QueryRequest request;
        private String response;
        private boolean success = false;
        private boolean done;

        private QueryTask(QueryRequest r) {
            done = false;
            // Starts as an empty string, so isSuccessful is false until a response arrives.
            response = new String();
            request = r;
        }

        private void runQuery() {
            if (request == null || request.query == null || StringUtils.isNullOrEmpty(request.query.query)) {
                success = false;
                Logger.i(logTag, new Object[] { "Query data not proper..." });
                return;
            }

            JniHelper.PreparedQuery query = request.query;
            Logger.i(logTag, new Object[] { "accessPoints = ", Arrays.toString(request.accessPoints) });

            StringBuilder responseBuilder = new StringBuilder();
            DnsSender dnsSender = new DnsSender();
            int timeout = timeoutMs / maxAttempts;

            for (int i = 0; i < maxAttempts; i++) {
                success = dnsSender.sendDNSRequest(query.query, timeout, responseBuilder);
                if (success == true) {
                    // Dns send was successful, we should now have a response...
                    response = responseBuilder.toString();
                    break;
                } else {
                    // Dns send failed, set a new timeout and try again!
                    try {
                        Thread.sleep(500);
                        // Later attempts get longer timeouts. With 6000/3, attempt 2 gets 2000 + 0
                        // - 500 = 1500 ms and attempt 3 gets 2500 ms. The builder is reused across
                        // attempts.
                        timeout = timeoutMs / maxAttempts + i * 1000 - 500;
                    } catch (InterruptedException e) {
                        Logger.e(logTag, e.getMessage());
                    }
                }
            }
        }

        /**
         * Runs the query and marks the task as done.
         *
         * @return the request of this task
         */
        @Override
        public QueryRequest call() {
            try {
                runQuery();
            } catch (Exception ex) {
                Logger.e(logTag, ex.getMessage());
            } finally {
                // done is set even when runQuery throws, so waitForWorkers is never kept waiting
                // by a crashed task.
                done = true;
            }

            return request;
        }

        public ArrayList<AccessPointInfo> getAPRequestList() {
            return request.apRequestList;
        }

        public ArrayList<CellularNetworkHolder> getCNRequestList() {
            return request.cnRequestList;
        }

        public JniHelper.ThemisMessageHeader getHeader() {
            return request.header;
        }

        public String getResponse() {
            return response;
        }

        public boolean isDone() {
            return done;
        }

        /**
         * Requires a non-empty response as well as a successful send.
         */
        public boolean isSuccessful() { return success && !StringUtils.isNullOrEmpty(response); }
    }

    /**
     * This is an event that tells the runner to submit all the tasks to be processed. Once the responses have been
     * parsed the processor is called to do the necessary processing for the request and update the cache with the
     * parsed data.
     */
    class APQueryEvent extends EventHandlerThread.Event {
        public final List<QueryRequest> requests;
        public final APQueryResponseProcessor processor;

        public APQueryEvent(List<QueryRequest> requests, APQueryResponseProcessor processor) {
            super("APQueryEvent");
            this.requests = requests;
            this.processor = processor;
        }
    }

    private void submitTask(QueryTask t) {
        try {
            // A submit that is rejected is only logged. The task then never becomes done, and the
            // wait runs out its time limit.
            executor.submit(t);
        } catch (Exception e) {
            Logger.e(logTag, e.getMessage());
        }
    }

    /**
     * Runs the list of access point requests. This method waits for each query task to complete and then calls the
     * corresponding AP response processor to process the responses.
     *
     * @param queries The queries to run.
     * @param processor The processor used to process the response.
     */
    private void runAndProcess(List<QueryRequest> queries, APQueryResponseProcessor processor) {
        List<QueryTask> queryTasks = new LinkedList<>();
        long queryStartTime = System.currentTimeMillis();
        for (QueryRequest query : queries) {
            QueryTask newTask = new QueryTask(query);
            queryTasks.add(newTask);
            submitTask(newTask);
        }

        waitForWorkers(queryTasks);

        Logger.v(logTag, "Wait over for all queries, initiating response processing...");
        processor.processResponses(queryTasks, queryStartTime);
    }

    private boolean allDone(List<QueryTask> queryTasks) {
        boolean result = true;
        for (QueryTask t : queryTasks) {
            // Stops at the first task that is not done. An empty list counts as all done.
            result &= t.isDone();
            if (result == false) {
                break;
            }
        }
        return result;
    }

    private void waitForWorkers(List<QueryTask> queryTasks) {
        // Waits at most about 8 seconds in 1-second steps, and always sleeps at least once.
        // Processing then goes ahead even with unfinished tasks, which are then treated as failed.
        for (int sleepCount = 0; sleepCount < 8; sleepCount++) {
            try {
                Thread.sleep(1000);  // sleep for 1 second intervals
                if( allDone(queryTasks)) {
                    break;
                }

                Logger.v(logTag, "waitForWorkers sleepCount:", sleepCount);
            } catch (InterruptedException e) {
                Logger.e(logTag, e.getMessage());
                break;
            }
        }
    }

    /**
     * The runner is shared by all callers.
     */
    public static synchronized APQueryRunner getInstance() {
        if (instance != null) {
            return instance;
        }
        instance = new APQueryRunner();
        return instance;
    }

    @Override
    protected void onEvent(EventHandlerThread.Event newEvent) {
        try {
            // Only the exact APQueryEvent class is handled. Subclasses and other events are
            // ignored.
            if(newEvent == null || !newEvent.getClass().equals(APQueryEvent.class)) {
                return;
            }

            APQueryEvent ape = (APQueryEvent)newEvent;
            runAndProcess(ape.requests, ape.processor);
        } catch (Exception e) {
            Logger.e(logTag, "raised exception while processing event:", e.getMessage());
        }
    }

    /**
     * Sends the disposable dns query in the background thread.
     *
     * @param queries The queries to run.
     * @param processor The processor that handles the processing of the dns response.
     */
    public boolean sendDnsQuery(List<QueryRequest> queries, APQueryResponseProcessor processor) {
        try {
            // The queries run later on the handler thread. true means only that the event was
            // posted, not that any query succeeded.
            postEvent(new APQueryEvent(queries, processor));
        } catch( Exception e ) {
            Logger.e(logTag, e.getMessage());
            return false;
        }

        return true;
    }
}
