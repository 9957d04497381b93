package com.ixdalio.rx.network.course

/**
 * One course of the user's own courses (ApiUser.myCourse): its study [progress] in percent.
 */
class CourseEntity {
    var id: String = ""
    var name: String? = null
    var imageUrl: String? = null
    var progress: Int = 0
}
