package com.ixdalio.rx.message

import android.content.Context
import android.content.Intent
import com.ixdalio.rx.network.message.MessageModel

/**
 * Where a tapped message leads.
 */
object MessageDispatcher {

    /** Opens [message] of category [type] in MessageDetailActivity, by its id. */
    fun messageListItemClick(context: Context, type: String?, message: MessageModel) {
        val intent = Intent(context, MessageDetailActivity::class.java)
        intent.putExtra(MessageDetailActivity.KEY_ID, message.messageId)
        context.startActivity(intent)
    }
}
