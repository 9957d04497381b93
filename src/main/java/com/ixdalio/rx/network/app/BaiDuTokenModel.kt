/*
 * Holds the OCR token that Gson reads from the snake_case keys access_token and expires_in.
 */
package com.ixdalio.rx.network.app

import com.google.gson.annotations.SerializedName

/**
 * The OCR service's access token.
 */
class BaiDuTokenModel {
    @SerializedName("access_token")
    var accessToken: String = ""

    @SerializedName("expires_in")
    var expiresIn: Long = 0
}
