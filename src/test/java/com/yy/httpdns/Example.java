package com.yy.httpdns;

import android.content.Context;
import android.os.SystemClock;

import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

/**
 * The library's example: what an app does, run in Robolectric against an HTTP DNS service
 * (stubs/HttpDnsServer.java). Left out of the default test run; see the README.
 * -Dhttpdns.service=http://127.0.0.1:PORT -Dhttpdns.hosts=host1,host2,...
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = Example.RunningClock.class)
public class Example {

    /** A phone's uptime clock runs; Robolectric's stands still unless this shadow is given. */
    @Implements(SystemClock.class)
    public static class RunningClock {
        @Implementation
        protected static long uptimeMillis() {
            return System.nanoTime() / 1000000;
        }
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String dnsService = System.getProperty("httpdns.service", "http://127.0.0.1:8053");
        String[] hosts = System.getProperty("httpdns.hosts", "api.example.test").split(",");

        Config config = new Config(context, "example").setDnsService(dnsService);
        for (String host : hosts) {
            config.addHost(host, "http://", "api/ipsinfo?version=2&host=", URI.create(dnsService).getPort());
        }
        DnsClient client = new DnsClient(config);
        client.startHttpDns();

        for (int i = 0; i < 200 && ShadowLog.getLogs().stream().noneMatch(item -> item.msg.contains("dnsThread run finish!")); i++) {
            Thread.sleep(50);
        }
        for (String host : hosts) {
            System.out.println(host + " -> " + client.lookup(host));
        }
    }
}
