package com.ixdalio.planmodulekotlin.adapter

import com.ixdalio.qx.download.Download
import java.io.File

/** Where downloaded chapter files are kept: the app's own download folder. */
object DownloadFile {

    /** The absolute path of [name] in the download folder. */
    fun getDownLoadFilePath(name: String): String =
        File(File(Download.context.filesDir, "download"), name).absolutePath
}
