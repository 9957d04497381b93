package com.ixdalio.planmodulekotlin.utils

import android.app.Activity
import android.app.ProgressDialog
import java.util.WeakHashMap

/** Small screen helpers of the plan module. */
object Utils {

    private val dialogs = WeakHashMap<Activity, ProgressDialog>()

    /** Opens the waiting dialog on [activity], or closes it when it is open. */
    @Suppress("DEPRECATION")
    fun toggleProgressDialog(activity: Activity) {
        val open = dialogs.remove(activity)
        if (open != null) {
            if (open.isShowing) open.dismiss()
            return
        }
        if (activity.isFinishing) return
        dialogs[activity] = ProgressDialog(activity).apply {
            setCancelable(false)
            setMessage("加载中…")
            show()
        }
    }
}
