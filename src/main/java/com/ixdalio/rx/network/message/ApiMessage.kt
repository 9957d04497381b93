/*
 * Wraps four message calls over Network.post, and each one turns the raw JSON into app types
 * inside its parse lambda. category builds MessageCategoryModel rows by hand and picks an icon
 * from each row's type. list and info hand the data element to Gson. The private helpers treat a
 * missing field and a JSON null field alike as absent.
 */
package com.ixdalio.rx.network.message

import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.ixdalio.qx.R
import com.ixdalio.rx.network.Network

/**
 * The server's message calls. Each answers through its success lambda, or the failure lambda
 * with the status and message (-1 for a transport or parse fault).
 */
object ApiMessage {

    /**
     * Built once, so every list call reuses the same generic List<MessageModel> type for Gson.
     */
    private val MESSAGE_LIST = object : TypeToken<List<MessageModel>>() {}.type

    /** The user's message categories with their unread counts. */
    fun category(loginName: String, onSuccess: (List<MessageCategoryModel>) -> Unit, onFailure: (Int, String) -> Unit) {
        Network.post("message/category", mapOf("loginName" to loginName), { json ->
            data(json)?.asJsonArray?.map { element ->
                val row = element.asJsonObject
                val type = row.get("type").asString
                // For example, a row with showTitle "" and title "Course" gets "Course" for both
                // titles.
                MessageCategoryModel(
                    text(row, "title"),
                    text(row, "showTitle").ifEmpty { text(row, "title") },
                    text(row, "content"),
                    iconOf(type),
                    row.get("newCount")?.asInt ?: 0,
                    type
                )
            } ?: emptyList()
        }, onSuccess, onFailure, { onFailure(-1, it) })
    }

    /** The messages of category [type]. */
    fun list(loginName: String, type: String?, onSuccess: (List<MessageModel>) -> Unit, onFailure: (Int, String) -> Unit) {
        // An absent or null data answers an empty list rather than a failure.
        Network.post("message/list", mapOf("loginName" to loginName, "type" to type), { json ->
            data(json)?.let { Network.gson.fromJson<List<MessageModel>>(it, MESSAGE_LIST) } ?: emptyList()
        }, onSuccess, onFailure, { onFailure(-1, it) })
    }

    /** Marks message [id] of category [type] read. */
    fun read(loginName: String, id: String, type: String?, onSuccess: () -> Unit, onFailure: (Int, String) -> Unit) {
        // The body is not parsed; reaching the success path is the whole answer.
        Network.post("message/read", mapOf("loginName" to loginName, "messageId" to id, "type" to type), { },
            { onSuccess() }, onFailure, { onFailure(-1, it) })
    }

    /** Message [id]. */
    fun info(loginName: String, id: String?, onSuccess: (MessageModel) -> Unit, onFailure: (Int, String) -> Unit) {
        Network.post("message/info", mapOf("loginName" to loginName, "messageId" to id), { json ->
            Network.gson.fromJson(data(json), MessageModel::class.java)
        }, onSuccess, onFailure, { onFailure(-1, it) })
    }

    /**
     * Only "course" and "exam" have their own icons; any other type, including an unknown one,
     * gets the system icon.
     */
    private fun iconOf(type: String): Int = when (type) {
        "course" -> R.drawable.message_icon_course
        "exam" -> R.drawable.message_icon_exam
        else -> R.drawable.message_icon_system
    }

    /**
     * Gives null both when "data" is absent and when it is JSON null.
     */
    private fun data(json: JsonObject) = json.get("data")?.takeIf { !it.isJsonNull }

    /**
     * A missing or null key reads as "", which is what lets the showTitle fallback in category
     * fire.
     */
    private fun text(row: JsonObject, key: String): String =
        row.get(key)?.takeIf { !it.isJsonNull }?.asString ?: ""
}
