package com.ixdalio.rx.network.course

import com.ixdalio.rx.network.BaseResp

/**
 * A course as ApiCourse.info answers it, with its chapters and their sections, and for a
 * package the courses it holds.
 */
class CourseInfoModel : BaseResp() {
    var data: CourseModel? = null

    class CourseModel {
        var id: String = ""
        var name: String = ""
        /** "package", "s_c_c" (a description only) or any other value for a course with chapters. */
        var type: String = ""
        var imageUrl: String = ""
        /** The preview clip's address, if the course has one. */
        val preview: String? = null
        var description: String = ""
        var price: String = ""
        var isBuy: Boolean = false
        /** True when the course is sold by order; false when it is joined for free. */
        var isShowBuy: Boolean = true
        var isFavor: Boolean = false
        /** The user's study id for this course (its set id in a class). */
        var studyId: String = ""
        var chapters: List<ChapterModel>? = null
        /** A package's courses. */
        var courses: List<CourseModel>? = null
    }

    class ChapterModel {
        var id: String = ""
        var name: String = ""
        var sections: List<SectionModel> = listOf()
    }

    class SectionModel {
        var id: String = ""
        var name: String = ""
        var video: String? = null
        /** The section's length in seconds. */
        var duration: Int = 0
        /** Seconds already studied, as the server saved them. */
        var studyTime: Int = 0
        /** "未学习", "学习中" or "已学完". */
        var studyStatus: String = "未学习"
        var isFreePlay: Boolean = false
    }
}
