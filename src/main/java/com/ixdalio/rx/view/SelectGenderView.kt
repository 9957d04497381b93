package com.ixdalio.rx.view

import android.content.Context
import androidx.appcompat.app.AlertDialog

/**
 * The sex choice: a dialog of "男" (0) and "女" (1) with [gender] checked; picking one tells the
 * listener and closes.
 */
class SelectGenderView(
    private val context: Context,
    private val gender: Int,
    private val listener: OnGenderChangeListener
) {

    interface OnGenderChangeListener {
        fun onMaleChecked()
        fun onFemaleChecked()
    }

    fun show(): AlertDialog = AlertDialog.Builder(context)
        .setSingleChoiceItems(arrayOf("男", "女"), gender) { dialog, which ->
            if (which == 0) listener.onMaleChecked() else listener.onFemaleChecked()
            dialog.dismiss()
        }
        .show()
}
