/*
 * Base for screens that let the user report a problem by emailing collected logs. onReportClicked
 * either hands off to a ReportConfig that customizes reporting, or ensures storage permission and
 * starts log extraction through SolleVel while showing loading. A FileObserver on the app's
 * external files folder, active between onResume and onPause, waits until Logs.zip exists and
 * opens as a zip. It then passes the file to the subclass via onLogExtracted, which can mail it
 * with sendEmailWithFile, and the extracting flag limits delivery to once per extraction.
 */
package com.weldezo.flow.report;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.FileObserver;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

import app.resources.AppServices;
import app.resources.StringRes;

import app.wifi.util.PermissionUtil;

import com.weldezo.flow.base.BaseActivity;
import com.weldezo.flow.finder.nearby.LocationDialog;
import com.weldezo.flow.report.config.ReportConfig;
import com.weldezo.flow.report.config.ReportEmailResources;
import com.weldezo.model.Hotspot;
import com.fendatro.smartconnect.SMCException;
import com.fendatro.smartconnect.SolleVel;
import com.sollevel.util.StorageUtil;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

public abstract class BaseReportActivity extends BaseActivity {

    /**
     * Static, so the recipient and subject loaded by the latest onCreate are shared by every
     * instance.
     */
    private static String emailAddress;
    private static String emailSubject;

    private LogFileObserver logObserver;
    /**
     * Reset to false before each extraction and on resume, set to true once the zip is delivered;
     * while true, file events are ignored.
     */
    protected boolean extracting;
    /**
     * Starts true so the first click asks for permission. After a denial it takes the value of
     * shouldShowRequestPermissionRationale, and once that is false clicks open the settings dialog
     * instead.
     */
    private boolean shouldAskPermission = true;
    ReportEmailResources resProvider;
    ReportConfig reportCustomizer;


    private void requestStoragePermission() {
        // onRequestPermissionsResult reads only grantResults, not this request code.
        android.support.v4.app.ActivityCompat.requestPermissions(
                this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Watches every event type in the default external files folder, where Logs.zip is looked
        // for.
        logObserver = new LogFileObserver(StorageUtil.getDefaultExternalFilesDir(this),
                FileObserver.ALL_EVENTS);
        resProvider = ((AppServices) getApplication()).getGeneralResProvider();
        reportCustomizer = ((AppServices) getApplication()).getReportHelper();
        emailAddress = getString(resProvider.getEmailTo());
        emailSubject = getString(resProvider.getEmailSubject());
    }

    protected abstract void onLogExtracted(File file);

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with startWatching in onResume, so events are handled only while the activity is
        // in the foreground.
        logObserver.stopWatching();
    }

    public void onReportClicked() {
        // A customizing ReportConfig takes over completely, skipping the built-in permission and
        // extraction path.
        if(reportCustomizer != null && reportCustomizer.shouldCustomizeReport()){
            reportCustomizer.onCustomReportProblemClick(this);
        }else {
            extracting = false;
            try {
                if (PermissionUtil.permissionNeeded(this)) {
                    if (shouldAskPermission) {
                        requestStoragePermission();
                    } else {
                        openSettings();
                    }
                } else {
                    setLoading(true);
                    SolleVel.extractLogs();
                }
            } catch (SMCException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result is ignored. On a grant extraction starts at once; on a denial the
        // rationale check decides whether the next click asks again or opens settings.
        if (grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                try {
                    setLoading(true);
                    SolleVel.extractLogs();
                } catch (SMCException e) {
                    e.printStackTrace();
                }
            } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                shouldAskPermission = ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        logObserver.startWatching();
        // Clears loading and rearms delivery, so returning from the mail app or settings starts
        // clean.
        extracting = false;
        setLoading(false);
    }

    /**
     * Sends the user to this app's details page in system settings, the route used once
     * shouldAskPermission has turned false.
     */
    public void openSettings() {
        LocationDialog.newInstance(StringRes.storage_permission_message, StringRes.storage_permission_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                })
                .show(getSupportFragmentManager(), "file");
    }

    /**
     * Builds a mailto SENDTO intent to the configured address and subject, attaching the file as a
     * file Uri when one is given; a null file sends the mail without attachment.
     */
    protected void sendEmailWithFile(File file) {
        Uri path = null;
        if (file != null) {
            path = Uri.fromFile(file);
        }

        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
        if (path != null) {
            emailIntent.putExtra(Intent.EXTRA_STREAM, path);
        }
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
        startActivity(Intent.createChooser(emailIntent, getString(StringRes.send_email)));
    }

    /**
     * Like the single-argument form, but adds the hotspot's report as body text, so hotspot must
     * not be null. The subject gets the hotspot name appended: subject "Report" and name "Cafe"
     * give "Report:Cafe".
     */
    protected void sendEmailWithFile(File file, String hotspotName, Hotspot hotspot) {
        Uri path = null;
        if (file != null) {
            path = Uri.fromFile(file);
        }

        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
        if (path != null) {
            emailIntent.putExtra(Intent.EXTRA_STREAM, path);
        }
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject + ":" + hotspotName);
        emailIntent.putExtra(Intent.EXTRA_TEXT, hotspot.createReport());
        startActivity(Intent.createChooser(emailIntent, getString(StringRes.send_email)));

    }

    protected abstract void setLoading(boolean loading);

    /**
     * Opening with ZipFile needs a readable central directory at the end of the archive, so a
     * partly written file returns false and delivery waits for a later event.
     */
    private static boolean isCompleteZip(File file) {
        try {
            new ZipFile(file).close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    protected boolean shouldShowReportDialog() {
        // With no ReportConfig the dialog is shown.
        return reportCustomizer == null || reportCustomizer.shouldShowReportDialog();
    }

    private class LogFileObserver extends FileObserver {

        LogFileObserver(String path, int mask) {
            super(path, mask);
        }

        @Override
        public void onEvent(int event, String path) {
            switch (event) {
                case FileObserver.CREATE:
                case FileObserver.MODIFY:
                case FileObserver.CLOSE_WRITE:
                    // Any of these events in the watched folder is taken as the end of extraction,
                    // but only once Logs.zip exists and is a complete zip.
                    // Events arrive on the observer's own thread; the views are touched on the
                    // main thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Every qualifying event ends loading while not extracting, even when
                            // the zip is not ready yet.
                            if (!extracting) {
                                setLoading(false);
                                File logFile = new File(StorageUtil.getDefaultExternalFilesDir(BaseReportActivity.this), "Logs.zip");
                                if (logFile.exists() && isCompleteZip(logFile)) {
                                    extracting = true;
                                    onLogExtracted(logFile);
                                }
                            }
                        }
                    });
            }
        }
    }
}
