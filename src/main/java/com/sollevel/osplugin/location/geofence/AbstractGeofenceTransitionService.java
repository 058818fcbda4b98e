package com.sollevel.osplugin.location.geofence;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.List;

/**
 * Base service for geofence transitions: reads the GeofencingEvent of each intent and hands the
 * request ids of the triggering geofences to the entered or exited callback.
 */
public abstract class AbstractGeofenceTransitionService extends IntentService
{
    public AbstractGeofenceTransitionService(String name)
    {
        super(name);
    }

    protected abstract void onError(int errorCode);

    protected abstract void onEnteredGeofences(String[] geofenceIds);

    protected abstract void onExitedGeofences(String[] geofenceIds);

    @Override
    protected void onHandleIntent(Intent intent)
    {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // A null event is ignored, and neither callback runs.
        if (event == null)
            return;
        // On error only onError runs, and no entry or exit callback is made.
        if (event.hasError())
        {
            onError(event.getErrorCode());
            return;
        }

        List<Geofence> geofences = event.getTriggeringGeofences();
        // The callbacks get null, not an empty array, when the event carries no list of triggering
        // geofences.
        String[] ids = null;
        if (geofences != null)
        {
            ids = new String[geofences.size()];
            for (int i = 0; i < ids.length; i++)
                ids[i] = geofences.get(i).getRequestId();
        }

        // Only enter and exit are handled. A dwell transition, or any other value, calls neither
        // callback.
        int transition = event.getGeofenceTransition();
        if (transition == Geofence.GEOFENCE_TRANSITION_ENTER)
            onEnteredGeofences(ids);
        else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT)
            onExitedGeofences(ids);
    }
}
