package com.ixdalio.rx.activity

import com.ixdalio.qx.R
import com.ixdalio.rx.base.BaseActivity

/**
 * The settings screen the Mine tab's menu opens; only its title so far.
 */
class SettingActivity : BaseActivity() {

    override fun getLayoutId(): Int = 0

    override fun initData() {
        commonTitleTv?.text = getString(R.string.settings)
    }
}
