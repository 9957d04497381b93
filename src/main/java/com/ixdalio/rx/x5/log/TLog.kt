/*
 * Writes debug messages to Android's log, either under the caller's tag or under the fixed tag
 * "X5".
 */
package com.ixdalio.rx.x5.log

import android.util.Log

/**
 * The reader's debug log.
 */
object TLog {

    private const val TAG = "X5"

    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun d(message: String) {
        Log.d(TAG, message)
    }
}
