package com.ixdalio.rx.network.course

/** The section tests of a course, as ApiCourse.sectionTest answers them. */
class CourseSectionTestSModel {
    var courseSections: List<CourseSectionTest> = listOf()

    /** One section's test; its id is the section's id. */
    class CourseSectionTest {
        var id: String = ""
        var name: String = ""
        var sort: Int = 0
        /** 0 not tested, 1 testing, 2 tested. */
        var examStatus: Int = 0
        var isPass: Int = 0
        var highestScore: Int = 0
        /** Attempts left; -1 for no limit. */
        var remainExamTimes: Int = -1
        var needFaceVerify: Int = 0
        /** Set on the app's side once the section's video is studied to the end. */
        var allowTest: Boolean = false
    }
}
