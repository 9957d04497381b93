package com.ixdalio.rx.network.user

import com.ixdalio.rx.face.FaceRequestData
import com.ixdalio.rx.face.FaceVerifyApiType
import com.google.gson.reflect.TypeToken
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.course.CourseEntity

/**
 * The server's user calls.
 */
object ApiUser {

    /** Every platform a user may choose at the start. */
    fun platformIds(listener: Network.OnResponseModelListener<PlatformIdModel>) {
        Network.postWhole("user/platformIds", emptyMap(), PlatformIdModel::class.java, listener)
    }

    /**
     * Sends a captured face (base64 JPEG) to the call of the request's api type, with that call's
     * values.
     */
    fun faceVerify(request: FaceRequestData, image: String, listener: Network.OnResponseBaseListener) {
        val path = when (request.apiType) {
            FaceVerifyApiType.Verify -> "face/verify"
            FaceVerifyApiType.ScanVerify -> "face/scanVerify"
            FaceVerifyApiType.RealNameAuth -> "face/realNameAuth"
            FaceVerifyApiType.Add -> "face/add"
            FaceVerifyApiType.VideoPlayingVerify -> "face/videoVerify"
        }
        Network.postBase(path, mapOf(
            "image" to image,
            "authSignData" to request.authSignData,
            "userName" to request.userName,
            "idcard" to request.idcard,
            "courseId" to request.courseId,
            "sectionId" to request.sectionId,
            "playPosition" to request.playPosition,
            "packageId" to request.packageId,
            "setId" to request.setId
        ), listener)
    }

    // Part 5: the Mine tab's user and my courses.

    /** The user with the counts the Mine tab shows. */
    fun <T : UserModel?> info(loginName: String?, listener: Network.OnResponseModelListener<T>) {
        Network.postModel("user/info", mapOf("loginName" to loginName), UserModel::class.java, listener)
    }

    /** Page [page] (from 1) of the user's courses. */
    fun myCourse(loginName: String, page: Int, listener: Network.OnResponseListListener<CourseEntity>) {
        Network.postList("user/myCourse", mapOf("loginName" to loginName, "page" to page), "list",
            object : TypeToken<List<CourseEntity>>() {}.type, listener)
    }
}
