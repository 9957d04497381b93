package com.ixdalio.rx.view

import android.graphics.Bitmap

/**
 * What VerifyController shows on the forgotten-password screen.
 */
interface VerifyView {
    /** The picture code to answer. */
    fun displayPictureVVerification(bitmap: Bitmap)

    /** A refusal or fault of a request. */
    fun displayMessage(msg: String)

    /** The SMS code was sent; [code] is what the server answered. */
    fun setVerificationCode(code: String)
}
