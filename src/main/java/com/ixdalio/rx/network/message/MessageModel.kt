package com.ixdalio.rx.network.message

/**
 * One message of a category; createTime in milliseconds.
 */
class MessageModel {
    var messageId: String = ""
    var title: String? = null
    var content: String? = null
    var createTime: String? = null
    var isRead: Boolean = false
}
