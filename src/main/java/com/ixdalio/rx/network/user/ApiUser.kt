package com.ixdalio.rx.network.user

import com.ixdalio.rx.face.FaceRequestData
import com.ixdalio.rx.face.FaceVerifyApiType
import com.ixdalio.rx.network.Network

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
}
