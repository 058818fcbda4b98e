/*
 * Marker interface with no methods, implemented by Cluster and Hotspot.
 */
package com.weldezo.model;

public interface Network {
}
