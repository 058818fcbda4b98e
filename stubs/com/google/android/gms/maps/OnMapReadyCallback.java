// Stand-in for the Google Maps SDK's OnMapReadyCallback (see GoogleMap).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
