package com.ixdalio.rx.network

/**
 * The envelope every answer of the server has: status 0 is success, 2 an expired login.
 */
open class BaseResp {
    var status: Int = 0
    var message: String = ""
}
