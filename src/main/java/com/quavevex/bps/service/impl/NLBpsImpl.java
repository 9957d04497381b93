/*
 * Lazily created singleton that implements the SDK on top of BaseNLBps. init must run first: it
 * stores the activity, app id and debug flag, reads the device id, registers the activity and
 * fragment lifecycle callbacks, and posts an init request. trackEvent and leavePage then build
 * event bodies tagged with the page id. Unless debug is on, they send these to serverUrl plus
 * "trigger" on a new thread, and they log through logUtil, which prints only in debug mode.
 */
package com.quavevex.bps.service.impl;

import android.app.Activity;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.quavevex.bps.entity.BaseNLBps;
import com.quavevex.bps.entity.NLBpsConfig;
import com.quavevex.bps.listener.BpsActivityLifeCycle;
import com.quavevex.bps.listener.BpsFragmentLifeCycle;
import com.quavevex.bps.service.NLBpsService;
import com.quavevex.bps.utils.NLBpsUtil;

import java.util.HashMap;
import java.util.Map;

public class NLBpsImpl extends BaseNLBps implements NLBpsService {

    /**
     * volatile makes the double-checked lock in getInstance hand a fully built object to other
     * threads.
     */
    protected volatile static NLBpsImpl nlBpsImpl;

    protected NLBpsImpl() {

    }

    public static NLBpsImpl getInstance() {
        if (nlBpsImpl == null) {
            synchronized(NLBpsImpl.class) {
                if (nlBpsImpl == null) {
                    nlBpsImpl =  new NLBpsImpl();
                }
            }
        }
        return nlBpsImpl;
    }

    /**
     * 重写初始化方法 对所需参数进行配置
     * @param app 传入的activity类
     * @param config NLBpsConfig配置类
     */
    @Override
    public void init(Activity app, NLBpsConfig config) {
        if (app == null || config == null) {
            throw new NullPointerException("Activity、NLBpsConfig不能为null!");
        }

        this.app = app;
        this.appId = config.getAppId();
        this.debug = config.isDebug();

        // 设备ID
        this.deviceId = this.getDeviceId();

        // 生命周期注册
        this.initActivityLifeCycle(app);
        this.initFragmentLifeCycle(app);

        // init接口
        Map<String, String> header = new HashMap<>();
        // The app id travels as a cookie, and sendHttpRequest appends any cookies stored from
        // earlier responses.
        header.put("Cookie", "appId=" + this.appId);

        // body
        Map<String, Object> data = new HashMap<>();
        data.put("deviceId", this.deviceId);
        data.put("frontType", this.frontType);
        // The network type and device id are read here on the calling thread; only the HTTP call
        // runs on the new thread.
        data.put("networkType", this.getNetworkType());

       try {
           // The request runs off the calling thread and its failures are only printed, so init
           // logs success even when the server call fails. Unlike events, this request is sent in
           // debug mode too.
           new Thread(new Runnable() {
               @Override
               public void run() {
                   try {
                       NLBpsUtil.sendHttpRequest(serverUrl+"init", "POST", header, data);
                   } catch (Exception e) {
                       e.printStackTrace();
                   }
               }
           }).start();
       } catch (Exception e) {
           e.printStackTrace();
       }

        logUtil("NLBpsAndroidSdk初始化成功！");
    }

    @Override
    public void trackEvent(Object page, String eventName, Map<String, Object> data) {
        // Throws until init has stored a non-empty app id.
        if (!this.verifyAppId()) {
            throw new IllegalArgumentException("NLBpsAndroidSdk未初始化！");
        }

        // 判断当前页面是否存在
        if (!this.existPage(page)) {
            // 初始化当前页面
            this.addPage(page);
        }
        String pageId = this.getPageId(page);

        // Writes into the caller's map, so the caller's data gains eventId, pageId and leaveFlag
        // 0, and the sending thread later reads that same map. A null map throws here.
        data.put("eventId", eventName);
        data.put("pageId", pageId);
        data.put("leaveFlag", 0);

        // header
        Map<String, String> header = new HashMap<>(16);
        header.put("Cookie", "appId=" + this.appId);

        // 网络请求在子线程中执行
        if (!this.debug) {
            // In debug mode nothing is sent and the event is only logged.
            try {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            NLBpsUtil.sendHttpRequest(serverUrl+"trigger", "POST", header, data);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        this.logUtil("触发事件：" + NLBpsUtil.toJsonStr(data));
    }

    @Override
    public void leavePage(Object page) {
        // pageId is null when the page's class never had an id; the leave event is then logged but
        // not sent.
        String pageId = this.getPageId(page);

        // body
        Map<String, Object> data = new HashMap<>();
        data.put("eventId", "learn_page");
        data.put("pageId", pageId);
        // leaveFlag 1 marks a leave, against 0 in trackEvent, and both go to the same trigger
        // endpoint.
        data.put("leaveFlag", 1);


        // header
        Map<String, String> header = new HashMap<>(16);
        header.put("Cookie", "appId=" + this.appId);

        this.logUtil("离开页面：" + NLBpsUtil.toJsonStr(data));
        if (!this.debug && pageId != null) {

            // 发送请求
            try {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            NLBpsUtil.sendHttpRequest(serverUrl+"trigger", "POST", header, data);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void logUtil(String msg) {
        if (this.debug) {
            Log.d("【NLBpsAndroidSdk】：", msg);
        }
    }

    /**
     * 项目启动类注册进入、启动、销毁事件
     * @param app 项目启动类
     */
    protected void initActivityLifeCycle(Activity app) {
        this.logUtil("initActivityLifeCycle："+app.getClass().getSimpleName());
        // Registered on the Application, so the callbacks cover every activity of the app. Each
        // call to init adds another callback instance.
        app.getApplication().registerActivityLifecycleCallbacks(new BpsActivityLifeCycle());
    }

    /**
     * fragment启动类注册进入、启动、销毁事件
     * @param app 项目启动类
     */
    protected void initFragmentLifeCycle(Activity app) {
        // 非FragmentActivity则不做处理
        if (!(app instanceof FragmentActivity)) {
            return;
        }

        FragmentActivity fragmentApp = (FragmentActivity) app;
        FragmentManager fm = fragmentApp.getSupportFragmentManager();
        this.logUtil("initFragmentLifeCycle："+fragmentApp.getClass().getSimpleName());
        // The true argument makes the callbacks also fire for nested child fragments.
        fm.registerFragmentLifecycleCallbacks(new BpsFragmentLifeCycle(), true);
    }



}
