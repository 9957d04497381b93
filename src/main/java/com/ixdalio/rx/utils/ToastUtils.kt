package com.ixdalio.rx.utils

import android.content.Context
import android.widget.Toast

object ToastUtils {

    fun showToast(context: Context?, message: String?) {
        context ?: return
        Toast.makeText(context.applicationContext, message ?: "", Toast.LENGTH_SHORT).show()
    }

    fun showToast(context: Context?, resId: Int) {
        context ?: return
        showToast(context, context.getString(resId))
    }
}
