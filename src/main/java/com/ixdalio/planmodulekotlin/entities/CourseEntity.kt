package com.ixdalio.planmodulekotlin.entities

/** A course chosen in a plan, with the user's progress in percent. */
class CourseEntity {
    var id: String = ""
    var name: String? = null
    var image_url_s: String? = null
    var class_hours: String? = null
    var is_required: Boolean = false
    var study_progress: Double = 0.0
}
