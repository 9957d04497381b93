/*
 * Runs the three server steps of password recovery for a VerifyView: fetch a picture code for a
 * phone, ask for an SMS code with the picture code the user typed, then check the SMS code. Each
 * step sends the same type so the server can tie the steps together. Picture and SMS results go
 * back to the view and failures are shown as messages, while the final check answers the caller's
 * own listener.
 */
package com.ixdalio.rx.controller

import android.graphics.BitmapFactory
import android.util.Base64
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.app.ApiApp
import com.ixdalio.rx.network.app.ImageCodeModel
import com.ixdalio.rx.network.user.ApiUser
import com.ixdalio.rx.view.VerifyView

/**
 * The forgotten-password checks: picture code, SMS code and the code's check, all of type
 * "forget".
 */
class VerifyController(private val view: VerifyView) {

    companion object {
        private const val TYPE = "forget"
    }

    /** The picture code arrives as Base64 with [token] mixed in; the rest is the image. */
    fun requestPictureVerificationCode(phone: String, token: String) {
        ApiApp.imageCode(phone, TYPE, object : Network.OnResponseModelListener<ImageCodeModel.VCode> {
            override fun onSuccess(model: ImageCodeModel.VCode?) {
                // A null model means success without data, and nothing is shown then.
                model ?: return
                // Every occurrence of the token is removed before decoding, so only the image's
                // Base64 text is left.
                val bytes = Base64.decode(model.code.replace(token, ""), Base64.DEFAULT)
                // decodeByteArray gives null for bytes that are not an image, and the view is then
                // left unchanged.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let { view.displayPictureVVerification(it) }
            }

            override fun onFailure(status: Int, message: String) {
                view.displayMessage(message)
            }

            override fun onError(message: String) {
                view.displayMessage(message)
            }
        })
    }

    fun requestVerificationCode(phone: String, pictureCode: String) {
        ApiApp.smsCode(phone, pictureCode, TYPE, object : Network.OnResponseStringListener {
            override fun onSuccess(result: String) {
                // The server's data member arrives here as text and goes to the view as it is.
                view.setVerificationCode(result)
            }

            override fun onFailure(status: Int, message: String) {
                view.displayMessage(message)
            }

            override fun onError(message: String) {
                view.displayMessage(message)
            }
        })
    }

    fun requestCheckVerificationCode(phone: String, code: String, listener: Network.OnResponseBaseListener) {
        ApiUser.checkSmsCode(phone, code, TYPE, listener)
    }
}
