package com.yy.httpdns.util;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.tls.OkHostnameVerifier;

public class HttpUtil {

  public static final String TAG = "HttpUtil";
  // Shared by every call; a speed test derives its own time-outs from it and keeps its pool.
  private static final OkHttpClient client = new OkHttpClient();

  public static Response syncGetIPList(String url) throws IOException {
    Request request = new Request.Builder().url(url).build();
    return client.newCall(request).execute();
  }

  public static Response syncSpeedTest(String url, final String headerHost, long timeOut) throws IOException {
    OkHttpClient.Builder builder = client.newBuilder()
        .connectTimeout(timeOut, TimeUnit.MILLISECONDS)
        .readTimeout(timeOut, TimeUnit.MILLISECONDS);
    Request.Builder request = new Request.Builder().url(url);
    if (headerHost != null) {
      // The url holds an IP, so the server is asked for headerHost and its certificate is
      // checked against headerHost instead of the IP.
      request.header("Host", headerHost);
      builder.hostnameVerifier(new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
          return OkHostnameVerifier.INSTANCE.verify(headerHost, session);
        }
      });
    }
    return builder.build().newCall(request.build()).execute();
  }
}
