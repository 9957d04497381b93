package com.ixdalio.rx.network.course

/** The answer of ApiCourse.uploadFile: where the uploaded file is served. */
class CourseUploadUFileModel {
    var file: UFile? = null

    class UFile {
        var name: String = ""
        var url: String = ""
    }
}
