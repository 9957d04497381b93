/*
 * Reads and writes two download switches in the private "plan_preferences" file. When nothing is
 * stored, mobile-data downloads default to off and WLAN downloads default to on.
 */
package com.ixdalio.planmodulekotlin.utils

import android.content.Context

/** The plan module's switches: whether downloads may use mobile data, or WLAN. */
class PreferenceUtils(context: Context) {

    private val preferences = context.applicationContext.getSharedPreferences("plan_preferences", Context.MODE_PRIVATE)

    fun canuse3gdownload(): Boolean = preferences.getBoolean(KEY_3G_DOWNLOAD, false)

    fun saveCanUse3gDownload(can: Boolean) {
        // apply saves in the background, but reads through this preferences object see the new
        // value at once.
        preferences.edit().putBoolean(KEY_3G_DOWNLOAD, can).apply()
    }

    fun canUseWLANdownload(): Boolean = preferences.getBoolean(KEY_WLAN_DOWNLOAD, true)

    private companion object {
        const val KEY_3G_DOWNLOAD = "can_use_3g_download"
        const val KEY_WLAN_DOWNLOAD = "can_use_wlan_download"
    }
}
