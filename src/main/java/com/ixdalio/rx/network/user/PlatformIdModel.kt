package com.ixdalio.rx.network.user

import com.ixdalio.rx.network.BaseResp

/**
 * The platform list's whole answer.
 */
class PlatformIdModel : BaseResp() {
    var data: List<PlatformId>? = null
}
