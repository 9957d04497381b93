package com.ixdalio.rx.network.ad

import com.google.gson.reflect.TypeToken
import com.ixdalio.rx.network.Network

/**
 * The server's ad calls.
 */
object ApiAd {

    /** The ads the Mine tab shows after its header. */
    fun mine(listener: Network.OnResponseListListener<AdModel>) {
        Network.postList("ad/mine", emptyMap(), null, object : TypeToken<List<AdModel>>() {}.type, listener)
    }
}
