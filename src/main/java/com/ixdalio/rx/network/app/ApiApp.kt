package com.ixdalio.rx.network.app

import com.google.gson.reflect.TypeToken
import com.ixdalio.rx.RxApplication
import com.ixdalio.rx.network.course.CourseEntity
import com.ixdalio.rx.network.Network

/**
 * The server's app-wide calls.
 */
object ApiApp {

    /** Adds the item of [type] (e.g. "course") with [id] to the user's favours. */
    fun addFavor(loginName: String, id: String, type: String, listener: Network.OnResponseBaseListener) {
        Network.postBase("app/addFavor", mapOf("loginName" to loginName, "id" to id, "type" to type), listener)
    }

    /** Takes the item of [type] with [id] out of the user's favours. */
    fun removeFavor(loginName: String, id: String, type: String, listener: Network.OnResponseBaseListener) {
        Network.postBase("app/removeFavor", mapOf("loginName" to loginName, "id" to id, "type" to type), listener)
    }

    /** The user's favoured items of [type], as courses. */
    fun favorList(loginName: String, type: String, listener: Network.OnResponseListListener<CourseEntity>) {
        Network.postList("app/favorList", mapOf("loginName" to loginName, "type" to type), null,
            object : TypeToken<List<CourseEntity>>() {}.type, listener)
    }

    /** The switches of the platform the default arguments name. */
    fun platformConfig(listener: Network.OnResponseModelListener<PlatformConfigModel>) {
        Network.postModel("app/platformConfig", emptyMap(), PlatformConfigModel::class.java, listener)
    }

    /** The agreement of [type] (9991 registration, 9994 face authentication service). */
    fun protocol(type: Int, listener: Network.OnResponseModelListener<ProtocolModel>) {
        Network.postModel("app/protocol", mapOf("type" to type), ProtocolModel::class.java, listener)
    }

    /**
     * A picture code for [mobile] in the [type] flow ("register", "login", "forget"): an image of
     * a small sum whose Base64 carries this install's token mixed in.
     */
    fun imageCode(mobile: String, type: String, listener: Network.OnResponseModelListener<ImageCodeModel.VCode>) {
        Network.postModel("app/imageCode", mapOf("mobile" to mobile, "type" to type, "tokenId" to RxApplication.getTokenId()),
            ImageCodeModel.VCode::class.java, listener)
    }

    /** Texts an SMS code to [mobile] once [imageCode] answers its picture code. */
    fun smsCode(mobile: String, imageCode: String, type: String, listener: Network.OnResponseStringListener) {
        Network.postString("app/smsCode", mapOf("mobile" to mobile, "imageCode" to imageCode, "type" to type), listener)
    }
}
