package com.ixdalio.rx.utils

import android.content.Context
import android.widget.Toast

object ToastUtils {

    fun showToast(context: Context?, message: String?) {
        context ?: return
        Toast.makeText(context.applicationContext, message ?: "", Toast.LENGTH_SHORT).show()
    }
}
