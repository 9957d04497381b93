// Stand-in for Tencent TBS's com.tencent.smtt.sdk.TbsReaderView (Tencent x5 SDK, not served by
// any registry): only the members the app's X5ReaderView builds on. There is no TBS engine: a
// text file is shown as text, any other supported document by its file name.
package com.tencent.smtt.sdk

import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ScrollView
import android.widget.TextView
import java.io.File
import java.io.IOException

/**
 * A document view. [callback] receives the reader's actions; this stand-in performs none, so it
 * is never called.
 */
class TbsReaderView(context: Context, @Suppress("UNUSED_PARAMETER") callback: ReaderCallback?) : FrameLayout(context) {

    /** Receives reader actions (action type, argument, result). */
    interface ReaderCallback {
        fun onCallBackAction(actionType: Int?, args: Any?, result: Any?)
    }

    private val content = TextView(context)

    init {
        val scroll = ScrollView(context)
        scroll.addView(content)
        addView(scroll, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    /**
     * Whether a file with extension [ext] (without the dot, any case) can be opened: txt, pdf,
     * doc, docx, xls, xlsx, ppt and pptx. [isDownload] is not used, as there is no engine to
     * download.
     */
    fun preOpen(ext: String, @Suppress("UNUSED_PARAMETER") isDownload: Boolean): Boolean =
        ext.lowercase() in SUPPORTED_EXTENSIONS

    /**
     * Shows the file whose path is under "filePath" in [bundle]: a .txt file as its text (the first
     * PREVIEW_CHARS characters, read as UTF-8), another file by its name. A missing path or file,
     * or an unreadable text file, shows a message saying so.
     */
    fun openFile(bundle: Bundle) {
        val path = bundle.getString(KEY_FILE_PATH)
        val file = if (path.isNullOrEmpty()) null else File(path)
        content.text = when {
            file == null -> "No file path given"
            !file.isFile -> "File not found: ${file.path}"
            file.extension.equals("txt", ignoreCase = true) -> readPreview(file)
            else -> file.name
        }
    }

    /** Clears what is shown. */
    fun onStop() {
        content.text = ""
    }

    private fun readPreview(file: File): String = try {
        file.bufferedReader(Charsets.UTF_8).use { reader ->
            val buffer = CharArray(PREVIEW_CHARS)
            var read = 0
            while (read < buffer.size) {
                val n = reader.read(buffer, read, buffer.size - read)
                if (n < 0) break
                read += n
            }
            String(buffer, 0, read)
        }
    } catch (e: IOException) {
        "Cannot read ${file.name}: ${e.message}"
    }

    companion object {
        const val KEY_FILE_PATH = "filePath"
        const val PREVIEW_CHARS = 64 * 1024
        private val SUPPORTED_EXTENSIONS = setOf("txt", "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx")
    }
}
