/*
 * Keeps typed handles to named keys in a private preferences file called "sharedPrefs", and each
 * getter or setter reads or writes exactly one handle. init must run before anything else. It
 * points the Preference class at the file and creates every handle, so any earlier call meets null
 * fields. init also puts every handle into allSettings. clear walks that set to delete stored
 * values but keeps the onboarding flag.
 */
package de.pelrenor.hotspotflat.f;

import android.content.Context;

import de.pelrenor.hotspotflat.i.Preference;

import java.util.HashSet;
import java.util.Set;

/**
 * Repository for the shared settings, backed by {@link android.content.SharedPreferences}.
 */
public class SharedSettings {
    /**
     * Each field wraps one stored key and stays null until init assigns it.
     */
    private Preference<Boolean> loggedIn, showUsageAlert, alertShown, onboardingCompleted;
    private Preference<String> loggedUserIpassKey, loggedUserEmail, deviceAdId, userReferenceKey;
    private Preference<Long> usageLimit, deviceMobileUsage, deviceWifiUsage;
    private Preference<Double> currentLocationLong, currentLocationLat;
    private Preference<Integer> resetDayOfMonth;
    /**
     * Holds every handle that init creates, so clear can delete them all without naming each one.
     */
    private Set<Preference> allSettings;


    /**
     * Deletes every stored setting except onboarding_completed, so isOnboardingCompleted still
     * returns its stored value afterwards. Handles are matched by key name, so any handle sharing
     * that name would also survive. Throws if init has not run, because allSettings is still null
     * then.
     */
    public void clear() {
        for(Preference p : allSettings){
            if (!p.getName().equals(onboardingCompleted.getName())) {
                p.delete();
            }
        }
    }

    public Double getCurrentLocationLatitude() {
        return currentLocationLat.getValue();
    }

    public Double getCurrentLocationLongitude() {
        return currentLocationLong.getValue();
    }

    public String getDeviceAdId() {
        return deviceAdId.getValue();
    }

    public Long getDeviceCurrentMobileUsage() {
        return deviceMobileUsage.getValue();
    }

    public Long getDeviceCurrentWifiUsage() {
        return deviceWifiUsage.getValue();
    }

    public String getLoggedUserIpassKey() {
        return loggedUserIpassKey.getValue();
    }

    public Integer getResetDayOfMonth() {
        return resetDayOfMonth.getValue();
    }

    public Long getUsageLimit() {
        return usageLimit.getValue();
    }

    public String getUserReferenceKey() {
        return userReferenceKey.getValue();
    }

    public void init(Context context) {
        // Every handle below reads and writes this one private file; calling init again
        // re-initialises Preference and replaces allSettings and every handle.
        Preference.initialize(context.getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE));

        allSettings = new HashSet<>();
        allSettings.add(loggedIn = new Preference<>("loginState", false, Boolean.class));
        allSettings.add(showUsageAlert = new Preference<>("showUsageAlert", false, Boolean.class));
        // The limit falls back to 4294967296, which is 2^32, while no value has been stored.
        allSettings.add(usageLimit = new Preference<>("usageMonthLimit", 4294967296L, Long.class));
        // Both usage counters fall back to -1 until a value is stored.
        allSettings.add(deviceMobileUsage = new Preference<>("deviceCurrentMobileUsage", -1L, Long.class));
        allSettings.add(deviceWifiUsage = new Preference<>("deviceCurrentWifiUsage", -1L, Long.class));
        // The reset day falls back to 1, the first day of the month.
        allSettings.add(resetDayOfMonth = new Preference<>("resetDayOfMonth", 1, Integer.class));
        allSettings.add(alertShown = new Preference<>("alertWasShown", false, Boolean.class));
        allSettings.add(onboardingCompleted = new Preference<>("onboarding_completed", false, Boolean.class));
        // These five handles get no default, so what getValue returns before a set is decided by
        // Preference.
        allSettings.add(userReferenceKey = new Preference<>("user_reference_key", String.class));
        allSettings.add(currentLocationLat = new Preference<>("CURRENT_LOCATION_LAT", Double.class));
        allSettings.add(currentLocationLong = new Preference<>("CURRENT_LOCATION_LONG", Double.class));
        allSettings.add(loggedUserIpassKey = new Preference<>("LOGGED_USER_IPASS_KEY", String.class));
        allSettings.add(loggedUserEmail = new Preference<>("LOGGED_USER_EMAIL", String.class));
        allSettings.add(deviceAdId = new Preference<>("DEVICE_AD_ID", String.class));
    }

    public Boolean isLoggedIn() {
        return loggedIn.getValue();
    }

    public Boolean isOnboardingCompleted() {
        return onboardingCompleted.getValue();
    }

    public Boolean isShowUsageAlert() {
        return showUsageAlert.getValue();
    }

    public void removeUserReferenceKey() {
        // Writes null through setValue instead of calling delete, so how the key is left is
        // decided by Preference.
        this.userReferenceKey.setValue(null);
    }

    /**
     * The firstLogin argument becomes the alertWasShown flag that wasAlertShown reads back.
     */
    public void setAlertShown(boolean firstLogin) {
        alertShown.setValue(firstLogin);
    }

    public void setCurrentLocationLat(Double latitude) {
        currentLocationLat.setValue(latitude);
    }

    public void setCurrentLocationLong(Double longitude) {
        currentLocationLong.setValue(longitude);
    }

    public void setCurrentMobileUsage(Long currentMobileUsage) {
        deviceMobileUsage.setValue(currentMobileUsage);
    }

    public void setCurrentWifiUsage(Long currentWifiUsage) {
        deviceWifiUsage.setValue(currentWifiUsage);
    }

    public void setDeviceAdId(String deviceAdId) {
        this.deviceAdId.setValue(deviceAdId);
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn.setValue(loggedIn);
    }

    public void setLoggedUserEmail(String email) {
        this.loggedUserEmail.setValue(email);
    }

    public void setLoggedUserIpassKey(String loggedUserIpassKey) {
        this.loggedUserIpassKey.setValue(loggedUserIpassKey);
    }

    public void setOnboardingCompleted(boolean completed) {
        this.onboardingCompleted.setValue(completed);
    }

    public void setResetDayOfMonth(Integer resetDayOfMonth) {
        this.resetDayOfMonth.setValue(resetDayOfMonth);
    }

    public void setShowUsageAlert(Boolean showAlert) {
        this.showUsageAlert.setValue(showAlert);
    }

    /**
     * Stores the key of an emailed login link, which AutoActivateFragment logs in with.
     */
    public void setUserReferenceKey(String userReferenceKey) {
        this.userReferenceKey.setValue(userReferenceKey);
    }

    public void setUsageLimit(Long usageLimit) {
        this.usageLimit.setValue(usageLimit);
    }

    public Boolean wasAlertShown() {
        return alertShown.getValue();
    }
}
