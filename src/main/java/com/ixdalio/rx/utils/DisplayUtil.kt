package com.ixdalio.rx.utils

import android.content.Context

object DisplayUtil {

    fun getScreenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels
}
