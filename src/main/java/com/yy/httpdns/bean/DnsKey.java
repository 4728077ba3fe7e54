/*
 * Identifies a cached IP by host and by the network it was measured on, either a Wi-Fi SSID or a
 * mobile network type.
 */
package com.yy.httpdns.bean;

import com.yy.httpdns.util.NetworkUtil;

/**
 * 用来标识sharePreferences存储的key
 */
public class DnsKey {
    //0 无网络连接，-1 未知网络
    private int netType = NetworkUtil.TYPE_UNKNOWN;
    private String host = "";
    private int mobileType = NetworkUtil.TYPE_UNKNOWN;
    /**
     * host and wifiSSID must not be null, since equals and hashCode call methods on them.
     */
    private String wifiSSID = "";

    /**
     * Each constructor leaves the other field at its default ("" or TYPE_UNKNOWN), so a Wi-Fi key
     * never equals a mobile key.
     */
    public DnsKey(int netType, String host, String wifiSSID) {
        this.netType = netType;
        this.host = host;
        this.wifiSSID = wifiSSID;
    }

    public DnsKey(int netType, String host, int mobileType) {
        this.netType = netType;
        this.host = host;
        this.mobileType = mobileType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DnsKey key = (DnsKey) o;

        if (netType != key.netType) return false;
        if (mobileType != key.mobileType) return false;
        if (!host.equals(key.host)) return false;
        return wifiSSID.equals(key.wifiSSID);

    }

    @Override
    public int hashCode() {
        int result = netType;
        result = 31 * result + host.hashCode();
        result = 31 * result + mobileType;
        result = 31 * result + wifiSSID.hashCode();
        return result;
    }

    /**
     * Joins the four fields in order with no separator; this string is the preferences key, so
     * changing its form would stop values already stored from being found.
     */
    public String getSharePreKey() {
        return netType + host + mobileType + wifiSSID;
    }
}
