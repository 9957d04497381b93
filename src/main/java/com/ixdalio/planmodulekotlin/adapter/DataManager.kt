package com.ixdalio.planmodulekotlin.adapter

import com.ixdalio.planmodulekotlin.entities.Chapter
import com.ixdalio.qx.download.Download
import com.ixdalio.qx.download.entity.DownloadItem
import java.io.File

/** Chapter downloads: their records, and the download service that fetches them. */
object DataManager {

    /** The name (folder) of a chapter's download. */
    fun pathOf(chapter: Chapter) = "plan_chapter_" + chapter.id

    /**
     * Records the chapter's download as waiting and, when [start], hands it to the service.
     * [flac] records an audio-only download; without [keepFile] an earlier partial file is removed.
     */
    fun download(chapter: Chapter, start: Boolean, flac: Boolean, keepFile: Boolean) {
        val path = pathOf(chapter)
        val item = Download.find(path) ?: DownloadItem()
        item.path = path
        item.title = chapter.title
        item.course_code = chapter.code
        item.course_name = chapter.downloadItem?.course_name ?: chapter.course_name
        item.plan_name = chapter.plan_name
        item.url = chapter.video
        item.type = if (flac) 1 else 0
        item.status = DownloadStatus.Waiting
        item.download_size = 0
        if (!keepFile) File(DownloadFile.getDownLoadFilePath(path)).deleteRecursively()
        Download.save(item)
        chapter.downloadItem = item
        Download.broadcast(Download.DOWNLOAD_IN_PROGRESS_ACTION)
        if (start) DownloadService.getInstance().putTask(item)
    }

    /** Stops the chapter's download; it counts as not downloaded again. */
    fun pauseDownload(chapter: Chapter) {
        val path = pathOf(chapter)
        DownloadService.getInstance().cancel(path)
        Download.updateStatus(path, DownloadStatus.None)
        Download.broadcast(Download.DOWNLOAD_FINISHED_ACTION)
    }

    fun updateDownloadItemStatus(status: Int, path: String) {
        Download.updateStatus(path, status)
    }
}
