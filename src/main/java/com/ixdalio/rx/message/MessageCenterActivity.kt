/*
 * Shows the logged-in user's message categories with pull-to-refresh and an empty-state view. The
 * first load in initData, each swipe refresh and each RESULT_OK return from the list screen all
 * post LOAD_DATA to the handler. Its callback calls ApiMessage.category, refills the shared
 * messages list and notifies the adapter. Tapping a row opens MessageListActivity for that
 * category's type and waits for a result, so unread counts can be reloaded afterwards.
 */
package com.ixdalio.rx.message

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ixdalio.qx.R
import com.ixdalio.rx.adapter.CommonAdapter
import com.ixdalio.rx.base.BaseActivity
import com.ixdalio.rx.network.message.ApiMessage
import com.ixdalio.rx.network.message.MessageCategoryModel
import com.ixdalio.rx.utils.UserManager
import com.ixdalio.rx.utils.ViewHolder

class MessageCenterActivity : BaseActivity() {

    override fun getLayoutId(): Int {
        return R.layout.activity_message_center
    }

    override fun initSubView() {
    }

    override fun initTitleBar() {

    }


    /**
     * Every reload goes through this handler, so all callers trigger the same request and the same
     * success and failure handling.
     */
    private val handler = Handler(Handler.Callback { msg ->
        when(msg.what){
            LOAD_DATA -> {
                val loginName = UserManager.getLoginName(context)
                ApiMessage.category(loginName, { list ->
                    hideLoading()
                    // Both callbacks stop the refresh spinner, because the same request serves the
                    // first load and a pull-to-refresh.
                    findViewById<SwipeRefreshLayout>(R.id.swipe_container).isRefreshing = false
                    // The list is cleared and refilled in place rather than replaced, and then the
                    // adapter is notified.
                    messages.clear()
                    messages.addAll(list)
                    adapter.notifyDataSetChanged()
                    showList(messages.isNotEmpty())
                }, { _, _ ->
                    hideLoading()
                    findViewById<SwipeRefreshLayout>(R.id.swipe_container).isRefreshing = false
                    // On failure the earlier categories stay in place, so the empty-state view
                    // appears only if nothing was ever loaded.
                    showList(messages.isNotEmpty())
                })
                return@Callback true
            }
        }
        return@Callback false
    })
    private fun showList(isShow : Boolean){
        // With isShow true the list is shown and the no-data layout is hidden; with false it is
        // the other way round.
        findViewById<View>(R.id.no_data_layout).visibility = if(isShow) View.GONE else View.VISIBLE
        findViewById<ListView>(R.id.message_lv).visibility = if(isShow) View.VISIBLE else View.GONE
    }
    override fun initData() {
        commonTitleTv?.text = "消息"

        findViewById<SwipeRefreshLayout>(R.id.swipe_container).setColorSchemeResources(R.color.colorPrimary)
        findViewById<SwipeRefreshLayout>(R.id.swipe_container).setOnRefreshListener {
            handler.sendEmptyMessage(LOAD_DATA)
        }

        showLoading()
        handler.sendEmptyMessage(LOAD_DATA)
        findViewById<ListView>(R.id.message_lv).adapter = adapter
        findViewById<ListView>(R.id.message_lv).onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->

            val (title, _, _, _, _, type) = messages[position]
            val intent = Intent(context, MessageListActivity::class.java)
            intent.putExtra(MessageListActivity.KEY_TITLE, title)
            intent.putExtra(MessageListActivity.KEY_TYPE, type)
            startActivityForResult(intent, REQUEST_LIST)

        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The list screen sets RESULT_OK only after it marks a message read, so backing out
        // without reading anything causes no reload.
        if (requestCode == REQUEST_LIST && resultCode == Activity.RESULT_OK) {
            handler.sendEmptyMessage(LOAD_DATA)
        }
    }

    inner class MessageAdapter(datas: List<MessageCategoryModel>) : CommonAdapter<MessageCategoryModel>(datas, R.layout.message_item_layout) {

        override fun convert(holder: ViewHolder, message: MessageCategoryModel) {
            holder.setText(R.id.message_item_title_tv, message.showTitle)
                    .setText(R.id.message_item_content_tv, message.content)
                    .setImage(R.id.message_item_iv, message.iconResId)
            // The badge is hidden first and shown only when newCount is above 0, so a count of
            // zero or less leaves it hidden.
            holder.setVisibility(R.id.message_item_new_count_tv, View.GONE)
            if (message.newCount > 0) {
                holder.setText(R.id.message_item_new_count_tv, message.newCount.toString())
                        .setVisibility(R.id.message_item_new_count_tv, View.VISIBLE)
            }
        }

    }

    companion object {

        private val TAG = "MessageCenterActivity"
        private val LOAD_DATA = 0x203
        private val REQUEST_LIST = 0xc9
    }
    /**
     * messages must be declared before adapter, because property initializers run in declaration
     * order and adapter is built from messages.
     */
    private val messages = ArrayList<MessageCategoryModel>()
    private val adapter = MessageAdapter(messages)

}
