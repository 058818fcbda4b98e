/*
 * Declares Java entry points into a native library that the static block loads when the class is
 * initialized. No method has a Java body; every call goes to native code. All methods except
 * nativeHotspotLog are instance methods, so callers need a DSWrapper object even though it holds
 * no state.
 */
package com.sollevel.auth.ixvirio;

/**
 * Class to wrap Ixvirio SDK JNI
 */
public class DSWrapper
{
    /**
     * Has no fields to set; it exists so the instance native methods can be called.
     */
    public DSWrapper()
    {
    }

    /**
     * The only static declaration, callable without creating a DSWrapper.
     */
    public static  native void nativeHotspotLog(String str);
    public native boolean nativeHotspotAccountAddDevice();
    public native boolean nativeHotspotAccountCreate(String s, String s1, boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5);
    public native boolean nativeHotspotAccountEdit(int i, int j, int k, int l, int i1, int j1);
    public native int nativeHotspotAccountExists(String s, String s1);
    public native boolean nativeHotspotAutoConnectDisable();
    public native boolean nativeHotspotAutoConnectEnable();
    public native boolean nativeHotspotAutoConnectIsEnabled();
    public native boolean nativeHotspotCanLogout();
    public native boolean nativeHotspotCommunityMessageDisable();

    public native boolean nativeHotspotCommunityMessageEnable();
    public native boolean nativeHotspotCommunityMessageIsEnabled();
    public native boolean nativeHotspotCredentialAdd(int i, String s, String s1);
    public native boolean nativeHotspotCredentialDelete(int i);
    public native boolean nativeHotspotCredentialEdit(int i, String s, String s1);
    public native boolean nativeHotspotEasywifiNetworkDisable();
    public native boolean nativeHotspotEasywifiNetworkEnable();
    public native boolean nativeHotspotEasywifiNetworkIsEnabled();
    public native boolean nativeHotspotExtendedNetworkDisable();
    public native boolean nativeHotspotExtendedNetworkEnable();
    public native boolean nativeHotspotExtendedNetworkIsEnabled();
    public native String nativeHotspotGetDot11uAp();
    public native int nativeHotspotGetGpsMinAccuracy();
    public native String nativeHotspotGetSig();
    public native String nativeHotspotGetUserAgent();
    public native String nativeHotspotHotspotMessage();
    public native void nativeHotspotInit();
    public native void nativeHotspotLocationUpdate(double d, double d1, double d2, float f, String s, String s1, String s2);
    public native int nativeHotspotLogin(String s, String s1);
    public native int nativeHotspotLogout();
    public native boolean nativeHotspotMapIsBroken();
    public native String nativeHotspotRegUrl();
    public native boolean nativeHotspotRegistrationIsComplete();
    public native boolean nativeHotspotReportLocationDisable();
    public native boolean nativeHotspotReportLocationEnable();
    public native boolean nativeHotspotReportLocationIsEnabled();
    public native void nativeHotspotSetDeviceId(String s);
    public native boolean nativeHotspotTestNetwork();
    public native String nativeHotspotToHex(String s);
    public native boolean nativeHotspotUpdateDot11uAps();
    public native String nativeHotspotUuid();
    public native String nativeHotspotVersion();
    /**
     * JNI finds each implementation by a name built from the package, class and method, unless the
     * native side registers it directly, so renaming or moving any of these breaks the link.
     */
    public native String stringFromJNI();

    /**
     * Runs once, when the class is first initialized, before any of its native methods can be
     * called.
     */
    static 
    {
        try
        {
            // The platform maps the name to its library file, libixvirio-jni.so on Android.
            System.loadLibrary("ixvirio-jni");
        }
        catch(Exception e)
        {
            e.getMessage();
        }
    }
}
