package com.sollevel.analytics;

/**
 * Analytics event categories; the helpers send each one's name in lower case.
 */
public enum ClientTrackerConstants$Category
{
    /**
     * The helpers send the lower-cased name, so renaming a constant changes the category string.
     */
    ACA,
    ACTIVATION,
    CONNECTION,
    FAVORITE_NETWORKS,
    MANUAL_NETWORK,
    PROFILE,
    THEMIS
}
