package com.ixdalio.rx.network.app

import com.ixdalio.rx.network.Network

/**
 * The server's app-wide calls.
 */
object ApiApp {

    /** The switches of the platform the default arguments name. */
    fun platformConfig(listener: Network.OnResponseModelListener<PlatformConfigModel>) {
        Network.postModel("app/platformConfig", emptyMap(), PlatformConfigModel::class.java, listener)
    }

    /** The agreement of [type] (9991 registration, 9994 face authentication service). */
    fun protocol(type: Int, listener: Network.OnResponseModelListener<ProtocolModel>) {
        Network.postModel("app/protocol", mapOf("type" to type), ProtocolModel::class.java, listener)
    }
}
