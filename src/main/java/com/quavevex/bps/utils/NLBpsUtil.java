/*
 * Sends JSON requests with HttpURLConnection and keeps server cookies in the app's private
 * SharedPreferences store NLBpsCaches. sendHttpRequest merges the stored cookies into the outgoing
 * Cookie header, writes the body made by toJsonStr, and reads the whole response. It then saves
 * the name and value of each Set-Cookie header with saveValues, so cookies set by one response go
 * out with later requests. Store access goes through the activity held by the NLBpsImpl singleton,
 * so init must have set it first.
 */
package com.quavevex.bps.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.quavevex.bps.service.impl.NLBpsImpl;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NLBpsUtil {

    /**
     * Captured once when the class loads; it is the same singleton that every caller gets from
     * getInstance.
     */
    private static NLBpsImpl nlBps = NLBpsImpl.getInstance();

    private static final String NL_BPS_CACHES = "NLBpsCaches";

    /**
     * 处理网络请求
     * @param urlStr url地址
     * @param method 请求方式
     * @param requestHeader 请求头
     * @param requestData 请求体
     * @return 响应内容
     * @throws Exception 处理异常
     */
    public static String sendHttpRequest(String urlStr, String method, Map<String, String> requestHeader, Map<String, Object> requestData) throws Exception {
        // A missing header map becomes one empty Cookie entry, so stored cookies are still merged
        // in. For example, a stored sid=7 yields the header ;sid=7.
        if (requestHeader == null) {
            requestHeader = new HashMap<String, String>() {{
                put("Cookie", "");
            }};
        }
        if (requestData == null) {
            requestData = new HashMap<>();
        }

        URL url = new URL(urlStr);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // 设置默认通信格式
        connection.setRequestProperty("Content-Type", "application/json");

        Map<String, Object> cacheData = NLBpsUtil.findValues(nlBps.getApp());

        for (Map.Entry<String, String> entry: requestHeader.entrySet()) {
            String key = entry.getKey();
            StringBuilder val = new StringBuilder(entry.getValue());
            // 合并通过本地存储的cookie
            if ("Cookie".equals(key)) {
                // With the header appId=abc and stored cookies sid=7 and lang with an empty value,
                // the header sent is appId=abc;sid=7, because empty values are dropped. Other
                // headers pass through unchanged.
                for (Map.Entry<String, Object> cacheEntry: cacheData.entrySet()) {
                    String cacheKey = cacheEntry.getKey();
                    Object cacheVal = cacheEntry.getValue();
                    if (cacheVal == null || "".equals(cacheVal)) {
                        continue;
                    }
                    val.append(String.format(";%s=%s", cacheKey, cacheVal));
                }
            }
            connection.setRequestProperty(key, val.toString());
        }

        // Only POST and GET are accepted; any other method throws after the connection object is
        // opened but before connect.
        if (method.equals("POST")) {
            connection.setRequestMethod("POST");
        } else if (method.equals("GET")) {
            connection.setRequestMethod("GET");
        } else {
            throw new Exception("unsupported request method");
        }

        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.connect();

        // 发送请求
        if (requestData != null) {

            // A null body was replaced by an empty map above, so it is sent as {}.
            BufferedWriter out = new BufferedWriter(
                    new OutputStreamWriter(connection.getOutputStream(),"UTF-8"));
            String param = NLBpsUtil.toJsonStr(requestData);
            out.write(param);
            out.close();
        }

        // 开始接收
        InputStream in = null;
        // A status of 400 or above reads the error stream, so the body of a failed response is
        // still returned instead of getInputStream throwing.
        int responseCode = connection.getResponseCode();

        if (responseCode >= 400) {
            in = connection.getErrorStream();
        } else {
            in = connection.getInputStream();
        }

        BufferedReader reader = new BufferedReader(new InputStreamReader(in,"utf-8"));
        String inputLine = "";
        String res = "";
        // Lines are joined without separators, so line breaks in the response are lost.
        while ((inputLine = reader.readLine()) != null) {
            res += inputLine;
        }

        // 请求头获取Cookie对象
        Map<String, List<String>> responseHeaders = connection.getHeaderFields();
        Map<String, String> cookieMap = new HashMap<>();

        // Header names are compared ignoring case. Each Set-Cookie value keeps only the part
        // before its first ';', split at '=': sid=7; Path=/ stores sid as 7. For a=b=c only b is
        // kept, and a cookie with no '=' is skipped.
        for (String key: responseHeaders.keySet()) {
            if ("Set-Cookie".equalsIgnoreCase(key)) {
                List<String> responseVal = responseHeaders.get(key);
                for (String item: responseVal) {
                    String[] cookieMapVal = item.split(";");
                    if (cookieMapVal.length > 0) {
                        String[] cookieItem = cookieMapVal[0].split("=");
                        if (cookieItem.length > 1) {
                            cookieMap.put(cookieItem[0], cookieItem[1]);
                        }
                    }
                }
            }
        }


        // 将值保存至缓存
        NLBpsUtil.saveValues(nlBps.app, cookieMap);
        connection.disconnect();
        return res;
    }

    /**
     * Map<String, Object> 转 String
     * @param data Map<String, Object>
     * @return String
     */
    public static String toJsonStr(Map<String, Object> data) {
        // Only Map, List, String, Float, Double and Integer values produce output; Long, Boolean and
        // null are skipped. A nested map is written as a quoted (escaped) string and a list as an
        // empty array. %f gives six decimals: 1.5 becomes 1.500000. Key order follows HashMap
        // iteration.
        StringBuffer str = new StringBuffer();
        str.append("{");
        if (data.size() > 0) {
            for (String key: data.keySet()) {
                Object value = data.get(key);

                if (value instanceof Map) {
                    // The nested map is serialized and then escaped, so {"b":1} under key a is
                    // sent as "a":"{\"b\":1}".
                    str.append(String.format("\"%s\":\"%s\",", key, escape(toJsonStr((Map) value))));
                } else if (value instanceof List) {
                    str.append(String.format("\"%s\":[],", key));
                } else if (value instanceof String) {
                    str.append(String.format("\"%s\":\"%s\",", key, escape((String) value)));
                } else if (value instanceof Float || value instanceof Double) {
                    str.append(String.format("\"%s\":%f,", key, (Number) value));
                } else if (value instanceof Integer) {
                    str.append(String.format("\"%s\":%d,", key, (Number) value));
                }
            }
            // Drops the comma after the last entry, if any entry was written.
            if (str.charAt(str.length()-1) == ',') {
                str.deleteCharAt(str.length()-1);
            }
        }
        str.append("}");
        return str.toString();
    }

    /** A string's text as it stands between the quotes of a JSON string. */
    private static String escape(String value) {
        StringBuilder escaped = new StringBuilder(value.length());
        for (char c: value.toCharArray()) {
            if (c == '"' || c == '\\') {
                escaped.append('\\').append(c);
            } else if (c < 0x20) {
                escaped.append(String.format("\\u%04x", (int) c));
            } else {
                escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * 接口返回值转Object
     * @param str String数据
     * @return Map<String, String>类型数据
     */
    public static Map<String, String> toMapObject(String str) {
        if (str == null || "".equals(str)) {
            return null;
        }

        // Segments are split at a quote followed by a comma, so x:1',y:2 gives x mapped to 1 and y
        // mapped to 2. A null or empty string gives null, not an empty map.
        String[] objList = str.split("',");

        Map<String, String> data = new HashMap<>(objList.length);

        for (String item: objList) {
            // The key is the text before the first ':' and the value is the part up to the next
            // ':'. A segment without a ':' is skipped.
            String[] objItem = item.split(":");
            if (objItem.length < 2) {
                continue;
            }

           data.put(objItem[0], objItem[1]);
        }

        return data;
    }


    /**
     * 通过本地缓存保存cookies
     * @param app Activity
     * @param saveData 待存储的Map
     */
    public static void saveValues(Activity app, Map<String, String> saveData) {
        String key = "";
        SharedPreferences sp = app.getSharedPreferences(NL_BPS_CACHES, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sp.edit();

        // Cookie 键值对存储
        for (Map.Entry<String, String> entry: saveData.entrySet()) {
            // Each cookie is stored as a string under its own name. Keys are only added or
            // replaced, never removed, and apply saves the batch without blocking the request
            // thread.
            key = entry.getKey();
            editor.putString(key, saveData.get(key));
        }

        editor.apply();
    }

    /**
     * 获取保存的值
     * @param app Activity
     * @return 缓存中存储的数据
     */
    public static Map<String, Object> findValues(Activity app) {
        SharedPreferences sp = app.getSharedPreferences(NL_BPS_CACHES, Context.MODE_PRIVATE);
        // Returns every entry of the store, which sendHttpRequest treats as cookie name-value
        // pairs.
        return (Map<String, Object>) sp.getAll();
    }

}
