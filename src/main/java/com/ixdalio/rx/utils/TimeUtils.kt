package com.ixdalio.rx.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object TimeUtils {

    /** "mm:ss", or "h:mm:ss" from an hour on, of a duration in milliseconds. */
    fun getShortTimeStr(millis: Long): String {
        val seconds = millis / 1000
        val h = seconds / 3600
        val m = seconds % 3600 / 60
        val s = seconds % 60
        return if (h > 0) String.format(Locale.CHINA, "%d:%02d:%02d", h, m, s)
        else String.format(Locale.CHINA, "%02d:%02d", m, s)
    }

    /** A time given in milliseconds (or as "yyyy-MM-dd HH:mm:ss") as "yyyy-MM-dd HH:mm". */
    fun getDateTimeDescription(time: String?): String {
        if (time.isNullOrBlank()) return ""
        val millis = time.toLongOrNull()
            ?: return try {
                val date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(time)
                SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(date!!)
            } catch (e: Exception) {
                time
            }
        return SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date(millis))
    }
}
