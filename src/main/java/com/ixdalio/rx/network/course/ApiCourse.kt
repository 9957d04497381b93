package com.ixdalio.rx.network.course

import com.ixdalio.rx.network.Network
import com.squareup.moshi.Moshi
import java.io.File

/**
 * The server's course calls: the course and its sections, study progress and the checks made
 * while a section plays, uploads and section tests.
 */
object ApiCourse {

    private val moshi = Moshi.Builder().build()

    /** The course with the user's purchase, favour and progress; [from] is sent as it is. */
    fun info(loginName: String, courseId: String, packageId: String, from: String,
             listener: Network.OnResponseModelListener<CourseInfoModel.CourseModel>) {
        Network.postModel("course/info", mapOf("loginName" to loginName, "courseId" to courseId,
            "packageId" to packageId, "from" to from), CourseInfoModel.CourseModel::class.java, listener)
    }

    /** A section's address and the checks its playing makes, read through Moshi as [SectionInfoResp]. */
    fun sectionInfo(courseId: String, sectionId: String, packageId: String,
                    listener: Network.OnResponseModelListener<SectionInfoModel>) {
        Network.post("course/sectionInfo",
            mapOf("courseId" to courseId, "sectionId" to sectionId, "packageId" to packageId),
            { json -> moshi.adapter(SectionInfoResp::class.java).fromJson(json.toString())?.sectionInfo },
            { listener.onSuccess(it) }, listener::onFailure, listener::onError)
    }

    /** Saves the seconds played of a section, with the time its study began. */
    fun saveProgress(loginName: String, courseId: String, sectionId: String, packageId: String,
                     playProcess: Int, startTime: String, listener: Network.OnResponseBaseListener) {
        Network.postBase("course/saveProgress", mapOf("loginName" to loginName, "courseId" to courseId,
            "sectionId" to sectionId, "packageId" to packageId, "playProcess" to playProcess,
            "startTime" to startTime), listener)
    }

    /** Enrols the user in a free course; answers the server's message. */
    fun addFreeGoods(loginName: String, userId: String, courseId: String,
                     listener: Network.OnResponseStringListener) {
        Network.postString("course/addFreeGoods",
            mapOf("loginName" to loginName, "userId" to userId, "courseId" to courseId), listener)
    }

    /** Uploads a file; answers where it is served. */
    fun uploadFile(loginName: String, file: File,
                   listener: Network.OnResponseModelListener<CourseUploadUFileModel>) {
        Network.postMultipart("course/uploadFile", mapOf("loginName" to loginName), mapOf("file" to file),
            { json -> json.get("data")?.takeIf { !it.isJsonNull }
                ?.let { Network.gson.fromJson(it, CourseUploadUFileModel::class.java) } },
            { listener.onSuccess(it) }, listener::onFailure, listener::onError)
    }

    /** Hands in the address of the video recorded at [playProcess] seconds of a section. */
    fun submitVideoUrl(playProcess: Int, sectionId: String, chapterId: String, packageId: String,
                       courseId: String, videoUrl: String) {
        Network.post("course/submitVideoUrl", mapOf("playProcess" to playProcess, "sectionId" to sectionId,
            "chapterId" to chapterId, "packageId" to packageId, "courseId" to courseId, "videoUrl" to videoUrl),
            { }, { }, { _, _ -> }, { })
    }

    /** Reports the seconds studied of a section; status 1 means its study is blocked. */
    fun submitPlayStatus(sectionId: String, packageId: String, studyTime: Int,
                         listener: Network.OnResponseBaseListener) {
        Network.postBase("course/submitPlayStatus",
            mapOf("sectionId" to sectionId, "packageId" to packageId, "studyTime" to studyTime), listener)
    }

    /** Clears the user's progress of a section. */
    fun cleanSectionProgress(courseId: String, sectionId: String, listener: Network.OnResponseBaseListener) {
        Network.postBase("course/cleanSectionProgress", mapOf("courseId" to courseId, "sectionId" to sectionId), listener)
    }

    /** Saves a check-in made at [studyTime] seconds of a section. */
    fun saveSuspendRecord(sectionId: String, packageId: String, studyTime: String, courseId: String,
                          studyId: String, listener: Network.OnResponseBaseListener) {
        Network.postBase("course/saveSuspendRecord", mapOf("sectionId" to sectionId, "packageId" to packageId,
            "studyTime" to studyTime, "courseId" to courseId, "studyId" to studyId), listener)
    }

    /** The course's section tests with the user's results. */
    fun sectionTest(courseId: String?, listener: Network.OnResponseModelListener<CourseSectionTestSModel>) {
        Network.postModel("course/sectionTest", mapOf("courseId" to courseId), CourseSectionTestSModel::class.java, listener)
    }
}
