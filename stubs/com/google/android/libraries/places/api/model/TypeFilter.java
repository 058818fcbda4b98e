// Stand-in for the Places SDK's TypeFilter (see Places); the Geocoder answers addresses only.
package com.google.android.libraries.places.api.model;

public enum TypeFilter {
    GEOCODE
}
