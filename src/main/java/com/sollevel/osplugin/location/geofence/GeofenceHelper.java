/*
 * Tracks which saved Wi-Fi networks belong to which places by tying them to 50 m geofences
 * registered through the Google Play services location API. Once initGeofencing connects the
 * client, onConnected subscribes receivers for geofence transitions, POI updates and location
 * fixes on EventCenter and asks for a location. Location fixes re-register the stored geofences
 * around the device whenever it has moved more than 5000 m. A Wi-Fi connect is either attached at
 * once to the geofences the device is inside, or held in pendingWifiPoi until the next fix creates
 * a new geofence for it. Entry and exit transitions update activeGeofenceIds and rebroadcast the
 * affected Wi-Fi POIs.
 */
package com.sollevel.osplugin.location.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.events.OMLocationEvent;
import com.sollevel.events.OMLocationRequestEvent;
import com.sollevel.events.OMPoiGeofenceEvent;
import com.sollevel.events.OMPoiUpdateEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.receiver.OMEventReceiver;
import app.event.EventCenter;
import app.permission.PermissionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class GeofenceHelper implements
        GoogleApiClient.ConnectionCallbacks,
        ResultCallback<Status> {

    /**
     * Guards only the creation and cancellation of expiryTimer; no other field is read or written
     * under it.
     */
    private final Object lock = new Object();

    private final Context context;
    private final GoogleApiClient apiClient;
    /**
     * Geofence IDs the device is currently inside: ENTRY transitions add them, while EXIT
     * transitions and POI removals take them out.
     */
    private HashSet<String> activeGeofenceIds = new HashSet<>();
    /**
     * Spots registered around lastLocation; the list is replaced on an area refresh and extended
     * when a new geofence is created for a pending Wi-Fi POI.
     */
    private List<GeofenceSpot> activeGeofences = new ArrayList<>();
    /**
     * When a task is scheduled, it clears pendingWifiPoi after 30 s; the field is null after
     * cancelExpiryTimer.
     */
    private Timer expiryTimer;
    private GeofenceDatabase geofenceStore;
    /**
     * Centre of the last area refresh, not of the last fix, so small moves never shift it.
     */
    private Location lastLocation;
    /**
     * Wi-Fi POI waiting for a location fix so it can be bound to a new geofence; null when nothing
     * is pending.
     */
    private WifiPoiItem pendingWifiPoi;
    private LocationEventReceiver locationEventReceiver;
    private GeofenceEventReceiver geofenceEventReceiver;
    private PoiUpdateReceiver poiUpdateReceiver;
    /**
     * Keeps connect from being issued twice; it is never reset, so a later disconnect is not
     * retried from here.
     */
    private boolean connectionRequested = false;

    private static final String TAG = "OM.GeoFenceHelper";

    public GeofenceHelper(Context context) {
        this.context = context;
        this.geofenceStore = new GeofenceDatabase(context);
        this.expiryTimer = new Timer();
        // Registering this object as connection callback means onConnected, and with it all
        // subscriptions, runs only after the connect in initGeofencing succeeds.
        this.apiClient = new GoogleApiClient.Builder(context).addConnectionCallbacks(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time, so every
     * registration delivers its transitions to the one GeofenceReceiver service.
     */
    private PendingIntent createPendingIntent() {
        Intent intent = new Intent(context, GeofenceReceiver.class);
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * A loitering delay of 0 lets a dwell transition be reported with no waiting time once the
     * device is inside.
     */
    private Geofence buildGeofence(String requestId, double latitude, double longitude, float radius) {
       return new Geofence.Builder()
                .setRequestId(requestId)
                .setCircularRegion(
                        latitude,
                        longitude,
                        radius
                )
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT | Geofence.GEOFENCE_TRANSITION_DWELL)
                .setLoiteringDelay(0)
                .build();
    }

    private GeofencingRequest buildRequest(Geofence geofence) {
        // Trigger an entry right away if the device is already inside the geofence.
        return new GeofencingRequest.Builder().setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                .addGeofence(geofence)
                .build();
    }

    /**
     * Same initial-entry trigger as buildRequest, used for the batch registration on an area
     * refresh.
     */
    private GeofencingRequest buildRequestFromList(List<Geofence> geofences) {
        return new GeofencingRequest.Builder().setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                .addGeofences(geofences).build();
    }

    /**
     * Silently does nothing without location permission or a connected client; the add result
     * comes back asynchronously in onResult.
     */
    private void addGeofences(GeofencingRequest request) {
        if (PermissionManager.getInstance(context).hasLocationPermission() && apiClient.isConnected())
            try {
            LocationServices.GeofencingApi.addGeofences(apiClient, request,
                    createPendingIntent()
            ).setResultCallback(this);
        } catch (SecurityException ex) {
            ConnectionLog.e(TAG, "Security Exception!");
            ConnectionLog.e(TAG, ex.getMessage());
        } catch (Exception ex) {
            ConnectionLog.e(TAG, ex.getMessage());
        }
    }

    /**
     * Ignored when the client is not connected, when permission is missing or when network is
     * null, so no pending item is created in those cases.
     */
    private void onWifiConnected(WiFiNetwork network) {
        if ((apiClient.isConnected()) && network != null) {
            if (PermissionManager.getInstance(context).hasLocationPermission()) {
                pendingWifiPoi = new WifiPoiItem();
                pendingWifiPoi.setSsid(network.getSSID());
                pendingWifiPoi.setSecure(network.isSecured());
                pendingWifiPoi.incrementWeight(PoiUtils.securityWeight(network.isSecured()));
                // Inside at least one geofence: the network is stored against all of them and an
                // ENTRY POI event goes out at once. Otherwise the item stays pending, a 30 s timer
                // starts and a forced location request is sent, so the next fix creates a geofence
                // for it.
                if (activeGeofenceIds.size() > 0) {
                    String[] geofenceIds = activeGeofenceIds.toArray(new String[activeGeofenceIds.size()]);
                    if (geofenceStore != null) {
                        geofenceStore.updateNetworkInfo(pendingWifiPoi, geofenceIds);
                        dispatchPoiEvent(geofenceIds, GeofenceTransitionType.ENTRY);
                        // Cleared only when the store exists; otherwise the item stays pending.
                        pendingWifiPoi = null;
                    }
                } else {
                    startExpiryTimer();
                    requestLocationUpdate();
                }
            }

        }
    }

    /**
     * Putting the items into a HashSet drops repeats, as judged by WifiPoiItem's equals and
     * hashCode. A null or empty result broadcasts nothing.
     */
    private void dispatchPoiEvent(String[] geofenceIds, GeofenceTransitionType transitionType) {
        if (geofenceStore != null) {
            List<WifiPoiItem> wifiPoiItems = geofenceStore.getWifiPoiItemsForIds(geofenceIds);
            if (wifiPoiItems != null) {
                HashSet<WifiPoiItem> geofencePoiItems = new HashSet<>();
                geofencePoiItems.addAll(wifiPoiItems);
                if (geofencePoiItems.size() > 0) {
                    OMPoiGeofenceEvent event = new OMPoiGeofenceEvent(transitionType, new ArrayList<>(geofencePoiItems));
                    EventCenter.getInstance().broadcast(event);
                }
            }
        }
    }

    private void subscribeGeofenceEvents() {
        // Unsubscribing first keeps a repeated onConnected from leaving two receivers subscribed;
        // the other subscribe methods do the same.
        unsubscribeGeofenceEvents();
        geofenceEventReceiver = new GeofenceEventReceiver();
        EventCenter.getInstance().subscribe(OMGeofenceEvent.class, geofenceEventReceiver);
    }

    private void registerGeofences(List<GeofenceSpot> geofenceSpots) {
        if (geofenceSpots != null) {
            List<Geofence> geofences = new ArrayList<>();
            for (GeofenceSpot spot : geofenceSpots) {
                // Every stored spot gets the same fixed 50 m radius, matching the radius used for
                // new geofences.
                geofences.add(buildGeofence(spot.getId(), spot.getLatitude(), spot.getLongitude(), 50));
            }
            if (geofences.size() > 0) {
                addGeofences(buildRequestFromList(geofences));
            }
        }
    }

    private void subscribeLocationEvents() {
        unsubscribeLocationEvents();
        locationEventReceiver = new LocationEventReceiver();
        EventCenter.getInstance().subscribe(OMLocationEvent.class, locationEventReceiver);
    }

    private void removeGeofences(List<String> geofenceIds) {
        if (PermissionManager.getInstance(context).hasLocationPermission() && apiClient.isConnected()) {
            try {
                // Removal is not given a result callback, so its outcome is not logged.
                LocationServices.GeofencingApi.removeGeofences(apiClient, geofenceIds);
            } catch (SecurityException ex) {
                ConnectionLog.e(TAG, "Security Exception!");
                ConnectionLog.e(TAG, ex.getMessage());
            } catch (Exception ex) {
                ConnectionLog.e(TAG, ex.getMessage());
            }
        }
    }

    private void subscribePoiEvents() {
        unsubscribePoiEvents();
        poiUpdateReceiver = new PoiUpdateReceiver();
        EventCenter.getInstance().subscribe(OMPoiUpdateEvent.class, poiUpdateReceiver);
    }

    private void removeGeofenceSpots(List<GeofenceSpot> spots) {
        List<String> spotIds = new ArrayList<>();
        for (GeofenceSpot spot : spots) {
            spotIds.add(spot.getId());
        }
        // An empty spot list skips the platform call entirely.
        if (spotIds.size() > 0) {
            removeGeofences(spotIds);
        }
    }

    private void requestLocationUpdate() {
        OMLocationRequestEvent locationRequestEvent = new OMLocationRequestEvent(0, 0, true);
        // Forcing the update makes a fresh OMLocationEvent arrive, which drives the area refresh
        // and any pending geofence creation.
        locationRequestEvent.setForceUpdate(true);
        EventCenter.getInstance().broadcast(locationRequestEvent);
    }

    /**
     * Must be called before anything else here works. Without permission it does nothing and may
     * be called again later; once connect has been issued, further calls are ignored.
     */
    public void initGeofencing() {
        if (PermissionManager.getInstance(context).hasLocationPermission() && !connectionRequested) {
            apiClient.connect();
            connectionRequested = true;
        }
    }

    private void cancelExpiryTimer() {
        synchronized (lock) {
            if (expiryTimer != null) {
                expiryTimer.cancel();
                // Purging after cancel drops the cancelled task from the timer's queue.
                expiryTimer.purge();
                expiryTimer = null;
            }
        }
    }

    /**
     * Replacing any running timer means the 30 s window counts from the latest Wi-Fi connect.
     */
    private void startExpiryTimer() {
        cancelExpiryTimer();
        synchronized (lock) {
            expiryTimer = new Timer();
            expiryTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's own thread, not on the thread that handles events.
                    pendingWifiPoi = null;
                }
            }, 30000); // 30 sec
        }
    }

    private class PoiUpdateReceiver extends OMEventReceiver<OMPoiUpdateEvent> {
        @Override
        public void onEvent(OMPoiUpdateEvent omPoiUpdateEvent) {
            if (omPoiUpdateEvent.isUpdate()) {
                onWifiConnected(omPoiUpdateEvent.getWiFiNetwork());
            } else { // remove case
                // The store returns the geofence IDs that held this item; they are dropped from
                // the active set and unregistered, but activeGeofences is left as it is.
                List<String> geofenceIds = geofenceStore.removeWifiPoiItem(omPoiUpdateEvent.getWifiPoiItem());
                activeGeofenceIds.removeAll(geofenceIds);
                removeGeofences(geofenceIds);
            }
        }
    }

    private class LocationEventReceiver extends OMEventReceiver<OMLocationEvent> {

        /**
         * The first fix always refreshes. Example: a fix 4000 m from lastLocation changes nothing,
         * while one 6000 m away unregisters the current spots and registers those the store finds
         * within 10000 of the new point.
         */
        private void handleLocation(double latitude, double longitude) {
            // The empty provider name is fine because this Location is only used for distanceTo.
            Location geofenceLocation = new Location("");
            geofenceLocation.setLatitude(latitude);
            geofenceLocation.setLongitude(longitude);

            if (lastLocation == null ||
                    lastLocation.distanceTo(geofenceLocation) > 5000 ) {
                //Let's unregister the old geofences and add new ones
                lastLocation = geofenceLocation;
                logSpots(activeGeofences, false);
                // Old geofences are removed before the new area's are added, so spots shared by
                // both areas are registered again rather than skipped.
                removeGeofenceSpots(activeGeofences);

                if (geofenceStore != null) {
                    List<GeofenceSpot> spots = geofenceStore.getGeofencesInArea(latitude, longitude, 10000);
                    logSpots(spots, true);
                    registerGeofences(spots);
                    activeGeofences = spots;
                }
            }
        }

        private void logSpots(List<GeofenceSpot> geofences, boolean isCreate) {
            if (geofences.size() > 0) {
                StringBuilder builder = new StringBuilder();
                for (GeofenceSpot spot : geofences) {
                    builder.append(spot.getId()).append(" ");
                }
                ConnectionLog.i(TAG, new Object[]{String.format("%s geofences : %s", isCreate ? "Creating" : "Removing", builder.toString())});
            }
        }


        @Override
        public void onEvent(OMLocationEvent omLocationEvent) {
            try {
                // A fix stops the expiry timer, so a pending item that reaches this point is not
                // cleared until it is used below.
                cancelExpiryTimer();
                // A parse failure or any later exception is caught at the bottom and only logged.
                double latitude = Double.parseDouble(omLocationEvent.getLat());
                double longitude = Double.parseDouble(omLocationEvent.getLong());

                //Handle the new location :
                handleLocation(latitude, longitude);
                // The area refresh runs first, so a geofence created here is added after the
                // refresh and is not removed by it.
                if (pendingWifiPoi != null) {
                    //Let's create a new geofence
                    String idString = Long.toString(System.currentTimeMillis());
                    Geofence geofence = buildGeofence(idString, latitude, longitude, 50);

                    ConnectionLog.i(TAG, new Object[]{"Creating a geofence for ", pendingWifiPoi.getSsid(), " with id : ", idString});

                    GeofencingRequest request = buildRequest(geofence);
                    // With the initial-entry trigger and the device at the centre, the platform
                    // reports an entry, which puts this ID into activeGeofenceIds.
                    addGeofences(request);

                    //Let's add the details to the db :
                    GeofenceSpot spot = new GeofenceSpot(idString, latitude, longitude);
                    spot.addWifiPoiItem(pendingWifiPoi);

                    if (geofenceStore != null) {
                        geofenceStore.insertGeofence(spot);

                        activeGeofences.add(spot);
                        pendingWifiPoi = null;
                    }
                }
            } catch (Exception ex) {
                ConnectionLog.e(TAG, ex.getMessage());
            }
        }
    }

    /**
     * Only ENTRY and EXIT are handled; a null ID array or any other transition type is ignored.
     */
    private class GeofenceEventReceiver extends OMEventReceiver<OMGeofenceEvent> {
        @Override
        public void onEvent(OMGeofenceEvent omGeofenceEvent) {
            String[] ids = omGeofenceEvent.getGeofenceIds();
            GeofenceTransitionType transitionType = omGeofenceEvent.getTransitionType();
            if (ids != null) {
                if (transitionType == GeofenceTransitionType.ENTRY) {
                    ConnectionLog.i(TAG, new Object[] {"Entered geofences : ", Arrays.toString(ids)});
                    activeGeofenceIds.addAll(Arrays.asList(ids));
                    ConnectionLog.i(TAG, new Object[]{"Current geofences : ", activeGeofenceIds});
                    dispatchPoiEvent(ids, GeofenceTransitionType.ENTRY);
                } else if (transitionType == GeofenceTransitionType.EXIT) {
                    ConnectionLog.i(TAG, new Object[] {"Exited geofences : ", Arrays.toString(ids)});
                    activeGeofenceIds.removeAll(Arrays.asList(ids));
                    ConnectionLog.i(TAG, new Object[]{"Current geofences : ", activeGeofenceIds});
                    dispatchPoiEvent(ids, GeofenceTransitionType.EXIT);
                }
            }
        }
    }

    private void unsubscribeGeofenceEvents() {
        if (geofenceEventReceiver != null)
            EventCenter.getInstance().unsubscribe(geofenceEventReceiver);
        geofenceEventReceiver = null;
    }

    private void unsubscribeLocationEvents() {
        if (locationEventReceiver != null)
            EventCenter.getInstance().unsubscribe(locationEventReceiver);
        locationEventReceiver = null;
    }

    private void unsubscribePoiEvents() {
        if (poiUpdateReceiver != null)
            EventCenter.getInstance().unsubscribe(poiUpdateReceiver);
        poiUpdateReceiver = null;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        subscribeGeofenceEvents();
        subscribePoiEvents();
        subscribeLocationEvents();
        // The location request triggers the first area refresh, because lastLocation is still null
        // at that point.
        requestLocationUpdate();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        ConnectionLog.i(TAG, new Object[]{"Connection suspended. Error Code : ", cause});
    }

    /**
     * Receives only the results of addGeofences and logs success and status code.
     */
    @Override
    public void onResult(Status status) {
        try {
            ConnectionLog.i(TAG, new Object[] {"Status : ", status.isSuccess()
                        , " ,StatusCode : ", status.getStatusCode()});
        } catch (Exception ex ) {
            ConnectionLog.e(TAG, ex.getMessage());
        }
    }
}
