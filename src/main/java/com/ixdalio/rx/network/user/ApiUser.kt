package com.ixdalio.rx.network.user

import com.ixdalio.rx.face.FaceRequestData
import com.ixdalio.rx.face.FaceVerifyApiType
import com.google.gson.reflect.TypeToken
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.course.CourseEntity
import java.io.File

/**
 * The server's user calls.
 */
object ApiUser {

    /** Every platform a user may choose at the start. */
    fun platformIds(listener: Network.OnResponseModelListener<PlatformIdModel>) {
        Network.postWhole("user/platformIds", emptyMap(), PlatformIdModel::class.java, listener)
    }

    /** A new account of the mobile [loginName], once its "register" SMS code is right. */
    fun signUp(loginName: String, nickName: String, password: String, smsCode: String,
               listener: Network.OnResponseModelListener<UserModel.UserInfoModel>) {
        Network.postModel("user/signUp",
            mapOf("loginName" to loginName, "nickName" to nickName, "password" to password, "smsCode" to smsCode),
            UserModel.UserInfoModel::class.java, listener)
    }

    /**
     * Signs in by [loginName] and [password]; with an account [id] and no password, switches to
     * that account of the signed-in user.
     */
    fun signIn(id: String, loginName: String, password: String, listener: Network.OnResponseModelListener<UserModel.UserInfoModel>) {
        signIn(id, loginName, "", password, listener)
    }

    /** As above; with an [smsCode], signs in the mobile [loginName] by its "login" SMS code. */
    fun signIn(id: String, loginName: String, smsCode: String, password: String,
               listener: Network.OnResponseModelListener<UserModel.UserInfoModel>) {
        Network.postModel("user/signIn",
            mapOf("id" to id, "loginName" to loginName, "smsCode" to smsCode, "password" to password),
            UserModel.UserInfoModel::class.java, listener)
    }

    /** Checks the SMS code of [mobile] in the [type] flow. */
    fun checkSmsCode(mobile: String, smsCode: String, type: String, listener: Network.OnResponseBaseListener) {
        Network.postBase("user/checkSmsCode", mapOf("mobile" to mobile, "smsCode" to smsCode, "type" to type), listener)
    }

    /** A new password for the account of [mobile], whose SMS code was just checked. */
    fun resetPassword(mobile: String, password: String, listener: Network.OnResponseBaseListener) {
        Network.postBase("user/resetPassword", mapOf("mobile" to mobile, "password" to password), listener)
    }

    /**
     * Saves the user's profile: an empty text leaves that field as it is; with a [userType], the
     * type and its certificates are saved as given.
     */
    fun updateInfo(
        loginName: String, nickName: String, signature: String, realName: String, idCard: String, mobile: String,
        certificateUrl: String?, personalCertificateUrl: String?, graduationCertificateUrl: String?,
        familyRegisterUrl: String?, userType: String?,
        listener: Network.OnResponseModelListener<UserModel.UserInfoModel>
    ) {
        Network.postModel("user/updateInfo", mapOf(
            "loginName" to loginName, "nickName" to nickName, "signature" to signature, "realName" to realName,
            "idCard" to idCard, "mobile" to mobile, "certificateUrl" to certificateUrl,
            "personalCertificateUrl" to personalCertificateUrl, "graduationCertificateUrl" to graduationCertificateUrl,
            "familyRegisterUrl" to familyRegisterUrl, "userType" to userType
        ), UserModel.UserInfoModel::class.java, listener)
    }

    /** Uploads the picture at [avatar] (a file path) as the user's avatar. */
    fun updateAvatar(loginName: String, avatar: String, listener: Network.OnResponseModelListener<UserModel.UserInfoModel>) {
        Network.postFilesModel("user/updateAvatar", mapOf("loginName" to loginName), mapOf("avatar" to File(avatar)),
            UserModel.UserInfoModel::class.java, listener)
    }

    /** [sex]: "M" or "F". */
    fun updateSex(loginName: String, sex: String, listener: Network.OnResponseModelListener<UserModel.UserInfoModel>) {
        Network.postModel("user/updateSex", mapOf("loginName" to loginName, "sex" to sex), UserModel.UserInfoModel::class.java, listener)
    }

    /** Makes [platformId], one of the user's platforms, the active one. */
    fun updatePlatform(loginName: String, platformId: String?, listener: Network.OnResponseModelListener<UserModel.UserInfoModel>) {
        Network.postModel("user/updatePlatform", mapOf("loginName" to loginName, "platformId" to platformId),
            UserModel.UserInfoModel::class.java, listener)
    }

    /** The ID card's two uploaded sides with their OCR readings. */
    fun submitIdCard(frontUrl: String?, frontJson: String, backUrl: String?, backJson: String, listener: Network.OnResponseBaseListener) {
        Network.postBase("user/submitIdCard",
            mapOf("frontUrl" to frontUrl, "frontJson" to frontJson, "backUrl" to backUrl, "backJson" to backJson), listener)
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

    // The Mine tab's user and my courses.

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
