package com.ixdalio.rx.entity

/**
 * The local record of where the user is in one section of a course (within a package, when
 * packageId is set), as RxDbHelp keeps it.
 */
class CourseRecord {
    var courseId: String = ""
    var courseName: String = ""
    var courseLogo: String = ""
    var packageId: String = ""
    var chapterId: String = ""
    var sectionId: String = ""
    /** The section's length as text, e.g. "10:00". */
    var courseLength: String = ""
    /** Seconds played. */
    var playPosition: Float = 0f
    /** The share played, e.g. "51%". */
    var playProgress: String = ""
    var create_time: String = ""
}
