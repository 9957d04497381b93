package com.ixdalio.rx.network.document

import com.google.gson.reflect.TypeToken
import com.ixdalio.rx.network.Network

/**
 * The server's document calls.
 */
object ApiDocument {

    /** The documents of type [type] in column [columnId]. */
    fun list(columnId: String, type: String?, listener: Network.OnResponseListListener<DocumentModel>) {
        Network.postList("document/list", mapOf("columnId" to columnId, "type" to type), null,
            object : TypeToken<List<DocumentModel>>() {}.type, listener)
    }

    /** The document columns of the platform the default arguments name. */
    fun columns(listener: Network.OnResponseListListener<DocumentColumn>) {
        Network.postList("document/columns", emptyMap(), null, object : TypeToken<List<DocumentColumn>>() {}.type, listener)
    }
}
