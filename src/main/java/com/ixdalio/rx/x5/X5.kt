package com.ixdalio.rx.x5

import android.content.Context
import java.io.File
import java.io.InputStream

/**
 * The document reader's setup: where downloaded documents are cached, and the [listener] that
 * downloads them (set by the program).
 */
object X5 {

    /** The key of a downloaded file's path in the reader's completion message. */
    const val TMEP_FILE_PATH = "TMEP_FILE_PATH"

    /** Downloads a document; set by the program. */
    var listener: OnDownloadListener? = null

    private var cacheDir: File? = null

    /** A download's outcome: the file's stream and size (bytes, 0 when unknown), or a failure. */
    interface OnSteamListener {
        fun success(inputStream: InputStream, fileSize: Long)
        fun failed(state: Int)
    }

    interface OnDownloadListener {
        fun doDownload(url: String, listener: OnSteamListener)
    }

    fun init(context: Context) {
        cacheDir = File(context.cacheDir, "x5reader")
    }

    /** The folder of downloaded documents. */
    fun getCacheDir(): File = cacheDir ?: File(System.getProperty("java.io.tmpdir"), "x5reader")

    /** The cache file name of [url]: its hash, then its own name (which keeps its extension). */
    fun getFileName(url: String): String {
        val name = url.substringBefore('?').substringAfterLast('/')
        return Integer.toHexString(url.hashCode()) + "_" + name
    }

    /** The cached download of [url], or null when there is none. */
    fun getCacheFile(url: String): File? =
        File(getCacheDir(), getFileName(url)).takeIf { it.isFile && it.length() > 0 }
}
