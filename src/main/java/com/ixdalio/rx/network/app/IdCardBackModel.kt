package com.ixdalio.rx.network.app

import com.google.gson.annotations.SerializedName

/**
 * The OCR reading of an ID card's emblem side: its image status, as IdCardFrontModel's.
 */
class IdCardBackModel {
    @SerializedName("image_status")
    var imageStatus: String? = null
}
