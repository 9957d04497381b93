package com.ixdalio.rx.activity

import android.widget.TextView
import com.ixdalio.qx.R
import com.ixdalio.rx.base.BaseActivity

/**
 * Shows the account that still has to be confirmed: its login name and nickname.
 */
class UserSureActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_plain_info

    override fun initTitleBar() {
        commonTitleTv?.text = "确认账号信息"
    }

    override fun initData() {
        findViewById<TextView>(R.id.plain_info_text).text =
            "账号：${intent.getStringExtra("LOGIN_NAME") ?: ""}\n昵称：${intent.getStringExtra("NIKE_NAME") ?: ""}"
    }
}
