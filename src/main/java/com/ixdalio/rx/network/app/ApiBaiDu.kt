package com.ixdalio.rx.network.app

import com.ixdalio.rx.network.Network
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody
import okhttp3.ResponseBody.Companion.toResponseBody

/**
 * Baidu's ID-card OCR, reached through the app's server.
 */
object ApiBaiDu {

    fun requestToken(listener: Network.OnResponseModelListener<BaiDuTokenModel>) {
        Network.postModel("baidu/token", emptyMap(), BaiDuTokenModel::class.java, listener)
    }

    /** Reads the [front] or back side in [imageBase64]; answers the OCR's JSON as it came. */
    fun identifyIdCard(accessToken: String, imageBase64: String?, front: Boolean, listener: Network.OnResponseModelListener<ResponseBody>) {
        Network.post("baidu/idcard",
            mapOf("access_token" to accessToken, "image" to imageBase64, "id_card_side" to if (front) "front" else "back"),
            { json -> json.get("data").toString().toResponseBody("application/json".toMediaType()) },
            { listener.onSuccess(it) }, listener::onFailure, listener::onError)
    }
}
