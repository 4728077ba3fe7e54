/*
 * Writes Android log messages at info or error level, prefixing each caller's tag with the shared
 * TAG and a space.
 */
package com.yy.httpdns.log;

import android.util.Log;

public class DnsLog {

  public static String TAG = "HttpDnsLogger";

  public static void i(String tag, String message){
    log(Log.INFO, tag, message);
  }

  public static void e(String tag, String message){
    log(Log.ERROR, tag, message);
  }

  public static void log(int level, String tag, String message) {
    Log.println(level, TAG+" "+tag, message);
  }
}
