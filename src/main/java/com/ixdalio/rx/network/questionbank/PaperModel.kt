package com.ixdalio.rx.network.questionbank

/**
 * One exam paper of a type.
 */
class PaperModel {
    var id: String = ""
    var name: String? = null
    var totalScore: Int = 0
}
