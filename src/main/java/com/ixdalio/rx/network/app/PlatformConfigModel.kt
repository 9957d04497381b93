package com.ixdalio.rx.network.app

/**
 * A platform's switches, which MainActivity stores in PreferenceUtils.
 */
class PlatformConfigModel {
    var enableRegister: Boolean = true
    var enableVerifyFace: Boolean = false
    var enableLoginVerifyFace: Boolean = true
    var enableUserType: Boolean = false
    var learnInOrder: Boolean = false
    var enableAutoPlayNext: Boolean = false
}
