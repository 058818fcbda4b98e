/*
 * Holds the enums the analytics helpers use to name event categories and custom dimensions.
 */
package com.sollevel.analytics;

/**
 * Constants of the analytics helpers.
 */
public final class ClientTrackerConstants
{
    /**
     * Analytics event categories; the helpers send each one's name in lower case.
     */
    public enum Category
    {
        ACA,
        ACTIVATION,
        CONNECTION,
        FAVORITE_NETWORKS,
        MANUAL_NETWORK,
        PROFILE,
        THEMIS
    }

    /**
     * Analytics custom dimensions, each sent under its index.
     */
    public enum Dimension
    {
        Activation_Params(1),
        Client_ID(2),
        Connection_Params(3),
        Extra_Params(4),
        Install_ID(5),
        Profile_ID(6);

        private final int index;

        Dimension(int index)
        {
            this.index = index;
        }

        /**
         * The index is set for each constant rather than taken from its ordinal, so Client_ID
         * returns 2 although its ordinal is 1, and reordering the constants keeps the indexes.
         */
        public int index()
        {
            return index;
        }
    }
}
