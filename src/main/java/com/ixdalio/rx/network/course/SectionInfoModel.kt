/*
 * Holds the settings of one course section as read from JSON: the video address, blocked time
 * ranges, and integer lists of points for pauses, screen recording, check-ins and questions. @Json
 * maps each property to its wire key. Every property has a default, so a missing key yields an
 * empty value, 0, or 1 for showProgressBar and faceVerifyLimitTime.
 */
package com.ixdalio.rx.network.course

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * generateAdapter makes Moshi use a generated adapter; the defaults below are what that adapter's
 * mask-based constructor call substitutes for keys absent from the JSON.
 */
@JsonClass(generateAdapter = true)
data class SectionInfoModel(
        /**
         * 课程视频url
         */
        @Json(name = "video")
        val videoUrl: String = "",
        /**
         * 禁止学习时间段
         */
        @Json(name = "inValidTimeSlot")
        val notAllowStudyTimes: List<DateRange> = ArrayList(),

        /**
         * 定点暂停点
         */
        @Json(name = "suspendTimeList")
        val suspendTimeList: List<Int> = ArrayList(),

        /**
         * 录屏二维码时长
         */
        @Json(name = "screenRecordDuration")
        val recordVideoDuration: Int = 0,
        /**
         * 录屏开始时间点
         */
        @Json(name = "screenRecordTimeList")
        val recordVideoPoints: List<Int> = ArrayList(),
        /**
         * 是否显示进度条
         */
        @Json(name = "showProgressBar")
        val showProgressBar: Int = 1,

        /**
         * 打卡限制时长
         */
        @Json(name = "faceVerifyLimitTime")
        val faceVerifyLimitTime: Int = 1,

        /**
         * 打卡时间节点
         */
        @Json(name = "takeTimeList")
        val timeList: List<Int> = ArrayList(),

        /**
         * 答题时间节点
         */
        @Json(name = "questionTimeList")
        val questionTimeList: List<Int> = ArrayList()


)
