package com.ixdalio.planmodulekotlin.utils

import android.content.Context
import android.net.ConnectivityManager
import com.ixdalio.planmodulekotlin.adapter.DownloadFile
import java.io.File

/** The network checks of the plan module, and the local addresses of downloaded chapters. */
object NetUtil {

    fun isNetworkAvailable(context: Context): Boolean = com.ixdalio.rx.utils.NetUtil.isNetworkAvailable(context)

    /** The same check, toasting when there is no network. */
    fun isNetworkAvalibleService(context: Context): Boolean = com.ixdalio.rx.utils.NetUtil.isNetworkAvalibleService(context)

    /** Whether the connected network is mobile data (2G/3G/4G). */
    @Suppress("DEPRECATION")
    fun is23gStauts(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val info = manager?.activeNetworkInfo ?: return false
        return info.isConnected && info.type == ConnectivityManager.TYPE_MOBILE
    }

    fun is2g3gStauts(context: Context): Boolean = is23gStauts(context)

    /** The downloaded file of a chapter: its recorded location, else its file under [path]; null when neither exists. */
    fun getPlayURL(location: String?, path: String?): String? {
        if (!location.isNullOrEmpty() && File(location).exists()) return location
        if (path.isNullOrEmpty()) return null
        return DownloadFile.getDownLoadFilePath(path).takeIf { File(it).exists() }
    }

    /** The address an audio-only (type 1) download plays from. */
    fun getFlacURL(location: String?, path: String?): String? = getPlayURL(location, path)?.let { "file://$it" }
}
