package com.ixdalio.planmodulekotlin.adapter

/** The states of a chapter download, as download records keep them. */
object DownloadStatus {
    const val None = 0
    const val Waiting = 1
    const val Downloading = 2
    const val Complete = 3
    const val Failed = -1
}
