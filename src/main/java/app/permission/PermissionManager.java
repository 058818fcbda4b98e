/*
 * Tracks runtime permission requests, mainly fine location. The class does not show any request
 * itself. It queues a callback, builds a PermissionRequest and hands it to the
 * PermissionRequestListener set by the UI. Results come back through onRequestPermissionsResult
 * with code 100 and are routed to the queued callbacks. When location is granted, LocationHelper
 * is registered. Setting the listener triggers the first location check, at most once per instance
 * while a request was needed.
 */
package app.permission;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.sollevel.osplugin.location.LocationHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Manages client permission flow.
 */
public class PermissionManager implements PermissionObserver {
    private static PermissionManager instance = null;
    private Context context;
    /**
     * Set only when a location request was actually sent. If permission was already granted it
     * stays false, so a later listener change registers LocationHelper again.
     */
    private boolean locationRequested = false;
    /**
     * Callbacks waiting for results. Guarded by lock.
     */
    private List<PendingRequest> pendingRequests;
    private PermissionRequestListener permissionRequestCallback;
    private static final Object lock = new Object();

    private PermissionManager(Context context) {
        pendingRequests = new ArrayList<>();
        this.context = context;
    }

    /**
     * Requests fine location with a callback that registers LocationHelper only when that
     * permission comes back granted.
     */
    private void ensureLocationPermission() {
        requestLocationPermission(new PermissionResponseCallback() {
            @Override
            public void onPermissionResponse(String permission, int result) {
                if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION) &&
                        result == PackageManager.PERMISSION_GRANTED)
                {
                    LocationHelper.getInstance(context).register(true, false);
                }
            }
        });
    }

    /**
     * Does nothing when the permission is already granted, so the callback is never called in that
     * case. setPermissionRequestCallback covers that case with its own register call.
     */
    private synchronized void requestLocationPermission(PermissionResponseCallback callback) {
        int permissionCheck = ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
            requestPermissions(permissions, callback, 100);
        }
    }

    /**
     * Entries are queued before the listener is told, so a result that arrives quickly still finds
     * its callback. With no listener set, the entries stay queued but nobody is asked. A null
     * callback queues nothing.
     */
    private void requestPermissions(String[] permissions, PermissionResponseCallback callback, int requestCode) {
        synchronized (lock) {
            for (String permission : permissions) {
                if (callback != null) {
                    pendingRequests.add(new PendingRequest(permission, callback));
                }
            }
        }
        PermissionRequest request = new PermissionRequest();
        request.setRequestCode(requestCode);
        request.setPermissions(permissions);
        request.setResponseCallback(callback);

        if (permissionRequestCallback != null) {
            permissionRequestCallback.onPermissionRequest(request, this);
        }
    }

    /**
     * Gets the shared instance, creating it on first use.
     *
     * @param context An android context
     * @return permissionManager
     */
    public static PermissionManager getInstance(Context context) {
        if (instance == null) {
            instance = new PermissionManager(context);
        }
        return instance;
    }

    /**
     * Feature 2 returns the current location state and, when it is missing, starts a request in
     * the background. Features 1 and 3 always return true; any other value returns false.
     */
    public boolean checkPermissions(int feature, int operation) {
        switch (feature) {
            case 1:
                return true;
            case 2:
                boolean isPermissionEnabled = hasLocationPermission();

                if (!isPermissionEnabled)
                    ensureLocationPermission();
                return isPermissionEnabled;
            case 3:
                return true;
            default:
                break;
        }
        return false;
    }

    public boolean hasLocationPermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION);
        return permissionCheck == PackageManager.PERMISSION_GRANTED;
    }

    public boolean hasStoragePermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return permissionCheck == PackageManager.PERMISSION_GRANTED;
    }

    public boolean hasTelephonyPermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_PHONE_STATE);
        return permissionCheck == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Calls each queued callback whose permission matches, ignoring case. Entries are removed only
     * on a grant, so a denied entry stays queued and is called again by the next result for that
     * permission.
     */
    public void onPermissionResponse(String permission, int result) {
        synchronized (lock) {
            Iterator<PendingRequest> iterator = pendingRequests.iterator();
            while (iterator.hasNext()) {
                PendingRequest request = iterator.next();
                if (request.permission != null && request.callback != null &&
                        request.permission.equalsIgnoreCase(permission)) {
                    request.callback.onPermissionResponse(permission, result);
                    if (result == PackageManager.PERMISSION_GRANTED) {
                        iterator.remove();
                    }
                }
            }
        }
    }

    /**
     * Only code 100, the one requestLocationPermission sends, is handled. Permissions and results
     * are paired by index.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 100) {
            for (int i = 0; i < grantResults.length; i++) {
                onPermissionResponse(permissions[i], grantResults[i]);
            }
        }
    }

    /**
     * The listener is stored first because requestPermissions forwards the request only when a
     * listener is set.
     */
    public void setPermissionRequestCallback(PermissionRequestListener callback) {
        this.permissionRequestCallback = callback;

        if (callback != null && !locationRequested) {

            if (!hasLocationPermission()) {
                ensureLocationPermission();
                locationRequested = true;
            }
            else
                LocationHelper.getInstance(context).register(true, false);
        }
    }

    /**
     * Pairs a permission name with the callback waiting for its result.
     */
    private static class PendingRequest {

        PendingRequest(String permission, PermissionResponseCallback callback) {
            this.permission = permission;
            this.callback = callback;
        }
        private String permission;
        private PermissionResponseCallback callback;
    }

}
