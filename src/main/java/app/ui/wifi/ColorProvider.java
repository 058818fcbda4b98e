/*
 * Supplies the two color resource ids for wifi backgrounds, plain and selected.
 */
package app.ui.wifi;

public interface ColorProvider {
    int getWifiBackgroundColor();
    int getWifiSelectedColor();
}
