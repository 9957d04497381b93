/*
 * Holds one exam attempt from JSON: paper and record ids, begin and end times, and a score, each
 * with a default for missing keys.
 */
package com.ixdalio.rx.network.questionbank

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ExamRecord(
    @Json(name = "examBeginTime")
    val examBeginTime: Long = 0L,
    @Json(name = "examEndTime")
    val examEndTime: Long = 0L,
    @Json(name = "examPaperId")
    val examPaperId: String = "",
    @Json(name = "id")
    val id: String = "",

    @Json(name = "score")
    val score: Int = 0
)
