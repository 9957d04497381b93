package com.ixdalio.rx.network.ad

/**
 * An ad: its picture, and the page tapping it opens.
 */
class AdModel {
    var id: String = ""
    var title: String? = null
    var imageUrl: String? = null
    var linkUrl: String? = null
}
