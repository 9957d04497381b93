// Stand-in for Umeng's com.umeng.analytics.MobclickAgent (Umeng analytics, not served by any
// registry): only the members this app calls. Nothing is sent anywhere; page visits are logged.
package com.umeng.analytics

import android.os.SystemClock
import android.util.Log

object MobclickAgent {
    private const val TAG = "MobclickAgent"
    private val pageStarts = HashMap<String, Long>()

    /** Marks the start of a visit to [pageName]. */
    @JvmStatic
    fun onPageStart(pageName: String) {
        synchronized(pageStarts) { pageStarts[pageName] = SystemClock.elapsedRealtime() }
        Log.d(TAG, "page start: $pageName")
    }

    /** Marks the end of the visit to [pageName] and logs how long it lasted, if its start was seen. */
    @JvmStatic
    fun onPageEnd(pageName: String) {
        val start = synchronized(pageStarts) { pageStarts.remove(pageName) }
        if (start == null) {
            Log.d(TAG, "page end: $pageName (no matching start)")
        } else {
            Log.d(TAG, "page end: $pageName after ${SystemClock.elapsedRealtime() - start} ms")
        }
    }
}
