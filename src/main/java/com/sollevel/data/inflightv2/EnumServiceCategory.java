package com.sollevel.data.inflightv2;

/**
 * <p>
 * This class represents the possible services that are provided for a specific
 * Network.
 *</p>
 */
public enum EnumServiceCategory
{
    ActivateDevice,
    ActivationState,
    AirlinePortal,
    ArchCheckURL,
    CaptchaURL,
    FlightInformation,
    PortalStatus,
    ServiceStatus,
    RoamingPortal,
    ValidateCaptchaURL,
    FalsePositiveStatus;

    /**
     * Caches values() because each call to values() returns a new array copy.
     */
    private static EnumServiceCategory[] cachedValues;

    /**
     * search for enum value with string-matching name.
     * @param name name of enum value to return
     * @return Enum value, or null if the name was not found.
     */
    public static EnumServiceCategory searchEnum(String name)
    {
        // The lazy initialization is not synchronized, but a race only means values() may run
        // twice with the same result.
        if (cachedValues == null)
            cachedValues = values();

        for (EnumServiceCategory val : cachedValues)
        {
            // Matching ignores case, so "portalstatus" finds PortalStatus; a null name throws
            // instead of returning null.
            if (val.name().compareToIgnoreCase(name) == 0)
                return val;
        }
        return null;
    }
}
