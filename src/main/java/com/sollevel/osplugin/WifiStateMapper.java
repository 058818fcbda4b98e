package com.sollevel.osplugin;

import android.net.wifi.SupplicantState;

import com.sollevel.constants.EnumSupplicantState;

/**
 * Maps the platform's Wi-Fi states to the SDK's enums.
 */
class WifiStateMapper
{
    /**
     * The enum holds the same names as the platform's supplicant states.
     */
    static EnumSupplicantState toEnumSupplicantState(SupplicantState state)
    {
        // A platform state missing from the enum makes valueOf throw IllegalArgumentException, and
        // a null state throws NullPointerException.
        return EnumSupplicantState.valueOf(state.name());
    }
}
