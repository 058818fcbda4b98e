/*
 * Runs the inflight portal checks for one authentication service and reports the results through
 * the inherited callback. checkInflightStatus sends the service status request (id 10). A 200
 * reply goes to parseServiceStatus, and when the portal reports service as up, handleServiceStatus
 * moves on to the architecture check (id 11), whose reply parseArchResponse turns into NEW, OLD or
 * a delayed retry. getFlightInformation fetches flight data on its own (id 12) and broadcasts it
 * as a FlightInfoAvailableEvent instead of using the callback. Each request gets its own
 * RequestCallback, which routes the asynchronous reply back by request id.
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
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.net.http.HttpClientFactory;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.net.http.HttpResponseListener;
import com.sollevel.net.http.ServiceHttpClient;
import com.sollevel.util.Constants;
import com.sollevel.util.StringUtils;

import java.lang.ref.WeakReference;

import javax.net.SocketFactory;

import app.event.EventCenter;
import okhttp3.HttpUrl;

class GogoInflightService extends InflightService {
    private static final String LOG_TAG = "SMC.GogoInflightService";
    private final Context context;
    private final String authMethod;
    private final AuthService.ApiInfo serviceStatusApi;
    private final AuthService.ApiInfo flightInfoApi;
    private final AuthService.ApiInfo archCheckApi;
    /**
     * Number of architecture check requests sent so far. Nothing shown resets it, so the attempt
     * limit covers this instance's whole life rather than each status check.
     */
    private int retryCount = 0;

    /**
     * Architecture check reply, read from JSON such as {"statusMsg":"success","statusCode":200}; a
     * missing statusCode stays 0.
     */
    private static class StatusResponse implements NonObfuscateable {
        @SerializedName("statusMsg")
        private String statusMsg;
        @SerializedName("statusCode")
        private int statusCode;
    }

    /**
     * Inner object of the service status reply; an absent flag stays false.
     */
    private static class ServiceStatus implements NonObfuscateable {
        @SerializedName("serviceStatus")
        private boolean serviceStatus;
    }

    /**
     * Service status body shaped like {"serviceStatus":{"serviceStatus":true},"statusCode":200}.
     * It is parsed either directly or from inside ServiceStatusEnvelope.
     */
    private static class ServiceStatusResponse implements NonObfuscateable {
        @SerializedName("serviceStatus")
        private ServiceStatus serviceStatus;
        @SerializedName("statusCode")
        private int statusCode;
    }

    /**
     * Wraps the service status body under a "Response" key; parseServiceStatus tries this shape
     * first.
     */
    private static class ServiceStatusEnvelope implements NonObfuscateable {
        @SerializedName("Response")
        private ServiceStatusResponse response;
    }

    private static class ServiceInfo implements NonObfuscateable {
        @SerializedName("service")
        private String service;
    }

    /**
     * Flight fields of the flight information reply; flightNumberInfo becomes the flight number of
     * the AirlineFlightInfo built from it.
     */
    private static class FlightInfoPayload implements NonObfuscateable {
        @SerializedName("airlineName")
        private String airlineName;
        @SerializedName("airlineCodeIata")
        private String airlineCodeIata;
        @SerializedName("airlineCode")
        private String airlineCode;
        @SerializedName("tailNumber")
        private String tailNumber;
        @SerializedName("abpVersion")
        private String abpVersion;
        @SerializedName("flightNumberInfo")
        private String flightNumberInfo;
    }

    /**
     * Body found under "Response". serviceInfo may be absent, but flightInfo must be present for
     * anything to be broadcast.
     */
    private static class FlightResponseBody implements NonObfuscateable {
        @SerializedName("serviceInfo")
        private ServiceInfo serviceInfo;
        @SerializedName("flightInfo")
        private FlightInfoPayload flightInfo;
    }

    private static class FlightInfoEnvelope implements NonObfuscateable {
        @SerializedName("Response")
        private FlightResponseBody response;
    }

    // Request ids: 10 = service status, 11 = architecture check, 12 = flight information.
    private class RequestCallback implements HttpResponseListener {
        /**
         * Every delivery goes through this reference and is dropped silently once it has been
         * cleared, so a late reply then does nothing.
         */
        private final WeakReference<GogoInflightService> weakService;

        RequestCallback(GogoInflightService service) {
            this.weakService = new WeakReference<>(service);
        }

        private void onServiceFailure() {
            if (weakService.get() != null) {
                weakService.get().notifyServiceStatus(InflightCheckResult.FAILURE);
            }
        }

        private void deliverServiceResponse(String response) {
            if (weakService.get() != null) {
                weakService.get().parseServiceStatus(response);
            }
        }

        private void deliverArchResponse(String response) {
            if (weakService.get() != null) {
                weakService.get().parseArchResponse(response);
            }
        }

        /**
         * A failed status request reports FAILURE. A failed architecture request is treated as a
         * null body and so ends in OLD. A failed flight request is only logged.
         */
        private void handleFailure(HttpResponse response) {
            if (response.getThrowable() != null) {
                ConnectionLog.error(LOG_TAG, response.getThrowable().getMessage());
            }
            switch(response.getRequestId()) {
                case 10:
                    ConnectionLog.error(LOG_TAG, "InflightTest test failed");
                    onServiceFailure();
                    break;
                case 11:
                    ConnectionLog.error(LOG_TAG, "InflightTest test failed");
                    deliverArchResponse(null);
                    break;
                case 12:
                    ConnectionLog.error(LOG_TAG, "Flight info request failed");
                    break;
            }
        }

        /**
         * For ids 10 and 11, any response code other than 200 is handled like a failure; id 12
         * parses the body whatever the response code.
         */
        private void handleSuccess(HttpResponse response) {
            FlightInfoEnvelope envelope;
            String abpVer, airlineName, airlineCode, airlineIata, tailNum, flightNum, service;
            AirlineFlightInfo airline;
            int requestID = response.getRequestId();
            switch (requestID) {
                case 10:
                    if (response.getResponseCode() == 200) {
                        deliverServiceResponse(response.getResponseBody());
                        break;
                    }
                    onServiceFailure();
                    break;
                case 11:
                    if (response.getResponseCode() == 200) {
                        deliverArchResponse(response.getResponseBody());
                        break;
                    }
                    deliverArchResponse(null);
                    break;
                case 12:
                    ConnectionLog.info(LOG_TAG, "Flight info received!");
                    try {
                        // Gson returns null for a null or empty body, and the null checks below
                        // then skip it. A syntax error is logged. In both cases no event is sent
                        // and the callback is not told.
                        envelope = new Gson().fromJson(response.getResponseBody(), FlightInfoEnvelope.class);
                        if (envelope != null && envelope.response != null
                                && envelope.response.flightInfo != null) {
                            FlightResponseBody body = envelope.response;
                            abpVer = body.flightInfo.abpVersion;
                            airlineName = body.flightInfo.airlineName;
                            airlineCode = body.flightInfo.airlineCode;
                            airlineIata = body.flightInfo.airlineCodeIata;
                            tailNum = body.flightInfo.tailNumber;
                            flightNum = body.flightInfo.flightNumberInfo;
                            ConnectionLog.logFiltered(1, LOG_TAG,
                                    "abpVersion:", abpVer,
                                    "airlineName:", airlineName,
                                    "airlineCode:", airlineCode,
                                    "airlineCodeIata:", airlineIata,
                                    "tailNumber:", tailNum,
                                    "flightNumberInfo:", flightNum);
                            // service stays null when serviceInfo is absent, and that null is
                            // stored as the AirlineFlightInfo service status.
                            service = null;
                            if (body.serviceInfo != null) {
                                service = body.serviceInfo.service;
                                ConnectionLog.info(LOG_TAG, "service:", service);
                            }
                            airline = new AirlineFlightInfo(authMethod, airlineName, airlineCode,
                                    airlineIata, tailNum, abpVer, flightNum, service);
                            // Flight data is delivered through the event center, not through
                            // ServiceStatusCallback.
                            EventCenter.getInstance().broadcast(new FlightInfoAvailableEvent(airline));
                        }
                    } catch (JsonSyntaxException e) {
                        ConnectionLog.error(LOG_TAG, e.getMessage());
                    }
                    break;
            }
        }

        @Override
        public void onResponse(HttpResponse response) {
            if (response.isSuccess()) {
                handleSuccess(response);
            } else {
                handleFailure(response);
            }
        }

        /**
         * Builds a fresh client for each request, with timeouts of 60, redirect following and
         * sockets from the transport network. It then sends an asynchronous GET whose reply comes
         * back to this callback's onResponse.
         */
        private void fetch(String url, String userAgent, int requestId) {
            ServiceHttpClient.Builder builder = HttpClientFactory.getIpassHttpClientBuilder();
            builder.setConnectionTimeout(60);
            builder.setReadTimeout(60);
            builder.setFollowRedirects(true);
            builder.setSocketFactory(getTransportSocketFactory());
            builder.createIpassHttpClient().getAsync(requestId, url, userAgent, null, this);
        }
    }

    /**
     * Any of the three APIs may be missing from the AuthService; each method that uses one checks
     * it for null first.
     */
    GogoInflightService(AuthService service, Context context) {
        this.authMethod = service.authMethod;
        this.serviceStatusApi = service.getApi(EnumServiceCategory.ServiceStatus);
        this.flightInfoApi = service.getApi(EnumServiceCategory.FlightInformation);
        this.archCheckApi = service.getApi(EnumServiceCategory.ArchCheckURL);
        this.context = context;
    }

    /**
     * Blocks whatever thread calls it, which for the 503 retry is the thread running the HTTP
     * callback. An interrupt is logged and ends the wait early, and zero or negative seconds skip
     * the wait.
     */
    private void sleepSeconds(int seconds) {
        try {
            if (seconds > 0) {
                ConnectionLog.info(LOG_TAG, "Sleeping for ", seconds, "s");
                Thread.sleep(seconds * 1000);
            }
        } catch (InterruptedException e) {
            ConnectionLog.error(LOG_TAG, e.getMessage());
        }
    }

    /**
     * Binds requests to the network reported by NetworkTransportHelper; when it reports none, null
     * goes to the client builder. Network.getSocketFactory needs API 21, hence the annotation.
     */
    @TargetApi(21)
    private SocketFactory getTransportSocketFactory() {
        SocketFactory factory = null;
        Network network = NetworkTransportHelper.getInstance(context).getTransportNetwork();
        if (network != null) {
            factory = network.getSocketFactory();
        }
        return factory;
    }

    /**
     * The status code argument is always -1 here, and the retry interval comes from
     * getServiceTimeout. With no callback set, the result is dropped.
     */
    private void notifyServiceStatus(InflightCheckResult result) {
        if (callback != null) {
            callback.onServiceStatus(result, -1, getServiceTimeout());
        }
    }

    private void notifyArchitecture(InflightArchitecture archVersion) {
        if (callback != null ) {
            callback.onArchitectureStatus(archVersion);
        }
    }

    private void notifyParseException() {
        if (callback != null) {
            callback.onParseException();
        }
    }

    // Runs the architecture check; gives up with the old architecture after three attempts.
    private void retryArchCheck() {
        // Without an architecture API, the check stops at the service step and reports SUCCESS
        // instead of an architecture.
        if (archCheckApi != null ) {
            // retryCount is raised before each request, so calls finding 0, 1 and 2 send, and the
            // next call finds 3 and reports OLD.
            if (retryCount <= 2) {
                ++retryCount;
                new RequestCallback(this).fetch(archCheckApi.url, archCheckApi.userAgent, 11);
            } else {
                ConnectionLog.error(LOG_TAG, "Max 503 retry attempts exceeded");
                notifyArchitecture(InflightArchitecture.OLD);
            }
        } else {
            notifyServiceStatus(InflightCheckResult.SUCCESS);
        }
    }

    /**
     * Returns false without sending when the URL is null, empty or rejected by HttpUrl.parse, such
     * as one with no http or https scheme. true only means the request was started.
     */
    private boolean sendRequest(String url, String userAgent, int requestId) {
        if (!StringUtils.isNullOrEmpty(url)) {
            if (HttpUrl.parse(url) != null) {
                RequestCallback httpCallback = new RequestCallback(this);
                httpCallback.fetch(url, userAgent, requestId);
                return true;
            } else {
                ConnectionLog.error(LOG_TAG, String.format("Malformed URL! URL = %s", url));
            }
        }
        return false;
    }

    /**
     * Only statusCode 200 with serviceStatus true leads on to the architecture check, and only 200
     * with false reports FAILURE. Any other statusCode, including 0 when the field is missing,
     * reports SUCCESS. A missing serviceStatus object also raises a parse exception before
     * SUCCESS.
     */
    private void handleServiceStatus(ServiceStatusResponse svcResponse) {
        InflightCheckResult status;
        boolean serviceStatus;
        if (svcResponse.statusCode == 200) {
            if (svcResponse.serviceStatus != null) {
                if (svcResponse.serviceStatus.serviceStatus) {
                    ConnectionLog.info(LOG_TAG, "Service check successful! Checking Arch");
                    retryArchCheck();
                    return;
                }
                serviceStatus = svcResponse.serviceStatus.serviceStatus;
                String fmt = "Service check failed because statusCode = %d and serviceStatus = %s";
                ConnectionLog.info(LOG_TAG, String.format(fmt, svcResponse.statusCode, serviceStatus));
                status = InflightCheckResult.FAILURE;
            } else {
                notifyParseException();
                status = InflightCheckResult.SUCCESS;
            }
        } else {
            status = InflightCheckResult.SUCCESS;
        }
        notifyServiceStatus(status);
    }

    @Override
    public void checkInflightStatus() {
        // Reports FAILURE at once when there is no status API or its URL is unusable; otherwise
        // the result arrives later through the callback.
        int requestID = 10;
        if (serviceStatusApi == null || !sendRequest(serviceStatusApi.url, serviceStatusApi.userAgent, requestID)) {
            notifyServiceStatus(InflightCheckResult.FAILURE);
        }
    }

    @Override
    public void getFlightInformation() {
        if (flightInfoApi != null) {
            // Sends the app name as user agent instead of the API's own, and does nothing when no
            // flight information API exists.
            new RequestCallback(this).fetch(flightInfoApi.url, Constants.appName, 12);
        }
    }

    /**
     * Example: {"statusMsg":"Success","statusCode":200} gives NEW. Valid JSON with another message
     * or code falls through to the 503 text check. Unparseable text or a missing statusMsg raises
     * a parse exception first.
     */
    private void parseArchResponse(String response) {
        if (!StringUtils.isNullOrEmpty(response)) {
            StatusResponse statusResponse = null;
            try {
                statusResponse = new Gson().fromJson(response, StatusResponse.class);
            } catch (JsonSyntaxException e) {
                ConnectionLog.error(LOG_TAG, e.getMessage());
            }
            if (statusResponse != null && statusResponse.statusMsg != null) {
                if (statusResponse.statusMsg.equalsIgnoreCase("success")
                        && statusResponse.statusCode == 200) {
                    notifyArchitecture(InflightArchitecture.NEW);
                    return;
                }
            } else {
                notifyParseException();
            }
            // The test ignores case and runs on the raw body. So an HTML page containing "Error
            // 503" that arrived with HTTP 200 triggers a 4-second wait and another attempt. A real
            // non-200 reply arrives here as null and ends in OLD.
            if (response.toLowerCase().contains("Error 503".toLowerCase())) {
                ConnectionLog.error(LOG_TAG, "Error 503 found");
                sleepSeconds(4);
                retryArchCheck();
                return;
            }
        }
        // Reached for a null or empty reply, or for a reply that neither succeeded nor contained
        // 503 text.
        notifyArchitecture(InflightArchitecture.OLD);
    }

    /**
     * Tries the wrapped {"Response":{...}} shape first, then the bare body. An empty reply reports
     * SUCCESS without a parse exception. Text that neither shape can read raises a parse exception
     * and then also reports SUCCESS.
     */
    void parseServiceStatus(String response) {
        if (!StringUtils.isNullOrEmpty(response)) {
            ServiceStatusEnvelope svcEnvelope = null;
            try {
                svcEnvelope = new Gson().fromJson(response, ServiceStatusEnvelope.class);
            } catch (JsonSyntaxException e) {
                ConnectionLog.error(LOG_TAG, e.getMessage());
            }
            if (svcEnvelope != null) {
                if (svcEnvelope.response != null) {
                    handleServiceStatus(svcEnvelope.response);
                    return;
                }
                // Gson reads a bare body as a ServiceStatusEnvelope with a null response, so the
                // same text is parsed again as ServiceStatusResponse. Example:
                // {"serviceStatus":{"serviceStatus":true},"statusCode":200} takes this path and
                // goes on to the architecture check.
                ServiceStatusResponse svcResponse = null;
                try {
                    svcResponse = new Gson().fromJson(response, ServiceStatusResponse.class);
                } catch (JsonSyntaxException e2) {
                    ConnectionLog.error(LOG_TAG, e2.getMessage());
                }
                if (svcResponse != null) {
                    handleServiceStatus(svcResponse);
                    return;
                }
            }
            notifyParseException();
        }
        notifyServiceStatus(InflightCheckResult.SUCCESS);
    }

    /**
     * Retry interval in seconds handed to onServiceStatus: the API's retryInterval when positive,
     * else 300. For example, 120 gives 120, while 0, -5 or no status API give 300.
     */
    int getServiceTimeout() {
        int retryInterval = 0;
        if (serviceStatusApi != null) {
            retryInterval = serviceStatusApi.retryInterval;
        }
        if (retryInterval <= 0) {
            retryInterval = 300;
        }
        return retryInterval;
    }
}
