/*
 * Picks one NetworkTransport implementation from the Android SDK level when the singleton is first
 * built, then forwards each call to it. The status codes and the package-private interface
 * declared here are the contract the three implementations chosen in the constructor share.
 */
package com.sollevel.conn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

import com.sollevel.constants.EnumTransportNetwork;
import com.sollevel.jsonlog.JsonLog;
import com.sollevel.util.DeviceInfo;

public class NetworkTransportHelper {

  private static String logTag = "OM.NetworkTransportHelper";

  /**
   * As Api21NetworkTransport uses them: NOT_REQUESTED means no request was registered, REQUESTED
   * means one is waiting for a callback, and AVAILABLE means the same type is already bound.
   */
  public static enum NetworkTransportStatusCode {
    NOT_REQUESTED,
    REQUESTED,
    AVAILABLE
  }

  interface NetworkTransport {
    boolean bindProcessToNetwork();

    boolean evaluate(boolean status);

    NetworkCapabilities getNetworkCapabilities();

    Network getTransportNetwork();

    NetworkTransportStatusCode requestNetwork(EnumTransportNetwork networkType);
  }

  private NetworkTransport transport;
  private static NetworkTransportHelper instance = null;

  private NetworkTransportHelper(Context appContext) {
    // Checked from newest to oldest, so Marshmallow and later get the API 23 manager, Lollipop
    // through 5.1 get Api21NetworkTransport, and older versions get the legacy one.
    if (DeviceInfo.getAndroidSdkVersion() >= Build.VERSION_CODES.M) {
      JsonLog.ConnectionLog.d(logTag,
          "creating NetworkTransportManager for API 23 and above");
      transport = new NetworkTransportManagerApi23(getConnectivityManager(appContext));
    } else if (DeviceInfo.getAndroidSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
      JsonLog.ConnectionLog.d(logTag,
          "creating NetworkTransportManager for API 21 to 22");
      transport = new Api21NetworkTransport(getConnectivityManager(appContext));
    } else {
      JsonLog.ConnectionLog.d(logTag,
          "creating NetworkTransportManager for API lower than 21");
      transport = new LegacyNetworkTransport(getConnectivityManager(appContext));
    }
  }

  private ConnectivityManager getConnectivityManager(Context context) {
    return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
  }

  /**
   * Built lazily without locking; only the first caller's context is used to look up
   * ConnectivityManager and choose the implementation.
   */
  public static NetworkTransportHelper getInstance(Context context) {
    if (instance == null)
      instance = new NetworkTransportHelper(context);

    return instance;
  }

  public boolean bindProcessToNetwork() {
    boolean bounded = transport.bindProcessToNetwork();
    JsonLog.ConnectionLog.i(logTag, "bindProcessToNetwork = ", bounded);
    return bounded;
  }

  public boolean evaluate(boolean status) {
    return transport.evaluate(status);
  }

  public NetworkCapabilities getNetworkCapabilities() {
    return transport.getNetworkCapabilities();
  }

  public Network getTransportNetwork() {
    if (null != transport) {
      return transport.getTransportNetwork();
    }
    return null;
  }

  public NetworkTransportStatusCode requestNetwork(EnumTransportNetwork networkType) {
    return transport.requestNetwork(networkType);
  }

}
