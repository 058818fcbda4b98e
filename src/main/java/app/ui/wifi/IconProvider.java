/*
 * Declares drawable resource ids for three icon families: five signal-strength steps, five
 * confidence levels in plain and connected forms, and five filled wifi signal icons.
 */
package app.ui.wifi;

public interface IconProvider {
    int getSignalStrengthIcon_No();
    int getSignalStrengthIcon_1();
    int getSignalStrengthIcon_2();
    int getSignalStrengthIcon_3();
    int getSignalStrengthIcon_Full();

    int getConfidenceIcon_1();
    int getConfidenceIcon_2();
    int getConfidenceIcon_3();
    int getConfidenceIcon_4();
    int getConfidenceIcon_5();

    int getConfidenceIcon_1_connected();
    int getConfidenceIcon_2_connected();
    int getConfidenceIcon_3_connected();
    int getConfidenceIcon_4_connected();
    int getConfidenceIcon_5_connected();

    /**
     * WifiIconPresenter uses this filled set in place of the signal-strength set for selected
     * items.
     */
    int getWifiSignalIcon_None_Filled();
    int getWifiSignalIcon_Low_Filled();
    int getWifiSignalIcon_Medium_Filled();
    int getWifiSignalIcon_High_Filled();
	int getWifiSignalIcon_Full_Filled();
}
