/*
 * Collects what a DnsClient is built from: the HTTP DNS service address, the Android context and
 * the hosts to resolve. The setters return this so calls can be chained. DnsClient copies the
 * service address once, when it is constructed. The host map is handed over by reference and
 * shared with the client and its resolver threads.
 */
package com.yy.httpdns;

import android.content.Context;

import com.yy.httpdns.bean.DomainName;
import com.yy.httpdns.log.DnsLog;
import com.yy.httpdns.util.SharedPreferencesUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Config {
    public static final String TAG = "Config";
    //dns 服务器地址 http://xx.com
    private String dnsService;
    private Context context;
    /**
     * Keyed by host name; ConcurrentHashMap rejects null keys, so a null hostName passed to
     * addHost throws.
     */
    private Map<String, DomainName> domainMap = new ConcurrentHashMap<>();

    /**
     * Sets static fields, so the debug tag changes the log tag and the preferences file for the
     * whole process, and with it where cached IPs are kept.
     */
    public Config(Context context, String debugTag) {
        this.context = context;
        DnsLog.TAG = "HttpDnsLogger-" + debugTag;
        SharedPreferencesUtil.FILE_NAME = "android-httpDns-" + debugTag;
    }

    public Config(Context context) {
        this.context = context;
    }

    /**
     * dns地址
     *
     * @param dnsService http://xxx.com
     * @return
     */
    public Config setDnsService(String dnsService) {
        this.dnsService = dnsService;
        return this;
    }

    /**
     * 添加host
     *
     * @param hostName
     * @param protocol   "http://" ,"https://"
     * @param api        "api/ipsinfo?version=2&host="
     * @param port       80  443
     * @param headerHost 替换https host 域名
     * @return
     */
    public Config addHost(String hostName, String protocol, String api, int port, String headerHost) {
        // A host already present is left unchanged, so the first registration of a host name wins.
        if (domainMap.get(hostName) == null) {
            domainMap.put(hostName, new DomainName(hostName, protocol, api, port, headerHost));
            DnsLog.i(TAG, "add domainNames hostName: " + hostName);
        }
        return this;
    }

    /**
     * @param hostName
     * @param protocol "http://" ,"https://"
     * @param api      "api/ipsinfo?version=2&host="
     * @param port     80  443
     * @return
     */
    public Config addHost(String hostName, String protocol, String api, int port) {
        return addHost(hostName, protocol, api, port, null);
    }

    public String getDnsService() {
        return dnsService;
    }

    public Context getContext() {
        return context;
    }

    public Map<String, DomainName> getDomainMap() {
        return domainMap;
    }
}
