/*
 * Polls an in-flight portal over HTTP in a fixed chain and reports outcomes to the inherited
 * callback. A status check queries the portal-status API; only an "available" PortalStatus leads
 * to the service-status request, whose ConnectionState decides SUCCESS or FAILURE, while a failed
 * or unreadable portal check falls back to the optional false-positive API. Each request runs
 * asynchronously through a fresh CheckResponseHandler that routes the reply by its numeric request
 * id. The separate flight-info request broadcasts the parsed details as an event. Each reported
 * status carries the next wait from getTimeoutMillis, which uses the RetryAfterSeconds stored from
 * the last service-status reply.
 */
package com.sollevel.conn.util.inflight;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Network;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.cytaren.proguard.NonObfuscateable;
import com.sollevel.conn.NetworkTransportHelper;
import com.sollevel.data.inflightv2.AuthService;
import com.sollevel.data.inflightv2.EnumServiceCategory;
import com.sollevel.events.FlightInfoAvailableEvent;
import com.sollevel.net.http.HttpClientFactory;
import com.sollevel.net.http.HttpHeaders;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.net.http.HttpResponseListener;
import com.sollevel.net.http.ServiceHttpClient;
import com.sollevel.util.Logger;
import com.sollevel.util.NumberParser;
import com.sollevel.util.StringUtils;

import app.event.EventCenter;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

import javax.net.SocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to handle inflight related network calls to United API.
 *
 * Use this class to check portal/service status and flight info
 */
class UnitedInflightChecker extends InflightService {
    private static final String TAG = "OM.UnitedInflightService";

    private final AuthService.ApiInfo portalStatusApi;
    private final AuthService.ApiInfo serviceStatusApi;
    private final AuthService.ApiInfo flightInfoApi;
    /**
     * May be null when the service defines no false-positive API; checkFalsePositive then reports
     * FAILURE directly without a request.
     */
    private final AuthService.ApiInfo falsePositiveApi;
    /**
     * Taken from the service's authMethod and passed to the flight-info builder's constructor; the
     * GUID found in the flight-info response is set on the builder separately.
     */
    private final String flightGuid;
    private final Context context;
    /**
     * Zero until a service-status reply parses; handleInternetCheck overwrites it on each such
     * reply, and getTimeoutMillis prefers it over the configured service interval whenever it is
     * positive.
     */
    private int retryAfterSeconds;

    UnitedInflightChecker(AuthService service, Context context) {
        this.flightGuid = service.authMethod;
        this.portalStatusApi = service.getApi(EnumServiceCategory.PortalStatus);
        this.serviceStatusApi = service.getApi(EnumServiceCategory.ServiceStatus);
        this.flightInfoApi = service.getApi(EnumServiceCategory.FlightInformation);
        this.falsePositiveApi = service.getApi(EnumServiceCategory.FalsePositiveStatus);
        this.context = context;
    }

    /**
     * Returns the larger of the portal interval and the service interval, e.g. 3000 and 8000 give
     * 8000. The fallback applies only when the two are equal: equal positive values such as 4000
     * and 4000 return 4000, while equal non-positive values such as 0 and 0 return 5000.
     */
    int getTimeoutMillis() {
        int portalRetryIntervalMillis = portalStatusApi.retryInterval;
        int serviceRetryIntervalMillis =
                retryAfterSeconds > 0 ? retryAfterSeconds : serviceStatusApi.retryInterval;
        // if the two differ, pick the larger value
        if (portalRetryIntervalMillis > serviceRetryIntervalMillis) {
            return portalRetryIntervalMillis;
        } else if (portalRetryIntervalMillis < serviceRetryIntervalMillis) {
            return serviceRetryIntervalMillis;
        }
        // fallback to default poll rate in case no valid retry interval is available.
        return portalRetryIntervalMillis > 0 ? portalRetryIntervalMillis : 5000;
    }

    @Override
    public void checkInflightStatus() {
        // Starts the chain with the portal-status request; the final result arrives later through
        // the callback, not from this call.
        checkPortalStatus();
    }

    @Override
    public void getFlightInformation() {
        String requestUrl = flightInfoApi.url;
        HttpHeaders headers = new HttpHeaders();
        headers.addHeader("X-IPASS-APPLICATION-ID","YOUR_APPLICATION_ID");
        // Request id 30 routes a successful reply to processFlightInfo; a failed request is only
        // logged, so no callback or event fires.
        new CheckResponseHandler(this).sendRequest(requestUrl, headers, 30);
    }

    private void checkPortalStatus() {
        String requestUrl = portalStatusApi.url;
        HttpHeaders headers = new HttpHeaders();
        headers.addHeader("X-IPASS-APPLICATION-ID","YOUR_APPLICATION_ID");
        // Id 20 sends the reply, or null on failure, to handleHealthCheck.
        new CheckResponseHandler(this).sendRequest(requestUrl, headers, 20);
    }

    private void checkInternetStatus() {
        String requestUrl = serviceStatusApi.url;
        HttpHeaders headers = new HttpHeaders();
        headers.addHeader("X-IPASS-APPLICATION-ID","YOUR_APPLICATION_ID");
        // Id 10 sends the reply, or null on failure, to handleInternetCheck, which reports the
        // final status.
        new CheckResponseHandler(this).sendRequest(requestUrl, headers, 10);
    }

    private void handleFalsePositive(boolean isFalsePositive) {
        Logger.info(TAG, new Object[]{"isFalsePositive = ", isFalsePositive});
        // A confirmed false positive downgrades the failure to UNKNOWN; either way code 128 is
        // sent.
        notifyServiceStatus(isFalsePositive ? InflightCheckResult.UNKNOWN : InflightCheckResult.FAILURE,
                128);
    }

    private void checkFalsePositive() {
        if (null != falsePositiveApi) {
            Logger.info(TAG, new Object[]{"Checking false positive API"});
            // No headers are sent; id 40 makes the handler pass true only for an HTTP 200 reply,
            // and false for any other success code or a failed request.
            new CheckResponseHandler(this).sendRequest(falsePositiveApi.url, null, 40);
        } else {
            notifyServiceStatus(InflightCheckResult.FAILURE, 128);
        }
    }

    /**
     * Parses the portal-status reply; a null response from a failed request, an empty body or a
     * JSON error all end in the false-positive check. A missing PortalStatus key throws
     * JSONException, so the parse-exception callback fires and the false-positive check still runs
     * afterwards, letting the callback hear of both.
     */
    private void handleHealthCheck(HttpResponse response) {
        if (response != null) {
            String portalStatus;
            String responseBody = response.getResponseBody();
            if (!StringUtils.isNullOrEmpty(responseBody)) {
                try {
                    JSONObject responseJsonObject = new JSONObject(responseBody);
                    portalStatus = responseJsonObject.getString("PortalStatus");
                    // Only the exact lowercase string "available" counts; any other value fails
                    // with code 128 and skips the false-positive check.
                    if (portalStatus != null && portalStatus.equals("available")) {
                        Logger.info(TAG, new Object[]{"Health check success! Performing internet check.."});
                        checkInternetStatus();
                        return;
                    } else {
                        Logger.error(TAG, "Not available");
                        notifyServiceStatus(InflightCheckResult.FAILURE, 128);
                        return;
                    }
                } catch (JSONException e) {
                    Logger.error(TAG, "JSONException : ", e.getMessage());
                    notifyParseException();
                }
            }
        }
        // health check failed - check if it was a false positive
        checkFalsePositive();
    }

    /**
     * returns the SocketFactory of the transport network, or null if there is none
     */
    @TargetApi(21)
    private SocketFactory getSocketFactory() {
        NetworkTransportHelper transportHelper = NetworkTransportHelper.getInstance(context);
        Network network = transportHelper.getTransportNetwork();
        return network != null ? network.getSocketFactory() : null;
    }

    /**
     * Reads ConnectionState and RetryAfterSeconds from the service-status reply. A null response,
     * a null body or a JSON error all reach the trailing FAILURE with code 129; after a JSON error
     * the parse-exception callback fires first. If RetryAfterSeconds is missing, the exception
     * skips both the stored retry value and the state check.
     */
    private void handleInternetCheck(HttpResponse response) {
        if (response != null) {
            String responseBody = response.getResponseBody();
            String connectionState;
            if (responseBody != null) {
                try {
                    JSONObject responseJson = new JSONObject(responseBody);
                    connectionState = responseJson.getString("ConnectionState");
                    // Stored before the state check so the status reported just below already uses
                    // the new interval in getTimeoutMillis.
                    retryAfterSeconds = NumberParser.getInteger(responseJson.getString("RetryAfterSeconds"));
                    if (connectionState != null && connectionState.equals("available")){
                        notifyServiceStatus(InflightCheckResult.SUCCESS, -1);
                        return;
                    } else {
                        notifyServiceStatus(InflightCheckResult.FAILURE, 129);
                        return;
                    }
                } catch (JSONException e) {
                    Logger.error(TAG, "JSONException : ", e.getMessage());
                    notifyParseException();
                }
            }
        }

        notifyServiceStatus(InflightCheckResult.FAILURE, 129);
    }

    /**
     * Maps the flight-info JSON onto the builder and broadcasts the result; a null response or
     * body, or JSON that Gson rejects, ends without any event or callback.
     */
    private void processFlightInfo(HttpResponse response) {
        if (response == null || response.getResponseBody() == null) {
            Logger.info(TAG, new Object[]{"Cannot process inflight info"});
            return;
        }

        FlightInfoResponse flightInfoResponse = null;
        try {
            Gson gson = new Gson();
            flightInfoResponse = gson.fromJson(response.getResponseBody(), FlightInfoResponse.class);
        } catch (JsonSyntaxException e) {
            Logger.error(TAG, e.getMessage());
        }

        if (null != flightInfoResponse) {
            final UnitedFlightInfo.UnitedFlightInfoBuilder flightInfoBuilder =
                    new UnitedFlightInfo.UnitedFlightInfoBuilder(flightGuid);
            flightInfoBuilder.setFlightGuid(flightInfoResponse.flightGuid);
            flightInfoBuilder.setFlightNumber(flightInfoResponse.flightNumber);
            flightInfoBuilder.setNoseNumber(flightInfoResponse.noseNumber);
            flightInfoBuilder.setArrivalIata(flightInfoResponse.arrivalIata);
            flightInfoBuilder.setOriginIata(flightInfoResponse.originIata);
            flightInfoBuilder.setDepartureTime(flightInfoResponse.scheduledDepartureTimeLocal);
            flightInfoBuilder.setSynthetic(flightInfoResponse.isSynthetic);
            UnitedFlightInfo flightInfo = flightInfoBuilder.build();
            Logger.infoFiltered(1, TAG, new Object[]{"FlightInfo = ", flightInfo.toString()});
            EventCenter.getInstance().broadcast(
                    new FlightInfoAvailableEvent(flightInfo));
        }
    }

    /**
     * getTimeoutMillis is evaluated at notify time, so it reflects whatever retryAfterSeconds
     * holds at that moment.
     */
    private void notifyServiceStatus(InflightCheckResult status, int code) {
        if (callback != null) {
            callback.onServiceStatus(status, code, getTimeoutMillis());
        }
    }

    private void notifyParseException() {
        if (callback != null) {
            callback.onParseException();
        }
    }

    /**
     * Request and response handler for API specifically using HttpClientFactory
     */
    private class CheckResponseHandler implements HttpResponseListener {
        /**
         * Each handler serves one request; its callbacks forward to the checker only while this
         * reference still yields it, otherwise the reply is dropped silently.
         */
        private final WeakReference<UnitedInflightChecker> checkerRef;

        private CheckResponseHandler(UnitedInflightChecker checker) {
            this.checkerRef = new WeakReference<>(checker);
        }

        /**
         * Builds a new client per request with 60-unit connect and read timeouts and redirect
         * following, bound to the transport network's socket factory when one exists. The
         * requestId handed to getAsync comes back on the response, which is how dispatchSuccess
         * and handleFailure pick the matching handler.
         */
        void sendRequest(String requestUrl, HttpHeaders headers, int requestId) {
            ServiceHttpClient.Builder clientBuilder = HttpClientFactory.getIpassHttpClientBuilder();
            clientBuilder.setConnectionTimeout(60);
            clientBuilder.setReadTimeout(60);
            clientBuilder.setFollowRedirects(true);
            clientBuilder.setSocketFactory(getSocketFactory());
            ServiceHttpClient httpClient = clientBuilder.createIpassHttpClient();
            httpClient.getAsync(requestId, requestUrl, null, headers, this);
        }

        @Override
        public void onResponse(HttpResponse httpResponse) {
            // Success and failure use the same id switch; ids other than 10, 20, 30 and 40 are
            // ignored in both.
            if (httpResponse.isSuccess()) {
                dispatchSuccess(httpResponse);
            } else {
                handleFailure(httpResponse);
            }
        }

        private void dispatchSuccess(HttpResponse httpResponse) {
            switch (httpResponse.getRequestId()) {
                case 10:
                    onInternetCheckResponse(httpResponse);
                    break;
                case 20:
                    onHealthCheckResponse(httpResponse);
                    break;
                case 30:
                    onFlightInfoResponse(httpResponse);
                    break;
                case 40:
                    // Only code 200 counts as a false positive; a 204 success, for example, is
                    // passed as false and ends in FAILURE.
                    onFalsePositiveResult(httpResponse.getResponseCode() == HttpURLConnection.HTTP_OK);
                    break;
            }
        }

        private void handleFailure(HttpResponse httpResponse) {
            switch (httpResponse.getRequestId()) {
                case 10:
                    Logger.info(TAG, new Object[]{String.format("Internet check failed! - %s", httpResponse.getThrowable())});
                    // Passing null makes handleInternetCheck take its trailing FAILURE path with
                    // code 129.
                    onInternetCheckResponse(null);
                    break;
                case 20:
                    Logger.info(TAG, new Object[]{String.format("Health check failed! - %s", httpResponse.getThrowable())});
                    // Null sends handleHealthCheck straight to the false-positive check.
                    onHealthCheckResponse(null);
                    break;
                case 30:
                    Logger.info(TAG, new Object[]{String.format("Flight info failed! - %s", httpResponse.getThrowable())});
                    break;
                case 40:
                    Logger.info(TAG, new Object[]{String.format("False positive check failed! - %s", httpResponse.getThrowable())});
                    onFalsePositiveResult(false);
                    break;
            }
        }

        private void onHealthCheckResponse(HttpResponse httpResponse) {
            if (checkerRef.get() != null) {
               checkerRef.get().handleHealthCheck(httpResponse);
            }
        }

        private void onInternetCheckResponse(HttpResponse httpResponse) {
            if (checkerRef.get() != null) {
               checkerRef.get().handleInternetCheck(httpResponse);
            }
        }

        private void onFlightInfoResponse(HttpResponse httpResponse) {
            if (checkerRef.get() != null) {
                checkerRef.get().processFlightInfo(httpResponse);
            }
        }

        private void onFalsePositiveResult(boolean assumedSuccess) {
            if (checkerRef.get() != null) {
                checkerRef.get().handleFalsePositive(assumedSuccess);
            }
        }
    }

    /**
     * Gson fills these fields by the serialized JSON key names; keys absent from the reply leave
     * the strings null and isSynthetic false.
     */
    static class FlightInfoResponse implements NonObfuscateable {
        @SerializedName("FlightGUID")
        private String flightGuid;
        @SerializedName("FlightNumber")
        private String flightNumber;
        @SerializedName("NoseNumber")
        private String noseNumber;
        @SerializedName("OriginIATA")
        private String originIata;
        @SerializedName("ArrivalIATA")
        private String arrivalIata;
        @SerializedName("ScheduledDepartureTimeLocal")
        private String scheduledDepartureTimeLocal;
        @SerializedName("IsSynthetic")
        private boolean isSynthetic;
    }
}
