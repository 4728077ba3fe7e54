/*
 * Holds one host's HTTP DNS settings (speed-test protocol, port, path and header host) and the
 * timing that decides when the host is resolved again.
 */
package com.yy.httpdns.bean;

public class DomainName {
    //下次请求，再次解析时间间隔
    private long interval;
    //上次 DnsHttp时间
    private long lastDnsTime = 0;
    //替换https域名
    private String headerHost;
    //域名
    private String hostName;
    //http dns 地址  "api/ipsinfo?version=2&host="
    private String api;
    //端口
    private int port;
    //http dns协议 "http://", "https://"
    private String protocol;

    @Override
    public String toString() {
        return "DomainName{" +
                "interval=" + interval +
                ", lastDnsTime=" + lastDnsTime +
                ", headerHost='" + headerHost + '\'' +
                ", hostName='" + hostName + '\'' +
                ", api='" + api + '\'' +
                ", port=" + port +
                ", protocol='" + protocol + '\'' +
                '}';
    }

    public DomainName(String hostName, String protocol, String api, int port, String headerHost) {
        this.hostName = hostName;
        this.protocol = protocol;
        this.api = api;
        this.port = port;
        this.headerHost = headerHost;
    }

    public Long getInterval() {
        return interval;
    }

    /**
     * Passing null throws NullPointerException when it is unboxed into the long field.
     */
    public void setInterval(Long interval) {
        this.interval = interval;
    }

    public Long getLastDnsTime() {
        return lastDnsTime;
    }

    public void setLastDnsTime(Long lastDnsTime) {
        this.lastDnsTime = lastDnsTime;
    }

    public String getHostName() {
        return hostName;
    }

    public String getApi() {
        return api;
    }

    public int getPort() {
        return port;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getHeaderHost() {
        return headerHost;
    }

    /**
     * A host is due only strictly after lastDnsTime + interval: with lastDnsTime 1000 and interval
     * 60000, this is false at 61000 and true at 61001.
     */
    public boolean checkInterval() {
        long nowTime = System.currentTimeMillis();
        if (nowTime > getInterval() + getLastDnsTime())
            return true;
        else
            return false;
    }
}
