package com.ixdalio.rx.network.app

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

    /** The switches of the platform the default arguments name. */
    fun platformConfig(listener: Network.OnResponseModelListener<PlatformConfigModel>) {
        Network.postModel("app/platformConfig", emptyMap(), PlatformConfigModel::class.java, listener)
    }

    /** The agreement of [type] (9991 registration, 9994 face authentication service). */
    fun protocol(type: Int, listener: Network.OnResponseModelListener<ProtocolModel>) {
        Network.postModel("app/protocol", mapOf("type" to type), ProtocolModel::class.java, listener)
    }
}
