package com.ixdalio.rx.activity

import android.widget.TextView
import com.ixdalio.qx.R
import com.ixdalio.rx.base.BaseActivity
import com.ixdalio.rx.utils.UserManager

/**
 * The mobile-number screen: shows the signed-in user's mobile.
 */
class MobileChangeActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_plain_info

    override fun initTitleBar() {
        commonTitleTv?.text = "修改手机号"
    }

    override fun initData() {
        findViewById<TextView>(R.id.plain_info_text).text = "当前手机号：" + UserManager.getMobile(this)
    }
}
