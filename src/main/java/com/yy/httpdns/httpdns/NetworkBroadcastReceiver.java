/*
 * Receives connectivity broadcasts and calls the handler only when the device moves onto a Wi-Fi
 * SSID or mobile type different from the last one seen.
 */
package com.yy.httpdns.httpdns;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.yy.httpdns.util.NetworkUtil;

/**
 * 监听网络改变的广播接收者
 */
public class NetworkBroadcastReceiver extends BroadcastReceiver {
    public static final String TAG = "NetworkBroadcast";
    //上一次网络类型起辅助 作用
    private static String wifiSSID = "";
    private static int mobileType = NetworkUtil.TYPE_UNKNOWN;
    public  NetEventHandle netEventHandle;

    public void setNetEventHandle(NetEventHandle netEventHandle) {
        this.netEventHandle = netEventHandle;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (needDns(context) && netEventHandle != null) {
            netEventHandle.netHandler();
        }

    }

    /**
     * 网络变化，是否需要进行httpDns解析
     *
     * @param context
     * @return
     */
    private boolean needDns(Context context) {
        int networkStatus = NetworkUtil.getNetworkStatus(context);
        // Losing the network clears both, so reconnecting even to the same network triggers a new
        // resolve.
        if (networkStatus == NetworkUtil.TYPE_NOT_NETWORK || networkStatus == NetworkUtil.TYPE_UNKNOWN) {
            wifiSSID = "";
            mobileType = NetworkUtil.TYPE_UNKNOWN;
        } else if (networkStatus == NetworkUtil.TYPE_WIFI) {
            // Clearing the other field on each switch means that Wi-Fi A, then mobile, then Wi-Fi
            // A again returns true for both Wi-Fi broadcasts, while repeated broadcasts for A
            // alone return false after the first.
            mobileType = NetworkUtil.TYPE_UNKNOWN;
            String currentWifiSSID = NetworkUtil.getWifiSSID(context);
            if (currentWifiSSID != null && !currentWifiSSID.equals(wifiSSID)) {
                wifiSSID = currentWifiSSID;
                return true;
            }
        } else if (networkStatus == NetworkUtil.TYPE_MOBILE) {
            wifiSSID = "";
            int currentMobileType = NetworkUtil.getMobileNetType(context);
            if (currentMobileType != NetworkUtil.TYPE_UNKNOWN && currentMobileType != mobileType) {
                mobileType = currentMobileType;
                return true;
            }
        }
        return false;
    }


    public interface NetEventHandle {
        void netHandler();
    }


}
