/*
 * Static helpers for the wifi connection flow: numeric connection states mapped to localized
 * status text, finding and connecting to a listed network by SSID, connectivity checks, byte unit
 * conversion and the next date falling on a given day of the month. The connection manager's
 * network list backs connect, findNetwork and isIPass, and each catches the library's exception
 * and reports it as a toast or stack trace instead of throwing.
 */
package app.wifi.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.weldezo.model.Hotspot;
import com.fendatro.smartconnect.SMCException;
import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.network.Network;
import com.fendatro.smartconnect.network.WifiNetwork;

import app.localization.Localization;
import app.localization.LocalizedStrings;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ConnectionCodes {

    /**
     * Codes are not in state order, e.g. LOGIN_SUCCESS is 122 while LOGIN_SUCCESS_CONTINUE is 109,
     * so compare them by name, not by range.
     */
    public static final int WIFI_DISABLED = 100;
    public static final int ASSOC = 101;
    public static final int ASSOC_COMPLETED = 102;
    public static final int IP_ACQUIRING = 103;
    public static final int IP_ACQUIRED = 104;
    public static final int CHECKING_INTERNET = 105;
    public static final int NO_INTERNET = 106;
    public static final int SECURE_NETWORK = 107;
    public static final int LOGIN_INPROGRESS = 108;
    public static final int LOGIN_SUCCESS = 122;
    public static final int LOGIN_SUCCESS_CONTINUE = 109;
    public static final int LOGGEDOUT = 110;
    public static final int CONNECTED = 111;
    public static final int DISCONNECTED = 112;
    public static final int KEY_REQUIRED = 113;
    public static final int INVALID_KEY = 114;
    public static final int CONNECTION_FAILED = 121;
    public static final int DISCONNECTING = 123;

    /**
     * Fetched once when the class loads; every codeToStatus call reads its text from this shared
     * instance.
     */
    private static final LocalizedStrings messages = Localization.getInstance();

    public static void connect(Context context, Hotspot hotspot){
        // A hotspot whose SSID is not in the current list is ignored with no message.
        WifiNetwork network = findNetwork(context, hotspot.getSSID());
        if (network != null){
            try {
                SolleVel.getConnectionManager().connect(network);
            } catch (SMCException e){
                // A connection failure is shown to the user rather than thrown.
                Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    private static WifiNetwork findNetwork(Context context, String name){
        try {
            List<WifiNetwork> networkList = SolleVel
                    .getConnectionManager()
                    .getNetworks()
                    .getNetworkList();

            // Returns the first match, and the SSID comparison is exact and case-sensitive.
            for (WifiNetwork network : networkList){
                if (network.getSsid().equals(name)){
                    return network;
                }
            }

        } catch (SMCException ex){
            Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show();
        }

        // Reached both when no SSID matches and after a list failure, so callers cannot tell the
        // two apart.
        return null;
    }

    public static String getErrorString(int errorCode){
        // Only the number as text, e.g. 114 becomes "114".
        return String.valueOf(errorCode);
    }

    public static String codeToStatus(int code) {
        switch (code) {
            case ASSOC_COMPLETED:
                return messages.associated();
            case ASSOC:
                return messages.associating();
            case IP_ACQUIRING:
                return messages.acquiring_ip();
            case IP_ACQUIRED:
                return messages.acquired_Ip();
            case CHECKING_INTERNET:
                return messages.checking_internet();
            case NO_INTERNET:
                return messages.no_internet();
            case SECURE_NETWORK:
                return messages.secure_network();
            case LOGIN_INPROGRESS:
                return messages.logging_in();
            case LOGIN_SUCCESS_CONTINUE:
                return messages.logged_in();
            case LOGIN_SUCCESS:
                return messages.login_success();
            case LOGGEDOUT:
                return messages.log_out();
            case WIFI_DISABLED:
                return messages.wifi_disabled();
            case KEY_REQUIRED:
                return messages.wifi_key_required();
            case INVALID_KEY:
                return messages.wifi_key_invalid();
            case CONNECTED:
                return messages.connected();
            case DISCONNECTED:
                return messages.disconnected();
            case CONNECTION_FAILED:
                return messages.connection_failed();
            case DISCONNECTING:
                return messages.disconnecting();
        }

        // An unknown code gives an empty string rather than null.
        return "";
    }

    @SuppressLint("MissingPermission")
    public static boolean isNetworkConnected(Context context) {
    	if (context == null){
    		return false;
    	}	
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = null;
        if (connectivityManager != null) {
            activeNetwork = connectivityManager.getActiveNetworkInfo();
        }
        // False when the manager is missing, there is no active network, or it is not connected.
        boolean isActiveNetwork = activeNetwork != null && activeNetwork.isConnected();

        return isActiveNetwork;

    }

    public static float convertBytesToGb(float bytes) {
        // Divides by 1024 cubed, e.g. 1610612736 bytes gives 1.5.
        return bytes / (1024 * 1024 * (float) 1024);
    }

    public static float byteToMB(float bytes) {
        // Divides by 1024 squared, e.g. 5242880 bytes gives 5.0.
        return bytes / (1024 * 1024);
    }

    public static boolean isGB(float tbytes) {
        float data = tbytes / (1024 * 1024 * (float) 1024);
        // True from 1073741824 bytes up, the same point at which convertBytesToGb reports 1.0.
        return data >= 1.0f;
    }

    public static String getConnectionModeString(int mode) {
        switch (mode) {
            case 0:
                return "Unknown";
            case 1:
                return "OS";
            case 2:
                return "";
            case 3:
                return "Auto";
            case 4:
                return "Forced";
        }

        return "";
    }

    public static boolean isIPass(String ssid) {

        try {
            List<WifiNetwork> networkList = SolleVel.getConnectionManager().getNetworks().getNetworkList();

            for (WifiNetwork network : networkList){
                // ssid must be non-null, since it is the receiver of equals here and only the
                // library exception is caught.
                if (ssid.equals(network.getSsid()) && network.isIpassNetwork()){
                    return true;
                }
            }

            // Falls back to the active network, so a connected wifi network with this SSID counts
            // even when no listed one passed.
            Network activeNetwork = SolleVel.getConnectionManager().getNetworks().getActiveNetwork();
            if (activeNetwork != null && activeNetwork.getNetworkType().equals("wifi")){
                WifiNetwork wifiNetwork = (WifiNetwork) activeNetwork;
                if (wifiNetwork.getSsid().equals(ssid)){
                   return true;
                }
            }

        } catch (SMCException e) {
            // List errors are only printed, and the method then returns false.
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns the next date on endDay at hour and minute zero, with seconds and milliseconds kept
     * from now: this month if today is before endDay, otherwise next month, clamped to that
     * month's length.
     */
    public static Date getEndDate(int endDay) {
        Calendar calGMT = Calendar.getInstance();
        int currentDay = calGMT.get(Calendar.DAY_OF_MONTH);
        int month = calGMT.get(Calendar.MONTH);

        // Day is set to 1 before the month moves so that, e.g., 31 January plus one month does not
        // spill past February.
        calGMT.set(Calendar.DAY_OF_MONTH, 1);
        calGMT.set(Calendar.HOUR_OF_DAY, 0);
        calGMT.set(Calendar.MINUTE, 0);
        // E.g. endDay 15: on 10 March this gives 15 March, while on 15 or 20 March it gives 15
        // April.
        if (currentDay >= endDay) {
            // December rolls into January of the next year by hand.
            if (month < 11) {
                calGMT.set(Calendar.MONTH, month + 1);
            } else {
                calGMT.set(Calendar.YEAR, calGMT.get(Calendar.YEAR) + 1);
                calGMT.set(Calendar.MONTH, Calendar.JANUARY);
            }
        }
        // Clamping keeps short months valid, e.g. endDay 31 in April gives 30 April.
        calGMT.set(Calendar.DAY_OF_MONTH,
                Math.min(endDay, calGMT.getActualMaximum(Calendar.DAY_OF_MONTH)));
        return calGMT.getTime();

    }

    /**
     * True from API level 23 (M), where permissions are granted at run time.
     */
    public static boolean isM() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    static boolean hasPermission(Context context, String permission){
        // Package-private helper shared by the location and storage permission checks.
        return (ContextCompat.checkSelfPermission(context, permission)) ==
                PackageManager.PERMISSION_GRANTED;
    }
}
