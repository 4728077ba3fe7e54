/*
 * Stores, reads and wipes string values in one private preferences file named by FILE_NAME. put
 * and clear write synchronously through commit and log the change.
 */
package com.yy.httpdns.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.yy.httpdns.log.DnsLog;

public class SharedPreferencesUtil {

  public static final String TAG = "SharedPreferencesUtil";
  public static String FILE_NAME = "android-httpDns";

  public static void put(Context context, String key, String ip) {
    SharedPreferences sharedPreferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPreferences.edit();
    editor.putString(key, ip);
    // commit blocks until the write is done, so the value survives the process ending right after
    // put.
    editor.commit();

    DnsLog.i(TAG, "SharedPreferences put key:" + key + " ip:" + ip);
  }

  public static String get(Context context, String key) {
    SharedPreferences sharedPreferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    // Null when the key was never stored or clear has run since.
    return sharedPreferences.getString(key, null);
  }

  public static void clear(Context context) {
    SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sp.edit();
    editor.clear();
    editor.commit();

    DnsLog.i(TAG, "clear SharedPreferences");
  }
}
