package com.ixdalio.planmodulekotlin.entities

/** A chapter position kept on the device until the server has it (a row of [LocalProgressTable]). */
class LocalProgress() {
    var id: Long? = null
    var chapter_id: String = ""
    var course_id: String = ""
    var plan_id: String = ""
    var location: Float = 0f
    var uploaded: Boolean = false
    var status: String = ""
    var login_name: String = ""

    /** Built from a row: column name to value. */
    constructor(row: HashMap<String, Any?>) : this() {
        id = (row[LocalProgressTable.ID] as? Number)?.toLong()
        chapter_id = row[LocalProgressTable.CHAPTER_ID]?.toString() ?: ""
        course_id = row[LocalProgressTable.COURSE_ID]?.toString() ?: ""
        plan_id = row[LocalProgressTable.PLAN_ID]?.toString() ?: ""
        location = (row[LocalProgressTable.LOCATION] as? Number)?.toFloat() ?: 0f
        uploaded = (row[LocalProgressTable.UPLOADED] as? Number)?.toInt() == 1
        status = row[LocalProgressTable.STATUS]?.toString() ?: ""
        login_name = row[LocalProgressTable.LOGIN_NAME]?.toString() ?: ""
    }

    /** The row's values, without the id. */
    fun columns(): Array<Pair<String, Any?>> = arrayOf(
        LocalProgressTable.CHAPTER_ID to chapter_id,
        LocalProgressTable.COURSE_ID to course_id,
        LocalProgressTable.PLAN_ID to plan_id,
        LocalProgressTable.LOCATION to location,
        LocalProgressTable.UPLOADED to uploaded,
        LocalProgressTable.STATUS to status,
        LocalProgressTable.LOGIN_NAME to login_name
    )
}
