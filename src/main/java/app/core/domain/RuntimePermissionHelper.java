package app.core.domain;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

import app.localization.Localization;
import app.localization.LocalizedStrings;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the location and storage permissions the Wi-Fi screen needs, and tells the user where
 * to grant those that were denied.
 */
public class RuntimePermissionHelper {
    public static final int REQUEST_CODE = 120;
    private static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private Activity activity;

    /**
     * Must be called before checkPermissions. This activity is the one that receives the
     * permission result.
     */
    public void init(Activity activity) {
        this.activity = activity;
    }

    /**
     * Requests the permissions not granted yet; returns true when all are granted already.
     */
    public boolean checkPermissions() {
        List<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) return true;
        // Only the missing permissions are requested. The answer reaches the activity's
        // onRequestPermissionsResult with REQUEST_CODE and has to be forwarded here.
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
        return false;
    }

    /**
     * Shows on the given view which of the requested permissions were denied.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, View view) {
        if (requestCode != REQUEST_CODE || view == null) return;
        LocalizedStrings strings = Localization.getInstance();
        List<String> denied = new ArrayList<>();
        // Bounded by both arrays. An interrupted request delivers empty arrays, and then nothing
        // is shown.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) continue;
            // Any denied permission other than fine location is named as storage.
            denied.add(permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION) ? strings.location() : strings.storage());
        }
        if (!denied.isEmpty()) {
            Snackbar.make(view, android.text.TextUtils.join(", ", denied) + ": " + strings.askEnablePermissionsMessage(),
                    Snackbar.LENGTH_LONG).show();
        }
    }
}
