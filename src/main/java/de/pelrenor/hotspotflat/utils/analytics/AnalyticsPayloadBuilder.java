/*
 * Builds the flat JSON event sent after a speed test: network details, device name, the stored ad
 * id and user key, speed and loss text, and the last resolved location. Location comes from shared
 * static fields that an asynchronous reverse-geocode writes on the main thread, so resolveLocation
 * must run first for the payload to carry coordinates and an address. Otherwise latitude and
 * longitude stay at 0, or at values from an earlier lookup in the same process, and the address
 * falls back to a localized not-available text.
 */
package de.pelrenor.hotspotflat.utils.analytics;

import android.content.Context;
import android.location.Address;
import android.os.Build;
import android.text.TextUtils;

import com.weldezo.flow.speedtest.format.SpeedRateFormatter;
import com.weldezo.flow.speedtest.format.SpeedValue;
import com.weldezo.model.SpeedTestData;
import com.mazuma.wifi.R;

import de.pelrenor.hotspotflat.f.SharedSettings;
import de.pelrenor.hotspotflat.helpers.NetworkInfoUtils;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import pl.charmas.android.reactivelocation.ReactiveLocationProvider;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

class AnalyticsPayloadBuilder {
    /**
     * These fields are shared by every caller in the process and overwritten by each successful
     * lookup; nothing resets them between runs.
     */
    private static double latitude;
    private static double longitude;
    private static String address;

    private static Action1<List<Address>> onAddressResolved = new Action1<List<Address>>() {
        @Override
        public void call(List<Address> addresses) {
            // A null or empty result leaves the previous location and address untouched.
            if (addresses == null || addresses.isEmpty())
                return;

            // Only the first address is used, and the request asks for at most one.
            Address loc = addresses.get(0);
            latitude = loc.getLatitude();
            longitude = loc.getLongitude();
            address = loc.getThoroughfare() + ", " + loc.getSubThoroughfare() + ", " + loc.getLocality() + ", " + loc.getCountryName();
        }
    };

    private static Action1<Throwable> onAddressError = new Action1<Throwable>() {
        @Override
        public void call(Throwable throwable) {
            // The failure text is non-empty, so buildPayload keeps it and does not replace it with
            // the localized fallback.
            address = "Location not available";
        }
    };

    private static String deviceMakeModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        // The prefix check is case-sensitive. Manufacturer Google with model Pixel 5 yields Google
        // Pixel 5, and in this else branch the model is kept as is. Manufacturer samsung with
        // model samsung SM-G960F yields Samsung SM-G960F.
        if (model.startsWith(manufacturer)) {
            return capitalizeWords(model);
        } else {
            return capitalizeWords(manufacturer) + " " + model;
        }
    }

    /**
     * Uppercases the first letter at the start and after any whitespace and keeps all other
     * characters. A non-letter does not clear the flag, so galaxy 9x becomes Galaxy 9X. Null or
     * empty input is returned unchanged.
     */
    private static String capitalizeWords(String str) {
        if (TextUtils.isEmpty(str))
            return str;

        char[] arr = str.toCharArray();
        boolean capitalizeNext = true;

        String phrase = "";

        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase += Character.toUpperCase(c);
                capitalizeNext = false;
                continue;
            }

            if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }

            phrase += c;
        }

        return phrase;
    }

    /**
     * Levels 4 down to 0 map to the excellent, good, average, weak and bad texts; any other value
     * gets the undefined text.
     */
    private static String signalStrengthText(Context context, int signalDbm) {
        int textId;
        switch (signalDbm) {
            case 4:
                textId = R.string.signal_excellent;
                break;

            case 3:
                textId = R.string.signal_good;
                break;

            case 2:
                textId = R.string.signal_average;
                break;

            case 1:
                textId = R.string.signal_weak;
                break;

            case 0:
                textId = R.string.signal_bad;
                break;

            default:
                textId = R.string.signal_undefined;
                break;
        }

        return context.getString(textId);
    }

    private static String downloadSpeedText(SpeedTestData data) {
        SpeedRateFormatter formatter = new SpeedRateFormatter();
        // Returns only the formatter's value text; buildPayload appends the Mbps unit.
        SpeedValue value = formatter.format(data.downloadRate());
        return value.value();
    }

    private static String uploadSpeedText(SpeedTestData data) {
        SpeedRateFormatter formatter = new SpeedRateFormatter();
        SpeedValue value = formatter.format(data.uploadRate());
        return value.value();
    }

    private static String packetLossText(SpeedTestData data) {

        // Locale.US keeps the digits ASCII whatever the device locale; %d needs an integer
        // percentage, so 3 is formatted as 3.
        SpeedValue value = SpeedValue.create(String.format(Locale.US, "%d", data.packetLossPercentage()), "%");
        return value.value();
    }

    private static void requestAddress(ReactiveLocationProvider geocoder, double latitude, double longitude) {
        // Asks for at most one address, runs the lookup on the IO scheduler and delivers the
        // result or error on the main thread, where the static fields are written.
        geocoder.getReverseGeocodeObservable(latitude, longitude, 1)
                .toSingle()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onAddressResolved, onAddressError);
    }

    /**
     * Returns null if any put throws a JSONException; otherwise every key is present except the
     * two conditional ones.
     */
    static JSONObject buildPayload(SharedSettings prefs, SpeedTestData data, Context context) {
        int signalStrength = NetworkInfoUtils.getWifiSignalStrength(context);
        String ssid = NetworkInfoUtils.getConnectedWifiName(context);
        String security = NetworkInfoUtils.getWifiConnectionSecurityType(context);
        String mobileTech = NetworkInfoUtils.getNetworkClass(context);

        JSONObject payload = new JSONObject();

        try {
            // A reading of 999 is left out of the value field but is still passed on to
            // signalStrengthText below.
            if (signalStrength != 999)
                payload.put("SIGNAL_STRENGTH_VALUE", signalStrength + "dBm");

            // The network name is added only while the device is connected over Wi-Fi.
            if (NetworkInfoUtils.isWifi(context))
                payload.put("NETWORK_NAME", ssid);

            payload.put("SECURITY_TYPE", security);
            payload.put("MOBILE_TECHNOLOGY", mobileTech);
            // The int cast drops any fraction, so a latency of 23.7 is sent as 23ms.
            payload.put("LATENCY", (int) data.latency() + "ms");
            payload.put("DEVICE_MAKE_MODEL", deviceMakeModel());
            payload.put("SIGNAL_STRENGTH_TEXT", signalStrengthText(context, signalStrength));
            payload.put("LONGITUDE", longitude);
            payload.put("LATITUDE", latitude);
            payload.put("AD_ID", prefs.getDeviceAdId());
            payload.put("IPASS_KEY", prefs.getLoggedUserIpassKey());
            payload.put("DOWNLOAD_SPEED", downloadSpeedText(data) + "Mbps");
            payload.put("UPLOAD_SPEED", uploadSpeedText(data) + "Mbps");
            // An empty address means no lookup has written one yet; the fallback is stored back
            // into the static field and reused by later payloads.
            if (TextUtils.isEmpty(address))
                address = context.getString(R.string.location_not_available);
            payload.put("ADDRESS", address);
            payload.put("PACKAGE_LOSS", packetLossText(data) + "%");

            return payload;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    static void resolveLocation(ReactiveLocationProvider geocoder, SharedSettings prefs) {
        double latitude = 0;
        if (prefs.getCurrentLocationLatitude() != null)
            latitude = prefs.getCurrentLocationLatitude();

        double longitude = 0;
        if (prefs.getCurrentLocationLongitude() != null)
            longitude = prefs.getCurrentLocationLongitude();

        // A missing stored coordinate counts as 0, and a 0 in either coordinate skips the lookup.
        // For example, latitude 52.5 with a null longitude makes no request and leaves the static
        // location unchanged.
        if (latitude == 0 || longitude == 0)
            return;

        requestAddress(geocoder, latitude, longitude);
    }
}
