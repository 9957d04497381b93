package com.ixdalio.rx.utils

import android.content.Context
import android.net.ConnectivityManager

object NetUtil {

    /** Whether the device has a connected network. */
    fun isNetworkAvailable(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        @Suppress("DEPRECATION")
        return manager?.activeNetworkInfo?.isConnected == true
    }

    /** The same check, toasting when there is no network. */
    fun isNetworkAvalibleService(context: Context): Boolean {
        val available = isNetworkAvailable(context)
        if (!available) ToastUtils.showToast(context, "网络不可用")
        return available
    }
}
