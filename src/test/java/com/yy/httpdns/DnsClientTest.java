/*
 * Tests the DNS client under Robolectric against one local HTTP server that answers both the DNS
 * queries and the speed tests on each resolved IP. Each test fills dnsAnswers and ipDelays, builds
 * a Config aimed at the server's port, then drives DnsClient or a DnsThread and checks lookups,
 * stored preferences, log counts and request counters. Background runs are awaited by polling for
 * the "dnsThread run finish!" log line. Network state is faked through the shadow
 * ConnectivityManager and WifiManager, and a connectivity broadcast is delivered by idling the
 * main looper.
 */
package com.yy.httpdns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.yy.httpdns.bean.DnsKey;
import com.yy.httpdns.bean.DomainName;
import com.yy.httpdns.httpdns.DnsThread;
import com.yy.httpdns.log.DnsLog;
import com.yy.httpdns.util.NetworkUtil;
import com.yy.httpdns.util.SharedPreferencesUtil;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class DnsClientTest {
    private static final String API = "api/ipsinfo?version=2&host=";

    /**
     * Status code and body that the server writes back for one request.
     */
    record Answer(int code, String body) {}

    private final Application context = RuntimeEnvironment.getApplication();
    // One local server on the wildcard address is the DNS service (GET /<host>) and every
    // 127.0.0.x IP of the hosts (any other path); an IP adds its delay to the host's clock, and
    // one without a delay answers 500.
    private final Map<String, Answer> dnsAnswers = new ConcurrentHashMap<>();
    /**
     * Milliseconds that each IP pushes the Robolectric clock forward per request; whether an IP is
     * a key here also decides between 200 and 500.
     */
    private final Map<String, Integer> ipDelays = new ConcurrentHashMap<>();
    /**
     * Counts only requests answered from dnsAnswers, so the interval test can tell whether a run
     * queried the service again.
     */
    private final AtomicInteger dnsRequests = new AtomicInteger();
    // The client's port of each request to an IP: one port per IP when connections are released.
    private final Set<Integer> ipClientPorts = ConcurrentHashMap.newKeySet();
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which config() reads back; backlog 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress(0), 0);
        server.createContext("/", exchange -> {
            // A path such as "/a.test" becomes "a.test"; a path naming a host in dnsAnswers is a
            // DNS query, and anything else is a speed test.
            Answer answer = dnsAnswers.get(exchange.getRequestURI().getPath().substring(1));
            if (answer != null) {
                dnsRequests.incrementAndGet();
            } else {
                String ip = exchange.getLocalAddress().getAddress().getHostAddress();
                ipClientPorts.add(exchange.getRemoteAddress().getPort());
                // An IP without a delay still moves the clock by 100 ms. The 300 ms versus 900 ms
                // gap in the fastest-IP test comes from this clock step, not from real waiting.
                ShadowSystemClock.advanceBy(Duration.ofMillis(ipDelays.getOrDefault(ip, 100)));
                answer = new Answer(ipDelays.containsKey(ip) ? 200 : 500, "ok");
            }
            byte[] body = answer.body().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(answer.code(), body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private Config config() {
        return new Config(context, "test").setDnsService("http://127.0.0.1:" + server.getAddress().getPort());
    }

    private void dns(String host, int interval, String... ips) {
        dnsAnswers.put(host, new Answer(200, "{\"interval\": " + interval + ", \"ipList\": [\"" + String.join("\", \"", ips) + "\"]}"));
    }

    /**
     * Matches on message text across every tag in the logs ShadowLog has collected.
     */
    private static int logs(String text) {
        return (int) ShadowLog.getLogs().stream().filter(item -> item.msg.contains(text)).count();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about 10 seconds, then asserts, so a condition that
        // never holds fails the test instead of hanging.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    private static void awaitRuns(int runs) throws InterruptedException {
        // Equality, not at least: once an extra run logs its finish line, the count stays above
        // runs and the wait fails.
        await(() -> logs("dnsThread run finish!") == runs);
    }

    private void useNetwork(NetworkInfo info) {
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    private void useConnected(int type, int subType) {
        useNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subType, true, NetworkInfo.State.CONNECTED));
    }

    private void useWifi(String ssid) {
        useConnected(ConnectivityManager.TYPE_WIFI, 0);
        // The SSID is also set on the WifiManager, because Wi-Fi preference keys are built from
        // NetworkUtil.getWifiSSID.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    private void useMobile(int subType) {
        useConnected(ConnectivityManager.TYPE_MOBILE, subType);
    }

    private void broadcast() {
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Sending only queues the intent; idling the main looper delivers it to the registered
        // receiver, so the assertions right after see its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String mobileKey(String host) {
        // Built from whatever network is current; the tests that call it keep Robolectric's
        // default network, so it matches the key the client stores.
        return new DnsKey(NetworkUtil.getNetworkStatus(context), host, NetworkUtil.getMobileNetType(context)).getSharePreKey();
    }

    @Test
    public void configureRegistersEachHostOnceAndAppliesTheDebugTag() {
        Config config = new Config(context, "debug")
                .addHost("a.test", "http://", API, 80)
                .addHost("a.test", "https://", API, 443, "other.test");

        // The Config constructor sets these static names from its tag, so each new Config
        // overwrites them.
        assertEquals("HttpDnsLogger-debug", DnsLog.TAG);
        assertEquals("android-httpDns-debug", SharedPreferencesUtil.FILE_NAME);
        // Adding the same host again is ignored: one entry remains, and it keeps the first
        // protocol and port.
        assertEquals(1, config.getDomainMap().size());
        assertEquals("http://", config.getDomainMap().get("a.test").getProtocol());
        assertEquals(80, config.getDomainMap().get("a.test").getPort());
    }

    @Test
    public void newClientLoadsStoredIpsAndListensForNetworkChanges() {
        Config config = config().addHost("a.test", "http://", API, 80);
        SharedPreferencesUtil.put(context, mobileKey("a.test"), "127.0.0.9");

        DnsClient client = new DnsClient(config);
        // Clearing right after construction shows that lookup answers from what the constructor
        // loaded into memory.
        SharedPreferencesUtil.clear(context);

        assertEquals("127.0.0.9", client.lookup("a.test"));
        assertTrue(shadowOf(context).getRegisteredReceivers().stream()
                .anyMatch(wrapper -> wrapper.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION)));
    }

    @Test
    public void resolveKeepsTheFastestIpInMemoryAndPreferences() throws Exception {
        int port = server.getAddress().getPort();
        dns("a.test", 60, "127.0.0.2", "127.0.0.3");
        dns("b.test", 60, "127.0.0.3");
        ipDelays.put("127.0.0.2", 900);
        ipDelays.put("127.0.0.3", 300);
        DnsClient client = new DnsClient(config().addHost("a.test", "http://", API, port, "a.test")
                .addHost("b.test", "http://", API, port));

        client.startHttpDns();

        await(() -> client.lookup("a.test").equals("127.0.0.3") && client.lookup("b.test").equals("127.0.0.3"));
        assertEquals("127.0.0.3", SharedPreferencesUtil.get(context, mobileKey("a.test")));
        // Three speed tests on two IPs: the second test of 127.0.0.3 reuses its released connection.
        assertEquals(2, ipClientPorts.size());
    }

    @Test
    public void aRunStoppedAsItReportsEndsWithoutACrash() {
        dns("a.test", 60, "127.0.0.2");
        ipDelays.put("127.0.0.2", 300);
        // A one-slot array lets the anonymous DomainName reach the thread, which is assigned only
        // after the map is built.
        DnsThread[] thread = new DnsThread[1];
        Map<String, DomainName> hosts = new ConcurrentHashMap<>();
        hosts.put("a.test", new DomainName("a.test", "http://", API, server.getAddress().getPort(), null) {
            @Override
            public void setLastDnsTime(Long lastDnsTime) {
                // The network changes here, as DnsClient.stopDnsThread does.
                thread[0].setFlag(true);
                thread[0].setThreadCallback(null);
                super.setLastDnsTime(lastDnsTime);
            }
        });
        thread[0] = new DnsThread(config().getDnsService(), hosts);
        thread[0].setThreadCallback((hostName, result) -> {});

        // run() is called on the test thread, so it has ended before the assertion; a single
        // finish line shows the run completed after its callback was set to null.
        thread[0].run();

        assertEquals(1, logs("dnsThread run finish!"));
    }

    @Test
    public void lookupFallsBackToPreferencesThenTheHostAndKeysByNetwork() {
        DnsClient client = new DnsClient(config().addHost("a.test", "http://", API, 80));
        useWifi("Home");
        // The key holds the Wi-Fi type and the SSID "Home". After switching to "Work" or to mobile
        // subtype 13, the key differs, so lookup finds nothing and returns the host name.
        SharedPreferencesUtil.put(context, new DnsKey(NetworkUtil.TYPE_WIFI, "a.test", NetworkUtil.getWifiSSID(context)).getSharePreKey(), "127.0.0.9");

        assertEquals("127.0.0.9", client.lookup("a.test"));
        useWifi("Work");
        assertEquals("a.test", client.lookup("a.test"));
        useMobile(13);
        assertEquals("a.test", client.lookup("a.test"));
    }

    @Test
    public void onlyANewSsidOrMobileTypeStartsARun() throws Exception {
        dns("a.test", 0, "127.0.0.2");
        Config config = config().addHost("a.test", "http://", API, 80);
        new DnsClient(config);
        String started = "checkHostInInterval true start HttpDns";
        // With interval 0 a host is due again only once the clock has moved past its last run.
        BooleanSupplier due = config.getDomainMap().get("a.test")::checkInterval;
        // No network first, as the receiver keeps the last network across clients.
        useNetwork(null);
        broadcast();
        // Without a network, the broadcast starts no run.
        assertEquals(0, logs(started));

        useWifi("Home");
        broadcast();
        assertEquals(1, logs(started));
        awaitRuns(1);
        // The same SSID again is not a change, so no new run starts.
        broadcast();
        assertEquals(1, logs(started));
        // The next network change would otherwise find the host not yet due and start no run.
        await(due);
        useWifi("Work");
        broadcast();
        assertEquals(2, logs(started));
        awaitRuns(2);
        await(due);
        useMobile(13);
        broadcast();
        assertEquals(3, logs(started));
        awaitRuns(3);
    }

    @Test
    public void clearRemovesEveryStoredIp() {
        // Keys are arbitrary strings here; clear removes them whatever their shape.
        SharedPreferencesUtil.put(context, "1a.testHome", "127.0.0.2");
        SharedPreferencesUtil.put(context, "2b.test13", "127.0.0.3");

        SharedPreferencesUtil.clear(context);

        assertNull(SharedPreferencesUtil.get(context, "1a.testHome"));
        assertNull(SharedPreferencesUtil.get(context, "2b.test13"));
    }

    @Test
    public void logLinesCarryBothTags() {
        new Config(context, "log");
        DnsLog.e("Caller", "message");

        // The logged tag is the Config's tag and the caller's tag joined by a space.
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("HttpDnsLogger-log Caller").get(0);
        assertEquals("message", item.msg);
    }

    @Test
    public void aHostIsAskedAgainOnlyAfterItsIntervalInSeconds() throws Exception {
        // A one-second interval makes the second call below come too early and the third come late
        // enough.
        dns("a.test", 1, "127.0.0.2");
        DnsClient client = new DnsClient(config().addHost("a.test", "http://", API, 80));

        client.startHttpDns();
        awaitRuns(1);
        // A run still happens and logs its finish line, but the host is not due, so the service is
        // not asked.
        client.startHttpDns();
        awaitRuns(2);
        assertEquals(1, dnsRequests.get());

        // Sleeping just past the one-second interval makes the host due again.
        Thread.sleep(1100);
        client.startHttpDns();
        awaitRuns(3);
        assertEquals(2, dnsRequests.get());
    }

    @Test
    public void failuresChooseNothingAndLookupGivesTheHost() throws Exception {
        int port = server.getAddress().getPort();
        dns("good.test", 60, "127.0.0.2");
        dns("failing-ip.test", 60, "127.0.0.4");
        // Truncated JSON with a 200 status, against down.test's valid body under a 500 status.
        dnsAnswers.put("bad-json.test", new Answer(200, "{\"interval\": 60, \"ipList\": "));
        dnsAnswers.put("down.test", new Answer(500, "{\"interval\": 60, \"ipList\": [\"127.0.0.2\"]}"));
        ipDelays.put("127.0.0.2", 300);
        Config config = config();
        for (String host : new String[]{"good.test", "failing-ip.test", "bad-json.test", "down.test"})
            config.addHost(host, "http://", API, port);
        DnsClient client = new DnsClient(config);

        client.startHttpDns();
        awaitRuns(1);

        // Only good.test gets its IP; the failing IP, the bad JSON and the 500 from the service
        // each leave the host name as the answer.
        assertEquals("127.0.0.2", client.lookup("good.test"));
        assertEquals("failing-ip.test", client.lookup("failing-ip.test"));
        assertEquals("bad-json.test", client.lookup("bad-json.test"));
        assertEquals("down.test", client.lookup("down.test"));
    }
}
