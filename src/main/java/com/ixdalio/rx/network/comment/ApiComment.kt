package com.ixdalio.rx.network.comment

import com.google.gson.reflect.TypeToken
import com.ixdalio.rx.network.Network

/**
 * The server's comment calls.
 */
object ApiComment {

    /** Posts [content] by the user on the item of [type] (e.g. "course") with [id]. */
    fun add(loginName: String, nickName: String, id: String, type: String, content: String,
            listener: Network.OnResponseBaseListener) {
        Network.postBase("comment/add", mapOf("loginName" to loginName, "nickName" to nickName,
            "id" to id, "type" to type, "content" to content), listener)
    }

    /** The comments on the item of [type] with [id], newest first. */
    fun list(id: String, type: String, listener: Network.OnResponseListListener<CommentModel>) {
        Network.postList("comment/list", mapOf("id" to id, "type" to type), "comments",
            object : TypeToken<List<CommentModel>>() {}.type, listener)
    }
}
