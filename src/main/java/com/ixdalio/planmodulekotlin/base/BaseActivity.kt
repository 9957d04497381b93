package com.ixdalio.planmodulekotlin.base

import android.os.Bundle
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import com.ixdalio.qx.download.Download
import com.ixdalio.rx.utils.UserManager

/**
 * The plan module's screens: the layout of [getLayoutResId], then [init]. [loginName] is the
 * signed-in user's login name; [setCurrentPage] and [setCurrentPageInfo] name the page and its
 * state for the page tracker.
 */
abstract class BaseActivity : AppCompatActivity() {

    val loginName: String
        get() = UserManager.getLoginName(this)

    var currentPage = ""
        private set

    var currentPageInfo = ""
        private set

    @LayoutRes
    abstract fun getLayoutResId(): Int

    abstract fun init()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Download.init(applicationContext)
        setContentView(getLayoutResId())
        init()
    }

    fun setCurrentPage(page: String) {
        currentPage = page
    }

    fun setCurrentPageInfo(info: String) {
        currentPageInfo = info
    }
}
