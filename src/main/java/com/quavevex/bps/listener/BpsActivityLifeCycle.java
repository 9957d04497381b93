package com.quavevex.bps.listener;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.quavevex.bps.service.impl.NLBpsImpl;

/**
 * Registered on the application by init. Sends a leave event when a tracked activity pauses.
 */
public class BpsActivityLifeCycle implements Application.ActivityLifecycleCallbacks {

    private NLBpsImpl nlBps;

    public BpsActivityLifeCycle() {
        nlBps = NLBpsImpl.getInstance();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        nlBps.logUtil("onActivityCreated：" + "启动 " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        nlBps.logUtil("onActivityResumed：" + "进入 " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Only activity classes that already got a page id through trackEvent produce a leave event.
        if (nlBps.existPage(activity)) {
            // 离开页面
            nlBps.leavePage(activity);
        }
        nlBps.logUtil("onActivityPaused：" + "离开 " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        nlBps.logUtil("onActivityDestroyed：" + "销毁 " + activity.getClass().getSimpleName());
    }
}
