package com.ixdalio.rx.activity

import com.ixdalio.qx.R
import com.ixdalio.rx.base.BaseActivity

/**
 * The screen that asks a user whose title is not filled in yet to fill it in; it is handed
 * nothing, so it shows only its title.
 */
class UserTitleActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_plain_info

    override fun initTitleBar() {
        commonTitleTv?.text = "完善职称信息"
    }
}
