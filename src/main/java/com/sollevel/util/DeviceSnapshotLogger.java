/*
 * Writes a one-shot JSON snapshot of device, platform and app state, and optionally the user's
 * account fields, to deviceSnapshotLog.json in the app's private LOG directory. createSnapshot
 * calls one builder per section. Each builder catches its own exceptions and returns whatever it
 * had put so far, so one failing lookup yields a partial section rather than losing the other
 * sections. Build fields pass through null2Empty, while setValue turns null or empty strings into
 * JSON null.
 */
package com.sollevel.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.data.DsPrefs;
import com.sollevel.data.UserPreferences;

import app.resources.StringRes;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceSnapshotLogger {
    
    /**
     * This formatter is not thread-safe and is shared. Its only user here, buildAppInfo, runs
     * inside the synchronized createSnapshot. The pattern carries milliseconds and a numeric zone
     * offset.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);

    /**
     * Only the first line of /proc/cpuinfo is checked: a line containing "aarch64" means 64-bit,
     * and anything else means 32-bit. If the file cannot be opened or read, the empty string is
     * returned.
     */
    static String readCpuArchitecture() {
        String architecture = "";
        BufferedReader cpuInfoReader = null;
        try {
            cpuInfoReader = new BufferedReader(new FileReader("/proc/cpuinfo"));

            try {
                String line = cpuInfoReader.readLine();
                if (line.contains("aarch64")) {
                    architecture = "64-bit";
                } else {
                    architecture = "32-bit";
                }
            } catch(IOException ioex) {
                Logger.e("OM.DeviceSnapshotLog", ioex.getMessage());
            }
        } catch (FileNotFoundException fileNotFoundException) {
            Logger.e("OM.DeviceSnapshotLog", fileNotFoundException.getMessage());
        } finally {
            try {
                if (cpuInfoReader != null)
                    cpuInfoReader.close();
            } catch (IOException ex) {
                Logger.e("OM.DeviceSnapshotLog", ex.getMessage());
            }
        }

        return architecture;
    }

    /**
     * An exception anywhere stops filling, so the keys after the failing call are simply absent.
     */
    private static JSONObject buildAppInfo(Context context) {
        JSONObject json = new JSONObject();
        try {

            Config config = Config.getInstance(context);
            ApplicationPrefs prefs = ApplicationPrefs.getInstance(context);

            // DeviceInfo caches this id in a static field and persists it in ApplicationPrefs, so
            // repeated snapshots report the same value.
            String deviceId = DeviceInfo.getSecuredDeviceId(context);
            String internalVersion = context.getString(StringRes.ipass_internal_version_number);
            String configurationVersion = context.getString(StringRes.ipass_configuration_version);

            String companyId = StringUtils.null2Empty(config.getCompanyID());
            String profileId = StringUtils.null2Empty(config.getProfileID());
            // Unlike the company and profile ids, a missing profile version becomes the literal
            // text "null", not an empty string.
            String profileVersion = config.getProfileVersion() != null ? config.getProfileVersion() : "null";

            String installationDate = null;
            // A failed package lookup leaves installationDate null, and it is written as an empty
            // string below.
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                installationDate = dateFormat.format(packageInfo.firstInstallTime);
            } catch (PackageManager.NameNotFoundException packageNameNotFoundException) {
                Logger.e("OM.DeviceSnapshotLog", packageNameNotFoundException.getMessage());
            }

            String clientId = StringUtils.null2Empty(ApplicationPrefs.getInstance(context).getClientID());

            String duuid = DsPrefs.getInstance(context).getUuid();

            int profileState = prefs.getAppActivatedState();
            String activationStatus = "";
            // States 0 to 3 map to labels, and any other value leaves activationstatus empty.
            switch (profileState) {
                case 0:
                    activationStatus = "Unactivated";
                    break;
                case 1:
                    activationStatus = "Default";
                    break;
                case 2:
                    activationStatus = "Activated";
                    break;
                case 3:
                    activationStatus = "Suspended";
                    break;
            }

            json.put("brandname", context.getString(StringRes.entity_name));
            json.put("packagename", context.getPackageName());
            json.put("activationstatus", activationStatus);
            json.put("deviceid", deviceId);
            json.put("installationdate", StringUtils.null2Empty(installationDate));
            // Empty or missing values are stored as JSON null through setValue rather than as
            // empty strings.
            setValue(json, "profileupdateddate", prefs.getProfileUpdate());
            json.put("ipassinternalversion", internalVersion);
            json.put("ipassconfigurationversion", configurationVersion);
            json.put("sdkversion", CoreUtil.getSDKVersion());
            json.put("productname", CoreUtil.getProductName(context));
            json.put("productversion", CoreUtil.getProductVersion(context));
            json.put("companyid", companyId);
            json.put("profileid", profileId);
            json.put("profileversion", profileVersion);
            json.put("clientId", clientId);
            setValue(json, "duuid", duuid);

        } catch (Exception ex) {
            Logger.e("OM.DeviceSnapshotLog", ex.getMessage());
        }

        return json;
    }

    static String getBoard() {
        return StringUtils.null2Empty(Build.BOARD);
    }


    private static JSONObject buildDeviceInfo(Context context) {

        JSONObject json = new JSONObject();
        try {
            Config config = Config.getInstance(context);
            String platform = config.getPlatform();
            // A null or empty configured platform falls back to "Android".
            if (StringUtils.isNullOrEmpty(platform)) {
                platform = "Android";
            }

            // Asks for the short English display name with the daylight flag set, so the
            // daylight-saving form is requested.
            String timezone = TimeZone.getDefault().getDisplayName(true, TimeZone.SHORT, Locale.ENGLISH);

            long freeMemory = CoreUtil.getFreeInternalMemoryInMB();
            long totalMemory = CoreUtil.totalInternalMemoryInMB();

            json.put("platform", platform );
            json.put("osversion", DeviceInfo.getAndroidRelease());
            json.put("vendor", getManufacturer());
            json.put("model", getModel());
            // The Locale goes in as an object and is written in its toString form, for example
            // en_US.
            json.put("locale", Locale.getDefault());
            json.put("hardwarevendor", getHardware());
            json.put("architecture", readCpuArchitecture());


            // The ABIs are copied element by element into a JSONArray so the list serializes as a
            // JSON array.
            JSONArray abiArray = new JSONArray();
            for (String abi : getSupportedAbis()) {
                abiArray.put(abi);
            }
            json.put("supportedabi", abiArray );


            json.put("board", getBoard());
            json.put("product", getProduct());
            json.put("display", getDisplay());
            json.put("industrialdesignname", getDevice());
            json.put("timezone", timezone );
            json.put("totalinternalmemory", totalMemory );
            json.put("totalavailablememory", freeMemory );

        } catch (Exception ex) {
            Logger.e("OM.DeviceSnapshotLog", ex.getMessage());
        }

        return json;
    }

    static String getBootloader() {
        return StringUtils.null2Empty(Build.BOOTLOADER);
    }

    /**
     * getAndroidId returns a newly generated random id whenever the system value is empty or
     * equals the constant it checks against, so androidid can differ between snapshots.
     */
    private static JSONObject buildPlatformInfo(Context context) {
        JSONObject json = new JSONObject();

        try {
            json.put("androidsdk", DeviceInfo.getAndroidSdkVersion());
            json.put("androidid", DeviceInfo.getAndroidId(context));
            json.put("bootloader", getBootloader());

        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return json;
    }

    /**
     * Each call replaces the previous snapshot, because the file is opened without append and
     * truncated before any section is built. Being synchronized, concurrent calls write one at a
     * time, and errors are only logged.
     */
    public static synchronized void createSnapshot(Context context, boolean includePrivateInfo) {
        String deviceSnapshotFileName = context
        .getDir("LOG", Context.MODE_PRIVATE).getAbsolutePath()
        + File.separator + "deviceSnapshotLog.json";
        File currentSnapshotFile = new File(deviceSnapshotFileName);

        PrintWriter out = null;
        try {
            out = new PrintWriter(new FileWriter(currentSnapshotFile, false));

            JSONObject json = new JSONObject();
            json.put("deviceinfo", buildDeviceInfo(context));
            json.put("platform", buildPlatformInfo(context));
            json.put("appinfo", buildAppInfo(context));

            // Account fields are included only when the caller asks for them.
            if (includePrivateInfo) {
                json.put("privateinfo", buildPrivateInfo(context));
            }

            out.write(json.toString());
            out.flush();
        } catch(Exception ex) {
            Logger.e("OM.DeviceSnapshotLog", ex.getMessage());
        } finally {
            // Closing in finally releases the file handle even when building or writing fails.
            if (out != null) out.close();
        }
    }

    static String getDisplay() {
        return StringUtils.null2Empty(Build.DISPLAY);
    }

    /**
     * Reads the account fields up front. For auto-assigned credentials, setValue writes empty or
     * null values as JSON null. Otherwise they go through put, where org.json drops a key whose
     * value is null and keeps an empty string as "". Example: a null email gives "email":null in
     * the first branch and no email key in the second.
     */
    private static JSONObject buildPrivateInfo(Context context) {
        UserPreferences userPrefs = UserPreferences.getInstance(context);
        boolean isAutoCredentials = userPrefs.isAutoAssignedCredentials();

        String activationEmail = userPrefs.getActivationEmail();
        String email = userPrefs.getEmail();
        String userName = userPrefs.getUserName();
        String prefix = userPrefs.getPrefix();
        String domain = userPrefs.getDomain();

        JSONObject privateInfo = new JSONObject();
        try {
            if (isAutoCredentials) {
                setValue(privateInfo, "activationemail", activationEmail);
                setValue(privateInfo, "email", email);
                setValue(privateInfo, "username", userName);
                setValue(privateInfo, "prefix", prefix);
                setValue(privateInfo, "domain", domain);
            } else {
                privateInfo.put("activationemail", activationEmail);
                privateInfo.put("email", email);
                privateInfo.put("username", userName);
                privateInfo.put("prefix", prefix);
                privateInfo.put("domain", domain);
            }
        } catch (JSONException ex) {
            Logger.e("OM.DeviceSnapshotLog", ex.getMessage());
        }
        return privateInfo;
    }

    static String getHardware() {
        return StringUtils.null2Empty(Build.HARDWARE);
    }

    static String getProduct() {
        return StringUtils.null2Empty(Build.PRODUCT);
    }

    /**
     * From Lollipop on, returns the platform's supported ABI list. Earlier versions get a
     * two-element array of the primary and secondary ABI fields.
     */
    static String[] getSupportedAbis() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return Build.SUPPORTED_ABIS;
        } else {
            return new String[] { Build.CPU_ABI, Build.CPU_ABI2 };
        }
    }

    public static String getDevice() {
        return StringUtils.null2Empty(Build.DEVICE);
    }

    public static String getManufacturer() {
        return StringUtils.null2Empty(Build.MANUFACTURER);
    }

    public static String getModel() {
        return StringUtils.null2Empty(Build.MODEL);
    }

    /**
     * Returns the same object so calls can be chained. A null or empty value is stored as
     * JSONObject.NULL, so the key is still present: setValue(json, "duuid", "") yields
     * "duuid":null. Failures from put are logged.
     */
    public static JSONObject setValue(JSONObject json, String key, String value) {
        try {
            json.put(key, StringUtils.isNullOrEmpty(value) != true ? value : JSONObject.NULL);
        } catch (JSONException ex) {
            Logger.e("OM.DeviceSnapshotLog", ex.getMessage());
        }
        return json;
    }
}
