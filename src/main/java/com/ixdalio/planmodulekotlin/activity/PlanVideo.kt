package com.ixdalio.planmodulekotlin.activity

import java.io.Serializable

/**
 * A chapter handed to the plan player: where it plays from, the position to start at (seconds),
 * and whether the position reached is recorded.
 */
data class PlanVideo(
    val title: String?,
    val planId: String,
    val courseId: String,
    val chapterId: String,
    val videoUrl: String?,
    val ppts: ArrayList<String>?,
    val start: Int,
    val record: Boolean
) : Serializable
