package com.ixdalio.rx.network.user

import com.ixdalio.rx.network.Network

/**
 * The server's user calls.
 */
object ApiUser {

    /** Every platform a user may choose at the start. */
    fun platformIds(listener: Network.OnResponseModelListener<PlatformIdModel>) {
        Network.postWhole("user/platformIds", emptyMap(), PlatformIdModel::class.java, listener)
    }
}
