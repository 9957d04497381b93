/*
 * Shows a single message, either from values the caller passed as extras or by fetching it. When
 * KEY_ID is present the message is loaded with ApiMessage.info.
 */
package com.ixdalio.rx.message

import android.text.TextUtils
import android.widget.TextView
import com.ixdalio.qx.R
import com.ixdalio.rx.base.BaseActivity
import com.ixdalio.rx.network.message.ApiMessage
import com.ixdalio.rx.utils.TimeUtils
import com.ixdalio.rx.utils.ToastUtils
import com.ixdalio.rx.utils.UserManager

class MessageDetailActivity : BaseActivity() {

    override fun getLayoutId(): Int {
        return R.layout.activity_message_detail
    }

    override fun initSubView() {
    }

    override fun initTitleBar() {
    }

    override fun initData() {
        commonTitleTv?.text = "消息详情"

        // A missing or empty ID means the caller supplied title, time and content itself, so no
        // request is made.
        if (TextUtils.isEmpty(intent.getStringExtra(KEY_ID))) {
            findViewById<TextView>(R.id.message_detail_title_tv).text = intent.getStringExtra(KEY_TITLE)
            // The raw time extra is turned into display text by TimeUtils, just like the fetched
            // createTime in the other branch.
            findViewById<TextView>(R.id.message_detail_time_tv).text = TimeUtils.getDateTimeDescription(intent.getStringExtra(KEY_TIME))
            findViewById<TextView>(R.id.message_detail_content_tv).text = intent.getStringExtra(KEY_CONTENT)
        } else {
            val loginName = UserManager.getLoginName(context)
            val id = intent.getStringExtra(KEY_ID)
            // On failure the views keep their layout defaults and the error is shown.
            ApiMessage.info(loginName,id, { model ->
                findViewById<TextView>(R.id.message_detail_title_tv).text = model.title
                findViewById<TextView>(R.id.message_detail_time_tv).text = TimeUtils.getDateTimeDescription(model.createTime)
                findViewById<TextView>(R.id.message_detail_content_tv).text = model.content
            }, { _, message -> ToastUtils.showToast(this, message) })
        }
    }

    companion object {

        private val TAG = "MessageInfoActivity"
        /**
         * These are the extra keys that callers put on the Intent that starts this screen.
         */
        val KEY_ID = "ID"
        val KEY_TITLE = "TITLE"
        val KEY_TIME = "TIME"
        val KEY_CONTENT = "CONTENT"
    }
}
