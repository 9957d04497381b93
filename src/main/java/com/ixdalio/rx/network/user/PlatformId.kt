package com.ixdalio.rx.network.user

/**
 * One platform of the list SelectPlatformActivity shows; select marks the chosen row.
 */
class PlatformId {
    var id: Int = -1
    var name: String = ""
    var select: Boolean = false
}
