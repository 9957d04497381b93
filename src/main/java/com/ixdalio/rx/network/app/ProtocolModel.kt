package com.ixdalio.rx.network.app

/**
 * One of the platform's agreements, as ProcotolActivity shows it.
 */
class ProtocolModel {
    var title: String = ""
    var content: String = ""
}
