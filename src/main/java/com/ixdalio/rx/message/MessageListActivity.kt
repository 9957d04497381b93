/*
 * Lists the messages of one type, taken from the KEY_TYPE extra, under a title from KEY_TITLE. A
 * handler runs two requests: LOAD_LIST fetches the list and sets up a new adapter, and MARK_READ
 * marks a message read and then reloads. A row tap is first passed to MessageDispatcher, and only
 * then is an unread message marked read. After a successful mark-read the result is set to
 * RESULT_OK, which tells MessageCenterActivity to reload its categories.
 */
package com.ixdalio.rx.message

import android.app.Activity
import android.os.Handler
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ixdalio.qx.R
import com.ixdalio.rx.adapter.CommonAdapter
import com.ixdalio.rx.base.BaseActivity
import com.ixdalio.rx.network.message.ApiMessage
import com.ixdalio.rx.network.message.MessageModel
import com.ixdalio.rx.utils.TimeUtils
import com.ixdalio.rx.utils.UserManager
import com.ixdalio.rx.utils.ViewHolder

class MessageListActivity : BaseActivity() {

    override fun getLayoutId(): Int {
        return R.layout.activity_message_list
    }

    override fun initSubView() {

    }

    override fun initTitleBar() {

    }
    private val handler = Handler(Handler.Callback { msg ->
        when(msg.what){
            LOAD_LIST -> {
                val type = intent.getStringExtra(KEY_TYPE)
                val loginName = UserManager.getLoginName(context)
                ApiMessage.list(loginName,type,{
                    hideLoading()
                    // Each load builds a new adapter over a copy of the result, so refreshed data
                    // replaces the old rows completely.
                    findViewById<ListView>(R.id.message_list_lv).adapter = MessageListAdapter(ArrayList(it))
                },{ _, _ ->
                    hideLoading()
                })
                return@Callback true
            }
            MARK_READ -> {
                // obj is always a MessageModel here, because the only sender is the item click,
                // which attaches the tapped message.
                val model = msg.obj as MessageModel
                val id = model.messageId
                val type = intent.getStringExtra(KEY_TYPE)
                val loginName = UserManager.getLoginName(context)
                ApiMessage.read(loginName,id,type,{
                    // lets the message center refresh its unread counts
                    setResult(Activity.RESULT_OK)
                    // Reloading fetches the list again, so the tapped row is redrawn with its read
                    // colours.
                    loadListData()
                },{ _, _ ->
                    hideLoading()
                })
                return@Callback true
            }
        }
        return@Callback false
    })
    override fun initData() {
        commonTitleTv?.text = intent.getStringExtra(KEY_TITLE)
        findViewById<ListView>(R.id.message_list_lv).onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->

            val message = parent.getItemAtPosition(position) as MessageModel
            MessageDispatcher.messageListItemClick(context, intent.getStringExtra(KEY_TYPE), message)

            // Messages that are already read skip the request, so tapping them only dispatches and
            // does not change the result.
            if (!message.isRead) {
                handler.sendMessage(handler.obtainMessage(MARK_READ,message))
            }

        }
        showLoading()
        loadListData()
    }

    /**
     * Posts a message instead of fetching directly, so every load runs through the handler's
     * LOAD_LIST branch.
     */
    fun loadListData(){
        handler.sendEmptyMessage(LOAD_LIST)
    }
    inner class MessageListAdapter(datas: List<MessageModel>) : CommonAdapter<MessageModel>(datas, R.layout.message_list_item_layout) {
        override fun convert(holder: ViewHolder, item: MessageModel) {
            holder.setText(R.id.message_list_item_content_tv, item.content)
                    .setText(R.id.message_list_item_time_tv, TimeUtils.getDateTimeDescription(item.createTime))
                    .setText(R.id.message_list_item_title_tv, item.title)
            // Read items are drawn in dark grey. For unread items the content and time use
            // tab_indicator_text and the title uses black.
            holder.setTextColor(R.id.message_list_item_content_tv,
                    ContextCompat.getColor(context, if (item.isRead) android.R.color.darker_gray else android.R.color.tab_indicator_text))
            holder.setTextColor(R.id.message_list_item_time_tv,
                    ContextCompat.getColor(context, if (item.isRead) android.R.color.darker_gray else android.R.color.tab_indicator_text))
            holder.setTextColor(R.id.message_list_item_title_tv,
                    ContextCompat.getColor(context, if (item.isRead) android.R.color.darker_gray else android.R.color.black))

        }
    }

    companion object {

        private val TAG = "MessageListActivity"
        val KEY_TYPE = "TYPE"
        val KEY_TITLE = "TITLE"
        private val LOAD_LIST = 0x247
        private val MARK_READ = 0x34c
    }
}
