/*
 * Starts a face check for each use case by packing a FaceRequestData into an intent. Most routes
 * open FaceAuthorizeActivity first, while the course-video route calls FaceLinvenessConfig
 * directly and so skips the consent page. login and realNameAuth store their callback in
 * FaceAuthorizeActivity.faceListener before launching, because that activity reports its result
 * only through it.
 */
package com.ixdalio.rx.face

import android.app.Activity
import android.content.Context
import android.content.Intent

object FaceKit {
    const val FACE_REQUEST_DATA = "FaceRequestData"

    /**
     * No callback is stored here or in register, so faceListener keeps whatever an earlier call
     * assigned.
     */
    fun scanVerify(context: Context, token: String) {
        context.startActivity(
            Intent(context, FaceAuthorizeActivity::class.java).apply {
                putExtra(FACE_REQUEST_DATA, FaceRequestData(apiType = FaceVerifyApiType.ScanVerify,
                    authSignData = token))
            }
        )
    }

    fun login(context: Context, callback: (Boolean) -> Unit) {
        FaceAuthorizeActivity.faceListener = callback
        context.startActivity(
            Intent(context, FaceAuthorizeActivity::class.java).apply {
                // Only apiType is given; every other field takes its FaceRequestData default.
                putExtra(FACE_REQUEST_DATA, FaceRequestData(FaceVerifyApiType.Verify))
            }
        )
    }

    fun register(context: Context) {
        context.startActivity(
            Intent(context, FaceAuthorizeActivity::class.java).apply {
                putExtra(FACE_REQUEST_DATA, FaceRequestData(FaceVerifyApiType.Add))
            }
        )
    }

    fun realNameAuth(context: Context, realName: String, id: String, callback: (Boolean) -> Unit) {
        FaceAuthorizeActivity.faceListener = callback
        context.startActivity(
            Intent(context, FaceAuthorizeActivity::class.java).apply {
                putExtra(
                    FACE_REQUEST_DATA, FaceRequestData(
                        FaceVerifyApiType.RealNameAuth,
                        userName = realName,
                        idcard = id
                    )
                )
            }
        )
    }

    /**
     * 视频播放认证检验，这种场景不需要认证说明页面跳转，直接跳转到认证页面
     * @param packageId 课程包ID
     * @param studyId 进行学习ID，一个课程包在一个班级某个用户的set_id
     */
    fun courseVideoPlayingVerify(
        activity: Activity,
        courseId: String,
        sectionId: String,
        playPosition: Int,
        packageId: String,
        studyId: String
    ) {
        // studyId is passed on under the name setId.
        val requestData = FaceRequestData(
            apiType = FaceVerifyApiType.VideoPlayingVerify,
            courseId = courseId,
            sectionId = sectionId,
            playPosition = playPosition,
            packageId = packageId,
            setId = studyId
        )
        // startActivityForResult runs on the given activity, so that activity, not
        // FaceAuthorizeActivity, receives the result under FACE_LIVENESS_REQUEST_CODE.
        FaceLinvenessConfig().faceQueryAndStartActivity(activity, requestData = requestData)
    }
}
