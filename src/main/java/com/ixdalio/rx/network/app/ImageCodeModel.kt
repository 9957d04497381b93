package com.ixdalio.rx.network.app

/**
 * The picture code's answer.
 */
class ImageCodeModel {

    /** [code]: the picture's Base64 with the client's token mixed in. */
    class VCode {
        var code: String = ""
    }
}
