/*
 * Answers host lookups with the fastest IP found by HTTP DNS, cached per network so each Wi-Fi
 * SSID or mobile type keeps its own answer. Construction loads saved answers from shared
 * preferences and registers for connectivity broadcasts. startHttpDns runs a DnsThread whose
 * callback stores each result in memory and in preferences. On a qualifying network change,
 * netHandler stops that thread and starts a new one if any host is due.
 */
package com.yy.httpdns;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.yy.httpdns.bean.DnsKey;
import com.yy.httpdns.bean.DomainName;
import com.yy.httpdns.httpdns.DnsThread;
import com.yy.httpdns.httpdns.NetworkBroadcastReceiver;
import com.yy.httpdns.log.DnsLog;
import com.yy.httpdns.util.NetworkUtil;
import com.yy.httpdns.util.SharedPreferencesUtil;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DnsClient implements NetworkBroadcastReceiver.NetEventHandle {
    public static final String TAG = "DnsClient";
    //dns 服务器地址
    private String dnsService;
    private Context context;
    private Map<String, DomainName> domainMap;
    // Written by the DnsThread callback while app threads call lookup.
    private Map<DnsKey, String> resultMap = new ConcurrentHashMap<>();
    private DnsThread dnsThread;
    private NetworkBroadcastReceiver networkBroadcastReceiver;

    public DnsClient(Config config) {
        this.dnsService = config.getDnsService();
        this.context = config.getContext();
        this.domainMap = config.getDomainMap();

        // Only the current network's entries are loaded, since keys are built from the network at
        // this moment.
        initDataFromSharePref();
        // registerReceiver must come before setNetEventHandle, which uses the receiver it creates.
        registerReceiver(context);
        networkBroadcastReceiver.setNetEventHandle(this);
    }

    /**
     * 初始化sharedPreferences存储的ip地址数据
     */
    private void initDataFromSharePref() {
        Set<String> keySet = domainMap.keySet();
        for (String hostName : keySet) {
            DnsKey dnsKey = getDnsKey(hostName);
            if (dnsKey == null) continue;
            String sharePreIp = SharedPreferencesUtil.get(context, dnsKey.getSharePreKey());
            if (sharePreIp != null) {
                resultMap.put(dnsKey, sharePreIp);
                DnsLog.i(TAG, "init data from sharePre " + hostName + "  " + sharePreIp);
            }
        }
    }

    /**
     * 开始httpDns解析
     */
    public void startHttpDns() {
        // Each call builds a new thread over the shared host map; the callback runs on that
        // thread, not on the caller's.
        dnsThread = new DnsThread(dnsService, domainMap);
        dnsThread.setThreadCallback(new DnsThread.ThreadCallback() {
            @Override
            public void finish(String hostName, String fastIP) {
                // fastIP is null when no speed test succeeded, and the previous answer is then
                // kept.
                if (fastIP != null) {
                    handlerResult(hostName, fastIP);
                }
            }
        });
        dnsThread.start();
    }

    @Override
    public void netHandler() {
        // Stopping first drops the old run's results from here on, unless that thread had already
        // read its callback.
        stopDnsThread();
        if (checkHostInInterval()) {
            DnsLog.i(TAG, "checkHostInInterval true start HttpDns");
            startHttpDns();
        }
    }

    /**
     * 判断是否处于httpDns请求间隔内
     *
     * @return
     */
    private boolean checkHostInInterval() {
        // Returns true as soon as any one host is due; with no hosts it returns false and no
        // thread starts.
        Set<String> keySet = domainMap.keySet();
        for (String hostName : keySet) {
            DomainName domainName = domainMap.get(hostName);
            if (domainName != null && domainName.checkInterval())
                return true;
        }
        DnsLog.i(TAG, "checkHostInInterval false");
        return false;
    }

    /**
     * httpDns 处理结果
     *
     * @param result httpDns返回的最快 ip
     */
    private void handlerResult(String host, String result) {
        // The key is built from the network at the moment the result arrives; memory and
        // preferences are updated together, so a later lookup finds the IP in either.
        DnsKey dnsKey = getDnsKey(host);
        if (dnsKey == null) return;
        if (resultMap.get(dnsKey) != null)
            resultMap.remove(dnsKey);

        resultMap.put(dnsKey, result);
        SharedPreferencesUtil.put(context, dnsKey.getSharePreKey(), result);
        DnsLog.i(TAG, "storage success data " + host + " " + result + " resultMap size: " + resultMap.size());
    }

    /**
     * 解析 ip,优先内存，再从 sharePreferences里获取，最后自身
     *
     * @param host
     * @return
     */
    public String lookup(String host) {
        String fastIP = null;
        DnsKey dnsKey = getDnsKey(host);
        if (dnsKey != null) {
            fastIP = resultMap.get(dnsKey);
            if (fastIP == null)
                fastIP = SharedPreferencesUtil.get(context, dnsKey.getSharePreKey());
        }

        // With nothing cached, the host name comes back unchanged; for example, a host never
        // measured on the current network is returned as given.
        if (fastIP == null)
            fastIP = host;

        DnsLog.i(TAG, host + " lookup fastIP: " + fastIP);
        return fastIP;
    }

    private DnsKey getDnsKey(String host) {
        DnsKey dnsKey = null;
        int networkStatus = NetworkUtil.getNetworkStatus(context);
        // Wi-Fi is keyed by SSID and mobile by mobile type. Any other status, a null SSID or an
        // unknown mobile type gives null, which turns caching off.
        if (networkStatus == NetworkUtil.TYPE_WIFI) {
            String wifiSSID = NetworkUtil.getWifiSSID(context);
            if (wifiSSID != null)
                dnsKey = new DnsKey(networkStatus, host, wifiSSID);
        } else if (networkStatus == NetworkUtil.TYPE_MOBILE) {
            int mobileNetType = NetworkUtil.getMobileNetType(context);
            if (mobileNetType != NetworkUtil.TYPE_UNKNOWN)
                dnsKey = new DnsKey(networkStatus, host, mobileNetType);
        }

        return dnsKey;
    }

    private void registerReceiver(Context context) {
        networkBroadcastReceiver = new NetworkBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(networkBroadcastReceiver, intentFilter);
    }

    private void stopDnsThread() {
        if (dnsThread != null) {
            // The flag makes the thread's loops stop at their next check, and clearing the
            // callback drops a result that passes the flag check in the meantime.
            dnsThread.setFlag(true);
            dnsThread.setThreadCallback(null);
        }
    }
}
