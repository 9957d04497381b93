package com.ixdalio.rx.network.document

/**
 * A column of documents (a row of the Mine tab): DocumentListActivity lists its documents of [type].
 */
class DocumentColumn {
    var id: String = ""
    var name: String? = null
    var type: String? = null
}
