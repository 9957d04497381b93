package com.ixdalio.planmodulekotlin.utils

import android.app.Activity
import android.view.View

/** Study-progress helpers of the plan screens. */
object ProgressUtil {

    /**
     * Shows [wifiLayout] (the notice that studying uses mobile data) while the device is on
     * mobile data rather than WiFi, and hides it otherwise.
     */
    fun dealwifi(wifiLayout: View?, activity: Activity, loginName: String) {
        wifiLayout ?: return
        wifiLayout.visibility = if (NetUtil.is23gStauts(activity)) View.VISIBLE else View.GONE
    }
}
