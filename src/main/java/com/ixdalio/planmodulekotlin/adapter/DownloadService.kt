/*
 * Runs each download on the HttpUtil pool, keyed by its path in a map whose value is a cancel
 * flag. putTask claims the path, and fetch streams the body into a file under that path, saving
 * the record and broadcasting after every chunk. cancel only sets the flag, which the read loop
 * checks before each read. However fetch ends, it removes the path, saves the final status and
 * broadcasts DOWNLOAD_FINISHED_ACTION.
 */
package com.ixdalio.planmodulekotlin.adapter

import com.ixdalio.qx.download.Download
import com.ixdalio.qx.download.entity.DownloadItem
import com.ixdalio.qx.download.util.HttpUtil
import com.ixdalio.rx.network.Network
import okhttp3.Request
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Fetches downloads one task per record: the file goes to the record's folder, the record keeps
 * the bytes done, and the screens hear of each step.
 */
class DownloadService private constructor() {

    companion object {
        private val instance = DownloadService()

        @JvmStatic
        fun getInstance() = instance
    }

    /** The running or queued tasks by download path, with their cancel flags. */
    private val tasks = ConcurrentHashMap<String, Boolean>()

    /** Starts [item]'s download unless it has no address or is already under way. */
    fun putTask(item: DownloadItem) {
        val path = item.path
        val url = item.url
        // putIfAbsent checks and claims the path in one step, so two calls for the same path start
        // only one fetch.
        if (path.isNullOrEmpty() || url.isNullOrEmpty() || tasks.putIfAbsent(path, false) != null) return
        HttpUtil.getThreadPoolExecutor().execute { fetch(item, path, url) }
    }

    fun cancel(path: String) {
        // replace does nothing for a path with no task, so cancelling an idle path leaves no stale
        // flag behind.
        tasks.replace(path, true)
    }

    private fun fetch(item: DownloadItem, path: String, url: String) {
        // The file is named after the URL's last segment: for path p and a URL ending in /v.mp4,
        // it goes to download/p/v.mp4.
        val file = File(DownloadFile.getDownLoadFilePath(path + "/" + url.substringAfterLast('/')))
        try {
            item.status = DownloadStatus.Downloading
            Download.save(item)
            Network.client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                val body = response.body
                if (!response.isSuccessful || body == null) throw IllegalStateException("HTTP " + response.code)
                item.total_size = body.contentLength()
                file.parentFile?.mkdirs()
                body.byteStream().use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        while (true) {
                            // Returning here still runs the finally block, which finds the flag
                            // set and turns the status back to None.
                            if (tasks[path] == true) return
                            val n = input.read(buffer)
                            if (n < 0) break
                            output.write(buffer, 0, n)
                            item.download_size += n
                            Download.save(item)
                            Download.broadcast(Download.DOWNLOAD_IN_PROGRESS_ACTION)
                        }
                    }
                }
            }
            item.location = file.absolutePath
            item.status = DownloadStatus.Complete
        } catch (e: Exception) {
            e.printStackTrace()
            item.status = DownloadStatus.Failed
        } finally {
            if (tasks.remove(path) == true) item.status = DownloadStatus.None
            Download.save(item)
            Download.broadcast(Download.DOWNLOAD_FINISHED_ACTION)
        }
    }
}
