package com.ixdalio.planmodulekotlin.activity

import android.app.Activity
import android.database.sqlite.SQLiteDatabase
import com.ixdalio.planmodulekotlin.entities.LocalProgress
import com.ixdalio.planmodulekotlin.entities.LocalProgressTable
import com.ixdalio.planmodulekotlin.extensions.database
import com.ixdalio.rx.network.Network
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.update

/** Writes [progress] into the row [where] selects, or adds it as a new row when there is none. */
fun SQLiteDatabase.updateLocalProgress(where: String, progress: LocalProgress) {
    val changed = update(LocalProgressTable.TABLE_NAME, *progress.columns()).whereArgs(where).exec()
    if (changed == 0) insert(LocalProgressTable.TABLE_NAME, *progress.columns())
}

/** Answers an upload of [progress]: once the server has it, the local row [where] counts as uploaded. */
fun saveProgressListener(activity: Activity, progress: LocalProgress, where: String) =
    object : Network.OnResponseBaseListener {
        override fun onSuccess() {
            progress.uploaded = true
            activity.database.use {
                update(LocalProgressTable.TABLE_NAME, LocalProgressTable.UPLOADED to true).whereArgs(where).exec()
            }
        }

        override fun onFailure(status: Int, message: String) {}

        override fun onError(message: String) {}
    }
