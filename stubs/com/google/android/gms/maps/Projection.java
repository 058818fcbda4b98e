// Stand-in for the Google Maps SDK's Projection: the visible region of a 1024 x 1024 px viewport
// around the camera, in Web Mercator (256 px per world at zoom 0); see GoogleMap.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private static final double VIEW_PX = 1024;
    private final CameraPosition camera;

    Projection(CameraPosition camera) {
        this.camera = camera;
    }

    public VisibleRegion getVisibleRegion() {
        double worldPx = 256 * Math.pow(2, camera.zoom);
        double half = VIEW_PX / 2 / worldPx;
        double x = (camera.target.longitude + 180) / 360;
        double sin = Math.sin(Math.toRadians(camera.target.latitude));
        double y = 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
        LatLng southWest = new LatLng(latitude(Math.min(1, y + half)), Math.max(-180, (x - half) * 360 - 180));
        LatLng northEast = new LatLng(latitude(Math.max(0, y - half)), Math.min(180, (x + half) * 360 - 180));
        return new VisibleRegion(new LatLngBounds(southWest, northEast));
    }

    private static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
