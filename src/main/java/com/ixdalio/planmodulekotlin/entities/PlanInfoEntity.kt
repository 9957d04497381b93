package com.ixdalio.planmodulekotlin.entities

/** A plan's detail: its chosen courses and whether course prices are shown. */
class PlanInfoEntity {
    var id: String = ""
    var name: String? = null
    var show_price: Boolean = false
    var courses: ArrayList<CourseEntity>? = null
}
