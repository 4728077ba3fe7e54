/*
 * Parses a JSON reply into a list of IP strings, storing the reply's interval on the given domain,
 * and returns null when parsing fails.
 */
package com.yy.httpdns.util;

import com.yy.httpdns.bean.DomainName;
import com.yy.httpdns.log.DnsLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

  public static final String TAG = "JsonUtil";

  public static List<String> handlerIPList(String json, DomainName domainName) {
    List<String> ipLists = new ArrayList<>();
    try {
      JSONObject jsonObject = new JSONObject(json);
      // Scales the interval by 1000 before storing it, so 60 is stored as 60000.
      domainName.setInterval(jsonObject.getLong("interval") * 1000L);
      JSONArray jsonArray = jsonObject.getJSONArray("ipList");

      for (int i = 0; i < jsonArray.length(); i++) {
        ipLists.add(jsonArray.get(i).toString());
      }
    } catch (JSONException e) {
      // Null, not an empty list, marks a malformed reply; the interval may already be set if only
      // ipList was bad.
      ipLists = null;
      DnsLog.e(TAG, domainName.getHostName() + " handlerIPList Json failed " + e.getMessage() + " json:" + json);
    }
    return ipLists;
  }
}
