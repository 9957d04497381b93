package com.ixdalio.qx.download.util

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/** The threads downloads and other slow work run on. */
object HttpUtil {

    private val executor = ThreadPoolExecutor(2, 2, 30, TimeUnit.SECONDS, LinkedBlockingQueue())

    @JvmStatic
    fun getThreadPoolExecutor(): ThreadPoolExecutor = executor
}
