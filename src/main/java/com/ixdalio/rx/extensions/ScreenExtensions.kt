package com.ixdalio.rx.extensions

import android.app.Activity
import android.util.DisplayMetrics
import android.view.View
import android.view.Window
import android.view.WindowManager

/** Hides the status and navigation bars, for full-screen play. */
@Suppress("DEPRECATION")
fun Window.hideBar() {
    addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
        View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
}

/** Shows the bars [hideBar] hid. */
@Suppress("DEPRECATION")
fun Window.showBar() {
    clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
}

/** The size of this activity's screen, in pixels. */
@Suppress("DEPRECATION")
fun Activity.display(): DisplayMetrics =
    DisplayMetrics().also { windowManager.defaultDisplay.getMetrics(it) }
