package com.ixdalio.rx.network.message

/**
 * One message category of the message center: [title] names the category's list, [showTitle] is
 * its row's title, [content] the newest message's title, [newCount] its unread messages, [type]
 * what ApiMessage.list asks for; [iconResId] is the category's icon.
 */
data class MessageCategoryModel(
    val title: String,
    val showTitle: String,
    val content: String,
    val iconResId: Int,
    val newCount: Int,
    val type: String
)
