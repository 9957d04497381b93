package com.ixdalio.rx.network.questionbank

/**
 * A kind of exam paper; [value] is how the server names it.
 */
enum class PaperType(val value: String) {
    Mock("mock")
}
