package com.ixdalio.planmodulekotlin.entities

/** The table of chapter positions kept on the device. */
object LocalProgressTable {
    const val TABLE_NAME = "local_progress"
    const val ID = "_id"
    const val PLAN_ID = "plan_id"
    const val COURSE_ID = "course_id"
    const val CHAPTER_ID = "chapter_id"
    const val LOGIN_NAME = "login_name"
    const val LOCATION = "location"
    const val UPLOADED = "uploaded"
    const val STATUS = "status"
}
