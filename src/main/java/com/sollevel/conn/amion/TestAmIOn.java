/*
 * Checks internet reachability by fetching a probe URL and sorting the reply into connected,
 * disconnected or walled garden. testConnection picks the URL round robin from the configured
 * AmIOn list, or uses a single configured URL when that list is empty. startTest then hands the
 * URL to a fresh HttpResultHandler, which sends an asynchronous request over the transport
 * network's socket factory. The handler's onResponse sets the shared internetStatus field and
 * passes it, with the request id, to the registered callback. Register the callback before
 * testing, because results that arrive with no listener are dropped.
 */
package com.sollevel.conn.amion;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Network;

import com.sollevel.conn.NetworkTransportHelper;
import com.sollevel.data.Config;
import com.sollevel.jsonlog.JsonLog;
import com.sollevel.net.http.HttpClientFactory;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.net.http.HttpResponseListener;
import com.sollevel.net.http.ServiceHttpClient;
import com.sollevel.util.AmIOnEntry;
import com.sollevel.util.AppResources;
import com.sollevel.util.Constants;

import java.util.ArrayList;

import javax.net.SocketFactory;

public class TestAmIOn {
    /**
     * UNKNOWN is the value before any response has been classified.
     */
    public static enum INTERNET_STATUS {
        UNKNOWN, CONNECTED, DISCONNECTED, WALLED_GARDEN
    }

    public static interface TestAmIOnCallback {
        public void onTestAmIOnCallback(INTERNET_STATUS status, int id);
    }

    private TestAmIOnCallback listener;
    private INTERNET_STATUS internetStatus = INTERNET_STATUS.UNKNOWN;

    /**
     * When this holds anything but UNKNOWN, both response handlers report it instead of the
     * measured result.
     */
    private INTERNET_STATUS testStatus = INTERNET_STATUS.UNKNOWN; // This is for
                                                                  // testing
                                                                  // only. Do
                                                                  // not update
                                                                  // this value.

    // Entry picked from the AmIOn list for the current test; its expected response is matched
    private AmIOnEntry currentEntry;

    // whether or not to use the entry response
    private boolean useEntryResponse = true;

    // index for picking the URL to use in a round robin fashion
    private int entryIndex = 0;

    /**
     * Returns the socket factory of the network that NetworkTransportHelper reports, or null when
     * it reports none.
     */
    @TargetApi(21)
    private SocketFactory getTransportSocketFactory(Context context) {

        SocketFactory factory = null;
        Network network = NetworkTransportHelper.getInstance(context).getTransportNetwork();
        if (network != null) {
            factory = network.getSocketFactory();
        }

        return factory;
    }

    public TestAmIOn() {
    }

    public void registerCallback(TestAmIOnCallback listener) {
        this.listener = listener;
    }

    public void testConnection(Context context, int taskId) {
        testConnection(context, taskId, 20);
    }

    public void testConnection(Context context, int taskId, int timeout) {
        testConnection(context, taskId, timeout, false);
    }

    public void testConnection(Context context, int taskId, int timeout, boolean print) {
        System.currentTimeMillis();
        String destinationURL;

        ArrayList<AmIOnEntry> list = Config.getInstance(context).getAmIOnList();
        int listSize = list.size();

        if (listSize > 0) {
            // The post-increment moves the round robin on; with three entries, successive calls
            // use indices 0, 1, 2, then 0 again.
            currentEntry = list.get(entryIndex++ % listSize);
            destinationURL = currentEntry.getUrl();
        } else {
            // With no entries, the success path compares against AppResources' expected response
            // instead of currentEntry's.
            useEntryResponse = false;
            destinationURL = Config.getInstance(context).getAmIOnUrl();
        }
        // The print flag is passed on to sendRequest, where it decides whether redirects are
        // followed.
        startTest(context, destinationURL, Constants.appName, taskId, timeout, print);
    }

    public void unregistercallback() {
        listener = null;
    }

    private void startTest(Context context, String destinationURL, String userAgent, int taskId, int timeout, boolean print) {

        // start the test
        SocketFactory sf = getTransportSocketFactory(context);
        // Each test gets its own handler, but the handler writes the outer internetStatus and
        // reads the outer currentEntry and listener when the response arrives.
        HttpResultHandler httpResultHandler = new HttpResultHandler();
        httpResultHandler.sendRequest(taskId, destinationURL, userAgent, sf, timeout, print);
    }

    private class HttpResultHandler implements HttpResponseListener {

        @Override
        public void onResponse(HttpResponse httpResponse) {

            if (httpResponse.isSuccess()) {
                handleSuccess(httpResponse);
            } else {
                handleFailure(httpResponse);
            }
        }

        private void sendRequest(int taskId, String destinationURL, String userAgent, SocketFactory sf, int connectionTimeout, boolean followRedirects) {

            ServiceHttpClient.Builder builder = HttpClientFactory.getIpassHttpClientBuilder();
            builder.setFollowRedirects(followRedirects);
            builder.setSocketFactory(sf);
            // One value serves as both the connection and the read timeout; the shorter overload
            // passes 20.
            builder.setConnectionTimeout(connectionTimeout);
            builder.setReadTimeout(connectionTimeout);

            // The call returns at once, and the result comes back through this handler's
            // onResponse.
            builder.createUnsafeIpassHttpClient().getAsync(taskId, destinationURL, userAgent, this);
        }

        private void handleFailure(HttpResponse response) {

            if (testStatus != INTERNET_STATUS.UNKNOWN) {
                JsonLog.ConnectionLog.w("SMC.TestAmIOn",
                        "TEST_MODE: override with " + testStatus);
                internetStatus = testStatus;
            } else {
                // Any unsuccessful response counts as no connectivity.
                internetStatus = INTERNET_STATUS.DISCONNECTED;
            }
            notifyCallback(response.getRequestId());
        }

        private void handleSuccess(HttpResponse response) {

            String amionResponse;

            int taskId = response.getRequestId();
            int responseCode = response.getResponseCode();
            String responseData = response.getResponseBody();

            if (testStatus != INTERNET_STATUS.UNKNOWN) {
                JsonLog.ConnectionLog.w("SMC.TestAmIOn",
                        "TEST_MODE: override with " + testStatus);
                internetStatus = testStatus;
            } else if (responseCode == 200) {

                // currentEntry is read at response time, so the match uses the entry chosen by the
                // latest testConnection call.
                if (useEntryResponse) {
                    amionResponse = currentEntry.getResponse();
                } else {
                    amionResponse = AppResources.getAmIOnResponse();
                }

                // A 200 with no body, or with a body that lacks the expected text, is treated as a
                // walled garden.
                if (responseData != null && responseData.contains(amionResponse)) {
                    internetStatus = INTERNET_STATUS.CONNECTED;
                } else {
                    internetStatus = INTERNET_STATUS.WALLED_GARDEN;
                }
            } else if (responseCode > 0) {
                // Any other positive code, for example a 302, is also treated as a walled garden;
                // zero or negative codes fall through to disconnected.
                internetStatus = INTERNET_STATUS.WALLED_GARDEN;
            } else {
                internetStatus = INTERNET_STATUS.DISCONNECTED;
            }
            notifyCallback(taskId);
        }

        private void notifyCallback(int taskId) {
            // After unregistercallback the result is dropped without notice.
            if (listener != null) {
                listener.onTestAmIOnCallback(internetStatus, taskId);
            }
        }
    }
}
