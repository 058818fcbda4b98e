package com.weldezo.flow.finder;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The device geocoder in tests: it knows the places a test adds, by name and by position.
 */
@Implements(Geocoder.class)
public class KnownPlaces {
    /**
     * Static, so the entries outlive one test. Each test clears them in tearDown.
     */
    private static final List<Address> PLACES = new ArrayList<>();

    public static Address add(String line, double latitude, double longitude) {
        Address address = new Address(Locale.US);
        address.setAddressLine(0, line);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        PLACES.add(address);
        return address;
    }

    public static void clear() {
        PLACES.clear();
    }

    @Implementation
    protected List<Address> getFromLocationName(String name, int maxResults) {
        List<Address> found = new ArrayList<>();
        for (Address a : PLACES) {
            // Case-insensitive substring match on the first address line, capped at maxResults. A
            // name that matches nothing gives an empty list.
            if (found.size() < maxResults && a.getAddressLine(0).toLowerCase(Locale.US).contains(name.toLowerCase(Locale.US))) found.add(a);
        }
        return found;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> found = new ArrayList<>();
        for (Address a : PLACES) {
            // A place matches when it lies within 0.01 degrees of the given point in both latitude
            // and longitude.
            if (found.size() < maxResults && Math.abs(a.getLatitude() - latitude) < 0.01 && Math.abs(a.getLongitude() - longitude) < 0.01) found.add(a);
        }
        return found;
    }
}
