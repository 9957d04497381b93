package com.ixdalio.rx.network.app

import com.google.gson.annotations.SerializedName

/**
 * The OCR reading of an ID card's portrait side: the image status ("normal", "reversed_side",
 * "non_idcard", "blurred", "other_type_card", "over_exposure", "over_dark") and the name and number
 * read.
 */
class IdCardFrontModel {
    @SerializedName("image_status")
    var imageStatus: String? = null

    @SerializedName("words_result")
    var idCardFront: IdCardFront = IdCardFront()

    class IdCardFront {
        @SerializedName("姓名")
        var name: Words = Words()

        @SerializedName("公民身份号码")
        var number: Words = Words()
    }

    /** One field read from the card. */
    class Words {
        var words: String = ""
    }
}
