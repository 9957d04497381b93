package com.ixdalio.rx.network.document

/**
 * One document of a column: the reader opens its [url].
 */
class DocumentModel {
    var id: String = ""
    var name: String? = null
    var url: String = ""
}
