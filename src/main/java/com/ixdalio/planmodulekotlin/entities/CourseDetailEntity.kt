package com.ixdalio.planmodulekotlin.entities

/** A plan course's detail with its chapters and the user's progress in each. */
class CourseDetailEntity {
    var id: String = ""
    var name: String = ""
    var image_url: String = ""
    var teacher: Teacher? = null
    var duration: String? = null
    var desc: String? = null
    var chapters: ArrayList<Chapter> = arrayListOf()

    class Teacher {
        var name: String? = null
    }
}
