package com.ixdalio.rx.view

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.ixdalio.rx.network.user.UserModel

/**
 * The service-platform choice: a dialog of the user's platforms with the current one checked;
 * picking another hands its name and id to [onSelected] and closes.
 */
class SelectPlatformView(
    private val context: Context,
    private val currentId: String?,
    private val platforms: List<UserModel.PlatformIdsModel>?,
    private val onSelected: (name: String, id: String) -> Unit
) {

    fun show(): AlertDialog {
        val list = platforms ?: emptyList()
        val checked = list.indexOfFirst { it.platformId == currentId }
        return AlertDialog.Builder(context)
            .setSingleChoiceItems(list.map { it.platformName }.toTypedArray(), checked) { dialog, which ->
                if (which != checked) onSelected(list[which].platformName, list[which].platformId)
                dialog.dismiss()
            }
            .show()
    }
}
