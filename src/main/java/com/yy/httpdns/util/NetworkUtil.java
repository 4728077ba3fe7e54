/*
 * Classifies the device's current connection through a Context's system services, returning this
 * class's own codes, the Wi-Fi SSID, or the platform's subtype. Each method catches any exception,
 * logs it at info level and falls back to a default value.
 */
package com.yy.httpdns.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.yy.httpdns.log.DnsLog;

public class NetworkUtil {

  public static final int TYPE_UNKNOWN = -1;
  public static final int TYPE_NOT_NETWORK = 0;
  public static final int TYPE_WIFI = 1;
  public static final int TYPE_MOBILE = 2;

  public static int getNetworkStatus(Context context) {
    try {
      ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

      // A missing connectivity service and no active network both count as no network.
      if (connectivityManager == null || connectivityManager.getActiveNetworkInfo() == null) {
        return TYPE_NOT_NETWORK;
      }

      NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
      if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
        return TYPE_WIFI;
      }
      else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
        return TYPE_MOBILE;
      }
    } catch (Exception e) {
      DnsLog.i("NetworkUtil", "getNetworkStatus exception, message=" + e.toString());
      return TYPE_NOT_NETWORK;
    }

    // Reached when the active network is neither Wi-Fi nor mobile, for example Ethernet.
    return TYPE_UNKNOWN;
  }

  public static String getWifiSSID(Context context) {
    try {
      WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
      if (wifiManager == null || wifiManager.getConnectionInfo() == null) {
        // Null covers both a missing Wi-Fi service and absent connection info.
        return null;
      }

      return wifiManager.getConnectionInfo().getSSID();
    } catch (Exception e) {
      DnsLog.i("NetworkUtil", "getWiFiSsid exception, message=" + e.toString());
    }

    return null;
  }

  public static int getMobileNetType(Context context) {
    try {
      ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      if (connectivityManager == null || connectivityManager.getActiveNetworkInfo() == null) {
        return TYPE_UNKNOWN;
      }

      // Returns the platform's subtype code unchanged, not one of the TYPE_ constants above,
      // whatever kind of network is active.
      return connectivityManager.getActiveNetworkInfo().getSubtype();
    } catch (Exception e) {
      DnsLog.i("NetworkUtil", "getMobileNetType exception, message=" + e.toString());
    }

    return TYPE_UNKNOWN;
  }
}
