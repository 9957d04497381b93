package com.ixdalio.qx.download.entity

/**
 * One download and its state, a row of the download table. [path] names the download (its
 * folder under the download directory); [location] is the finished file.
 */
class DownloadItem {
    var id: Long? = null
    var title: String? = null
    var course_code: String? = null
    /** The group the download is listed under. */
    var course_name: String? = null
    /** The type (plan) the download is listed under. */
    var plan_name: String? = null
    var url: String? = null
    var path: String? = null
    var location: String? = null
    var picture_url: String? = null
    /** 0 not downloaded, 1 waiting, 2 downloading, 3 downloaded, -1 failed. */
    var status: Int? = 0
    var download_size: Long = 0
    var total_size: Long = 0
    /** 0 a video file, 1 an audio file. */
    var type: Int = 0
}
