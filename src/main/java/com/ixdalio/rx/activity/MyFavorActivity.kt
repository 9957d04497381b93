package com.ixdalio.rx.activity

import com.ixdalio.qx.R
import com.ixdalio.rx.base.BaseActivity

/**
 * The user's favourites screen the Mine tab opens; only its title so far.
 */
class MyFavorActivity : BaseActivity() {

    override fun getLayoutId(): Int = 0

    override fun initData() {
        commonTitleTv?.text = getString(R.string.my_favor)
    }
}
