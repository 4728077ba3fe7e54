/*
 * Resolves each due host on a background thread by fetching the host's candidate IPs from the HTTP
 * DNS service, timing one request to each IP and reporting the fastest through ThreadCallback.
 * Hosts are visited in the shared map's iteration order, and hosts not yet due are skipped. The
 * volatile flag is the stop signal. It is checked before each host, after the IP list arrives,
 * before each timing request and before the callback, so a stopped thread reports nothing further.
 */
package com.yy.httpdns.httpdns;

import android.os.SystemClock;

import com.yy.httpdns.bean.DomainName;
import com.yy.httpdns.log.DnsLog;
import com.yy.httpdns.util.HttpUtil;
import com.yy.httpdns.util.JsonUtil;

import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Response;

/**
 * 开始解析
 */
public class DnsThread extends Thread {
    public static final String TAG = "DnsThread";
    //dns 服务器地址
    private String dnsService;
    private Map<String, DomainName> domainMap;
    private volatile boolean flag = false;
    private ThreadCallback threadCallback;

    public DnsThread(String dnsService, Map<String, DomainName> domainMap) {
        this.dnsService = dnsService;
        this.domainMap = domainMap;
    }

    public void setThreadCallback(ThreadCallback threadCallback) {
        this.threadCallback = threadCallback;
    }

    @Override
    public void run() {
        super.run();
        long startTime = System.currentTimeMillis();
        Set<String> keySet = domainMap.keySet();
        for (String hostName : keySet) {
            if (flag)
                break;
            DomainName domainName = domainMap.get(hostName);
            if (domainName != null && domainName.checkInterval()) {
                runDnsHttp(domainName);
            }
        }

        long endTime = System.currentTimeMillis();
        DnsLog.i(TAG, "dnsThread run finish! cosTime: " + (endTime - startTime));
    }

    /**
     * 获取httpDns请求地址端返回的ip集合
     *
     * @return ip集合
     */
    private List<String> getHttpDnsIP(DomainName domainName) {
        // The request path is the service address, a slash and the host name; a failure, a non-200
        // status or a stop request gives null, and the host is skipped.
        String url = dnsService + "/" + domainName.getHostName();
        try {
            Response response = HttpUtil.syncGetIPList(url);
            if (!response.isSuccessful() || response.code() != 200) {
                DnsLog.e(TAG, domainName.getHostName() + " getHttpDnsIPs error:" + response.code());
                response.close();
                return null;
            }

            if (flag) {
                response.close();
                return null;
            }
            // body().string() reads the whole body and closes it.
            List<String> ipList = JsonUtil.handlerIPList(response.body().string(), domainName);
            DnsLog.i(TAG, domainName.getHostName() + " getHttpDnsIP:" + domainName + " ipList:" + ipList);
            return ipList;
        } catch (Exception e) {
            DnsLog.e(TAG, domainName.getHostName() + " getHttpDnsIPs failed " + e.getMessage());
        }

        return null;
    }

    /**
     * 开始httpDns请求
     */
    private void runDnsHttp(DomainName domainName) {
        List<String> ipList = getHttpDnsIP(domainName);
        if (ipList == null) return;

        String fastIP = null;
        long fastTime = Long.MAX_VALUE;
        // Starts at 5 seconds; the value passed to each later test shrinks to the fastest time
        // measured so far.
        long timeOut = 5 * 1000;
        for (int i = 0; i < ipList.size(); i++) {
            if (flag)
                return;
            //开机时间(ms)
            long startTime = SystemClock.uptimeMillis();
            try {
                String apiUrl = domainName.getProtocol() + ipList.get(i) + ":" + domainName.getPort() + "/" + domainName.getApi();
                Response response = HttpUtil.syncSpeedTest(apiUrl, domainName.getHeaderHost(), timeOut);
                // Only the status is used, so the body is released at once and the connection reused.
                response.close();
                if (!response.isSuccessful() || response.code() != 200) {
                    DnsLog.e(TAG, "host: " + domainName.getHostName() + " ip: " + ipList.get(i) + " request error code:" + response.code());
                    continue;
                }
                long endTime = SystemClock.uptimeMillis();
                long costTime = endTime - startTime;
                // A zero cost is ignored. For example, costs of 120, 80 and 200 ms leave the
                // second IP as fastest, and the timeouts passed to the three tests are 5000, 120
                // and 80.
                if (fastTime > costTime && costTime > 0) {
                    fastTime = costTime;
                    fastIP = ipList.get(i);
                }
                if (timeOut > costTime && costTime > 0)
                    timeOut = costTime;
                DnsLog.i(TAG, "host: " + domainName.getHostName() + " ip: " + ipList.get(i) + " costTime: " + costTime);
            } catch (Exception e) {
                DnsLog.e(TAG, "host: " + domainName.getHostName() + " ip: " + ipList.get(i) + " request failed " + e.getMessage());
            }
        }

        if (flag)
            return;

        // Read once, as stopDnsThread may set it to null from another thread meanwhile.
        ThreadCallback callback = threadCallback;
        if (callback != null) {
            // lastDnsTime is updated even when fastIP is null, so a host whose tests all failed
            // waits a full interval before it is tried again.
            domainName.setLastDnsTime(System.currentTimeMillis());
            callback.finish(domainName.getHostName(), fastIP);
        }
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    /**
     * finish runs on the DnsThread; result is null when no IP passed its test.
     */
    public interface ThreadCallback {
        void finish(String hostName, String result);
    }
}
