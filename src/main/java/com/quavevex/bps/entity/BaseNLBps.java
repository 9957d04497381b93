/*
 * Holds the state shared by the SDK singleton (activity, app id, debug flag, device id, server
 * URL). It also has helpers that read the device's ANDROID_ID, sort the current network into a
 * small code, and give each page class a page id built from a timestamp. The subclass fills app,
 * appId and debug in its init, and getDeviceId and getNetworkType read through app, so they must
 * run after that. Page ids live in pageIdMap keyed by the page object's class, so existPage,
 * addPage and getPageId treat two instances of one class as the same page.
 */
package com.quavevex.bps.entity;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.Map;

public class BaseNLBps {

    /**
     * sdk版本信息
     */
    public final String sdkVersion = "NLBpsNativeSDK:2.7.5";

    /**
     * 服务器URL: a setting, given by the app before init (see setServerUrl)
     */
    protected String serverUrl = "";

    /**
     * 标识
     */
    public String appId = "";

    /**
     * 终端类型 5:Android
     */
    protected int frontType = 5;

    /**
     * 设备ID
     */
    protected String deviceId = "";

    /**
     * debug标记
     */
    public boolean debug = false;


    /**
     * 页面参数存放Map
     */
    protected Map<Object, String> pageIdMap = new HashMap<>(16);

    /**
     * 启动的Activity
     */
    public Activity app = null;

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    /**
     * 获取APP
     * @return Activity
     */
    public Activity getApp() {
        return app;
    }

    /**
     * 校验 appId 的有效性
     * @return true/false
     */
    protected boolean verifyAppId() {
        // The tests run left to right, so a null appId is caught by the second test rather than
        // the equals call. The result is true only once init has copied a non-empty id from the
        // config.
        return !"".equals(appId) && appId != null;
    }

    /**
     * 获取设备标识
     * @return 获取失败则返回空字符串
     */
    protected String getDeviceId() {
        String id = "";
        // Any exception, including one from a null app before init, is printed, and the method
        // then returns the empty string instead of failing.
        try {
            //获取 设备唯一标识 androidId
            id = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * 获取设备网络状态
     * @return 状态码 默认返回0
     *      1:WiFi
     *      2:2G
     *      3:3G
     *      4:4G
     *      5:5G
     */
    protected Integer getNetworkType() {
        // The default 0 covers these cases: no connectivity service, no active or available
        // network, no telephony service, and any mobile type not listed in the switch.
        Integer state = 0;

        // 获取网络类型
        ConnectivityManager cm = (ConnectivityManager) getApp().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return state;
        }

        NetworkInfo net = cm.getActiveNetworkInfo();

        // WiFi is checked first and wins whenever its interface is connected or connecting, so a
        // device with both WiFi and mobile data reports 1.
        if (net != null && net.isAvailable()) {
            NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifiInfo != null) {
                NetworkInfo.State wifiState = wifiInfo.getState();
                if (wifiState != null && (wifiState == NetworkInfo.State.CONNECTED || wifiState == NetworkInfo.State.CONNECTING)) {
                    return 1;
                }
            }

            TelephonyManager teleMgr = (TelephonyManager) getApp().getSystemService(Context.TELEPHONY_SERVICE);

            if (teleMgr == null) {
                return state;
            }

            // Maps the radio type to a generation. For example, NETWORK_TYPE_HSPA falls in the 3G
            // group and yields 3, NR yields 5, and the value 19 is grouped with LTE as 4.
            switch (teleMgr.getNetworkType()) {
                case TelephonyManager.NETWORK_TYPE_LTE:
                // NETWORK_TYPE_LTE_CA
                case 19:
                    state = 4;
                    break;
                case TelephonyManager.NETWORK_TYPE_NR:
                    state = 5;
                    break;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    state = 2;
                    break;

                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    state = 3;
                    break;

                default:
                    break;
            }
        }
        return state;
    }

    /**
     * 默认页面参数
     * @param page 当前页面的上下文 用于生成pageId
     */
    protected void addPage(Object page) {
        // Locks on the class object, so additions from any instance run one at a time. The stored
        // value is the current time in milliseconds as a decimal string.
        synchronized(BaseNLBps.class) {
            pageIdMap.put(page.getClass(), String.valueOf(System.currentTimeMillis()));
        }
    }

    /**
     * 获取页面参数
     * @param page 通过当前页面的上下文获取pageId
     * @return pageId
     */
    protected String getPageId(Object page) {
        // Returns null for a class that was never added.
        return pageIdMap.get(page.getClass());
    }

    /**
     * 判断当前页面是否已存在
     * @param page 当前页面的上下文对象
     * @return true/false
     */
    public boolean existPage(Object page) {
        return pageIdMap.containsKey(page.getClass());
    }

    /**
     * sdk版本信息
     * @return sdk版本号
     */
    public String sdkVersion() {
        return this.sdkVersion;
    }

}
