/*
 * Keeps a "client" SQM record that describes the app, device, profile and network directories, and
 * uploads it whenever its content changes. sendClientRecord runs on each CONNECTED
 * connection-progress event and on the client-ID broadcast; it refreshes the attributes, applies
 * SQM filters and compares the formatted XML with the copy stored on disk. A changed record is
 * posted through ClientUploader, and on HTTP 200 the callback posts a message to clientHandler,
 * which writes the XML to disk and ends the pending upload. pendingUploads, compared with
 * uploadLimit, keeps a second upload from starting while one is in flight, and because the disk
 * copy is written only after success, a failed upload is tried again on the next trigger.
 */
package com.sollevel.sqm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import app.resources.StringIds;
import app.resources.StringRes;
import app.event.EventCenter;
import app.net.HttpCallback;
import app.net.OMHttpRequest;
import app.net.OMHttpClient;

import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.data.UserPreferences;
import com.sollevel.data.NetworkDirectoryParser;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.sqmfilters.SqmFilterManager;
import com.sollevel.util.CoreUtil;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.Logger;
import com.sollevel.util.StringUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class SQMClientHelper {
    /**
     * RECORD_KEY and WRITE_VALUE form the bundle entry that tells clientHandler to write the
     * record; the upload callback sets it and handleMessage checks both key and value.
     */
    private static String RECORD_KEY = "writeRec";
    private static String WRITE_VALUE = "write";
    /**
     * Static, so each new helper replaces the handler. Created with the no-argument Handler
     * constructor, it runs handleMessage on the looper of the thread that constructs the helper.
     */
    public static Handler clientHandler = null;
    private Context appContext = null;
    /**
     * The XML last built by sendClientRecord; the handler writes whatever this field holds when
     * its message runs.
     */
    private String recordXml = null;
    private SQMClientRecord clientRecord = new SQMClientRecord();
    private String buildInfo = "";
    private String lastProfileUpdate = "";
    /**
     * pendingUploads is compared for equality with this limit, both to refuse a new send and to
     * accept an upload callback.
     */
    private int uploadLimit = 1;
    /**
     * Incremented just before an upload starts, and decremented either by the handler after the
     * disk write or by the callback once the retry has also failed.
     */
    private AtomicInteger pendingUploads = new AtomicInteger();
    private ConnectionProgressListener progressListener;

    public SQMClientHelper(Context context) {
        appContext = context;

        clientHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Bundle bundle = msg.getData();
                String value = bundle.getString(RECORD_KEY);
                if (value != null) {
                    Object sqmXMLRec = bundle.get(RECORD_KEY);
                    if (sqmXMLRec != null && sqmXMLRec.equals(WRITE_VALUE)) {
                        SQMDataCollector sqmDataCollector = SQMDataCollector.getInstance(appContext);
                        // Uses the two-argument overload, which writes the already-built XML
                        // without the filter checks that sendClientRecord has already done.
                        sqmDataCollector.writeSQMRecord(clientRecord, recordXml);
                        // Releases the pending slot so the next sendClientRecord call can start an
                        // upload.
                        pendingUploads.getAndDecrement();

                        Logger.info("OM.SQMClientHelper", "Successfully wrote SQM client record");
                    }
                }
            }
        };

        progressListener = new ConnectionProgressListener();
        // Connection progress events reach onConnectionProgress through this listener, so every
        // CONNECTED status triggers sendClientRecord.
        EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, progressListener);
        registerClientIdReceiver();
    }


    /**
     * Sets the timestamp attribute from the stored client-ID timestamp before formatting, so a
     * reset timestamp changes the resulting XML.
     */
    private String buildRecord(Context context) {
        clientRecord.setAttribute("timestamp", getClientIdTimestamp());
        return clientRecord.getFormattedRecord(context);
    }

    /**
     * Wraps one component whose id is the entity name plus ".apk" (an entity name of "X" gives
     * "<id>X.apk</id>"); the version and lastUpdated placeholders are filled by the second format
     * call.
     */
    private String buildProductComponents(String version, String lastUpdated) {
        String id = String.format("%s.apk", appContext.getString(StringRes.entity_name));
        String components = "<components><component>" +
                "<id>" + id + "</id>" +
                "<version>%s</version>" +
                "<lastUpdated>%s</lastUpdated></component></components>";
        return String.format(components, version, lastUpdated);
    }


    private class ClientUploader implements HttpCallback {
        OMHttpClient httpClient = null;

        public ClientUploader(String userAgent) {
            httpClient = new OMHttpClient(this, userAgent);
        }

        public OMHttpClient getHttpClient() {
            return httpClient;
        }

        @Override
        public void httpInterfaceCallback(OMHttpRequest request) {
            synchronized (this) {
                // A callback is acted on only while an upload is pending; otherwise its result is
                // ignored.
                if (pendingUploads.get() == uploadLimit) {
                    int httpStatus = httpClient.getStatusCode();

                    if (httpStatus == HttpURLConnection.HTTP_OK) {

                        // On success the disk write is handed to clientHandler, so it runs on the
                        // handler's looper thread rather than in this callback.
                        Message msg = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putString(RECORD_KEY, WRITE_VALUE);
                        msg.setData(bundle);
                        clientHandler.sendMessage(msg);
                    } else {
                        Logger.error("OM.SQMClientHelper", String.format("Failed to upload SQM client record: HTTP status=%d", httpClient.getStatusCode()));

                        if (httpClient.getResponseData() != null) {
                            Logger.error("OM.SQMClientHelper", httpClient.getResponseData());
                        }

                        // One retry: with a retry count of 0 the same request is sent again and
                        // the slot stays pending, and when that retry also fails the slot is
                        // released without writing, so the next trigger starts over.
                        if (request.getRetryCount() < 1) {
                            Logger.info("OM.SQMClientHelper", "Retrying...");
                            request.incrementRetryCount();
                            httpClient.sendHttpRequest(request);
                        } else {
                            pendingUploads.getAndDecrement();
                        }
                    }
                }
            }
        }

        public void sendHttpRequest(String url, int post, String data) {
            httpClient.sendHttpRequest(url, post, data);
        }
    }

    private class ConnectionProgressListener extends OMEventReceiver<OMConnectionProgressEvent> {

        @Override
        public void onEvent(OMConnectionProgressEvent event) {
            onConnectionProgress(event);
        }
    }


    private void onConnectionProgress(OMConnectionProgressEvent event) {
        // Only the CONNECTED status triggers a send; every other status is ignored.
        if (event.getStatus() == EnumConnectionStatus.CONNECTED) {
            sendClientRecord();
        }
    }

    private String getAppVersion(Context context) {
        // Stays "unknown" when the package lookup throws NameNotFoundException.
        String version = "unknown";
        PackageManager pm = context.getPackageManager();
        PackageInfo info = null;
        try {
            info = pm.getPackageInfo(context.getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return version;
    }

    private String buildProductXml(String version, String buildTime) {
        String entityXml = "<id>%s</id>" +
                "<version>%s</version>" +
                "<lastUpdated>%s</lastUpdated>";

        // Fills id, version and lastUpdated with the entity name, the app version and the
        // build-info line.
        return String.format(entityXml, appContext.getString(StringRes.entity_name), version, buildTime);
    }

    private String getClientIdTimestamp() {
        return UserPreferences.getInstance(appContext).getClientIDTimestamp();
    }

    /**
     * Returns the first line of the build raw resource, or "" when the context is null, no stream
     * is obtained, or reading throws. For an empty resource readLine returns null, and that null
     * is returned.
     */
    private String readBuildInfo(Context appContext) {
        String rval = "";

        InputStream is = null;
        if (appContext != null) {
            is = appContext.getResources().openRawResource(StringIds.build);
        }

        if (is != null) {
            String line;
            BufferedReader br;
            try {
                br = new BufferedReader(new InputStreamReader(is));
                line = br.readLine();
                rval = line;

                br.close();
                is.close();
            } catch (Exception ex) {
                Logger.error("OM.SQMClientHelper", ex.getMessage());
                ex.printStackTrace();
            }
        } else {
            Logger.error("OM.SQMClientHelper", " build.txt file not found");
        }

        return rval;
    }

    private String getCompanyId() {
        // return the company ID from the config obj
        String companyId = Config.getInstance(appContext).getCompanyID();
        return companyId;
    }

    /**
     * Every call refreshes all attributes from the current preferences, config and device values.
     * The build-info line serves as lastUpdated for the product and its component, and also for
     * the profile when no profile update is recorded.
     */
    private void populateRecord(Context context) {
        clientRecord.setAttribute("clientId", ApplicationPrefs.getInstance(context).getClientID());
        clientRecord.setAttribute("companyId", getCompanyId());
        clientRecord.setAttribute("installid", getDeviceId());
        clientRecord.setAttribute("locale", getLocale());
        clientRecord.setAttribute("os", getOsName());
        clientRecord.setAttribute("osVersion", getOsVersion());

        String version = getAppVersion(context);
        buildInfo = readBuildInfo(context);
        lastProfileUpdate = ApplicationPrefs.getInstance(context).getLastProfileUpdate();

        Logger.info("OM.SQMClientHelper", "Last updated profile " + lastProfileUpdate);

        // An empty last-profile-update value falls back to the build-info line.
        if (lastProfileUpdate.equals(""))
            lastProfileUpdate = buildInfo;

        clientRecord.setAttribute("product", buildProductXml(version, buildInfo));
        clientRecord.setAttribute("productcomponents", buildProductComponents(version, buildInfo));
        clientRecord.setAttribute("profiles", buildProfileXml(lastProfileUpdate, Config.getInstance(appContext).getProfileID(), Config.getInstance(appContext).getProfileVersion()));
        clientRecord.setAttribute("networkDirectories", getNetworkDirectories());
        clientRecord.setAttribute("hostDevice", getHostDevice());
    }

    private String getLocale() {
        String locale = Locale.getDefault().toString();
        return locale;
    }

    private String getHostDevice() {
        String fmt = "<manufacturer>%s</manufacturer>" +
                "<model>%s</model>";
        // Manufacturer and model pass through XmlEscape before they are placed inside elements.
        return String.format(fmt, StringUtils.XmlEscape(Build.MANUFACTURER), StringUtils.XmlEscape(Build.MODEL));
    }

    private String getDeviceId() {
        return DeviceInfo.getSecuredDeviceId(appContext);
    }

    private String getNetworkDirectories() {
        // list the id and version of each network directory
        StringBuilder netDirListBuilder = new StringBuilder(500);
        String netDir = "<networkDirectory>" +
                "<id>%s</id>" +
                "<version>%s</version>" +
                "</networkDirectory>";

        // Appends one element per directory in list order; an empty list gives "".
        for (NetworkDirectoryParser ndi : Config.getInstance(appContext).getDirectoryXmlList()) {
            netDirListBuilder.append(String.format(netDir, ndi.getId(), ndi.getVersion()));
        }

        return netDirListBuilder.toString();
    }


    private String getOsName() {
        return "Android";
    }

    private String getOsVersion() {
        return Build.VERSION.RELEASE;
    }


    /**
     * Reacts only to the client-ID-received action; intents with a null or different action are
     * ignored.
     */
    private BroadcastReceiver clientIdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.iPass.OpenMobile.ClientIDReceived")) {
                    Logger.info("OM.SQMClientHelper", "Creating SQMClientRecord due to change in clientId");
                    sendClientRecord();
                }
            }
        }
    };

    private void registerClientIdReceiver() {
        Logger.info("OM.SQMClientHelper", "registering for client id intent");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.iPass.OpenMobile.ClientIDReceived");
        // Registered with LocalBroadcastManager, so the receiver only gets broadcasts sent through
        // that manager inside this app.
        LocalBroadcastManager.getInstance(appContext).registerReceiver(clientIdReceiver, intentFilter);
    }

    /**
     * The id element is left out when profID is null or empty. For example ("D", "P1", "3") gives
     * "<profile><id>P1</id><version>3</version><lastUpdated>D</lastUpdated></profile>", and ("D",
     * "", "3") gives the same without the id element.
     */
    String buildProfileXml(String lastUpdatedDate, String profID, String profVersion) {
        String profileTag = "<profile>%s<version>%s</version><lastUpdated>%s</lastUpdated></profile>";
        String profIdTag = "";

        if (!StringUtils.isNullOrEmpty(profID)) {
            profIdTag = "<id>" + profID + "</id>";
        }

        return String.format(profileTag, profIdTag, profVersion, lastUpdatedDate);
    }

    /**
     * synchronized, so the pending check here and the increment below cannot interleave between
     * the event listener and the broadcast receiver.
     */
    public synchronized void sendClientRecord() {
        // if we are already processing, return
        if (pendingUploads.get() == uploadLimit) {
            Logger.info("OM.SQMClientHelper", "already processing a record");
            return;
        }

        // Attributes are refreshed first, so the filter check below receives the populated record.
        populateRecord(appContext);

        // return if recording of client records is disabled
        clientRecord.setRecType("client");
        if (SqmFilterManager.getInstance(appContext).isRecordingDisabled(clientRecord)) {
            Logger.info("OM.SQMClientHelper", "SQMFilters has turned off recording of " + clientRecord.getRecType());
            //if the recording is disabled, return
            return;
        }

        // return if client id is default
        String clientId = ApplicationPrefs.getInstance(appContext).getClientID();
        // Nothing is sent while the client ID is the default "00000".
        if (clientId.equals("00000")) {
            return;
        }

        // check if the client has changed or not
        SqmFilterManager.getInstance(appContext).applyFilter(clientRecord);
        // This first build is only for comparing with the stored copy, which holds the XML from
        // the last successful upload.
        recordXml = buildRecord(appContext);

        String existingClient = "";
        SQMDataCollector sqmDataCollector = SQMDataCollector.getInstance(appContext);
        boolean fileExists = sqmDataCollector.recordExists(clientRecord);
        // A missing file leaves existingClient as "", so the first run always counts as a change;
        // readRecord also returns "" when reading fails.
        if (fileExists) {
            existingClient = sqmDataCollector.readRecord(clientRecord);
        }

        if (!recordXml.equals(existingClient)) {
            Logger.info("OM.SQMClientHelper", "Creating new client record");

            // if the file does exist, then there has been a change in stored attributes so reset the timestamp of the client id
            if (fileExists) {
                // The timestamp is reset only when an earlier record exists, so a changed record
                // carries a new timestamp while the first one keeps the stored value.
                UserPreferences.getInstance(appContext).resetClientIDTimestamp();
            }

            // Rebuilt so that the XML sent now, and written to disk after success, includes the
            // reset timestamp.
            recordXml = buildRecord(appContext);

            String url = Config.getInstance(appContext).getSqmClientUrl();
            if (url != null) {
                // Counted before sending, so a concurrent trigger sees the pending upload. When
                // the URL is null the count is not touched and the record stays unsent until a
                // later trigger.
                pendingUploads.getAndIncrement();
                ClientUploader cUploader = new ClientUploader("ExampleSQM");
                cUploader.getHttpClient().setContentType("text/xml");
                // The post argument is 1, and the body is the record XML with the text/xml content
                // type set above.
                cUploader.sendHttpRequest(url, 1, recordXml);
            } else {
                Logger.error("OM.SQMClientHelper", "SQM client URL is null");
            }

            Logger.infoFiltered(1, "OM.SQMClientHelper", CoreUtil.addEncDelimiter(recordXml));
        } else {
            Logger.info("OM.SQMClientHelper", "Client record unchanged");
        }
    }
}
