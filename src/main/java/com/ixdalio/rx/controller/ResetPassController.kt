package com.ixdalio.rx.controller

import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.user.ApiUser
import com.ixdalio.rx.view.ResetPassView

/**
 * Saves the new password of the mobile whose SMS code VerifyController checked.
 */
class ResetPassController(private val view: ResetPassView) {

    fun resetPassword(newPass: String, phone: String, listener: Network.OnResponseBaseListener) {
        ApiUser.resetPassword(phone, newPass, listener)
    }
}
