package com.ixdalio.rx.base

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.ixdalio.qx.R
import com.ixdalio.rx.view.LoadingViewDialog

/**
 * The app's screens: a title bar (back arrow, title, an optional right-hand button) over the
 * screen's own layout. Each screen fills in the title bar, its views, then its data.
 */
abstract class BaseActivity : AppCompatActivity() {

    val context: Context
        get() = this

    lateinit var toolbar: Toolbar

    var commonTitleTv: TextView? = null

    private var loadingDialog: LoadingViewDialog? = null

    abstract fun getLayoutId(): Int

    open fun initTitleBar() {}

    open fun initSubView() {}

    open fun initData() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_base)
        val content = findViewById<FrameLayout>(R.id.base_content)
        if (getLayoutId() != 0) {
            LayoutInflater.from(this).inflate(getLayoutId(), content, true)
        }
        toolbar = findViewById(R.id.toolbar)
        commonTitleTv = findViewById(R.id.common_title_tv)
        toolbar.setNavigationIcon(R.drawable.ic_back)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        initTitleBar()
        initSubView()
        initData()
    }

    fun showLoading() {
        if (loadingDialog != null || supportFragmentManager.isStateSaved) return
        loadingDialog = LoadingViewDialog().also { it.show(supportFragmentManager, "loading") }
    }

    fun hideLoading() {
        loadingDialog?.let { if (it.isAdded) it.dismissAllowingStateLoss() }
        loadingDialog = null
    }

    open fun hideSoftInput() {
        val manager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        currentFocus?.let { manager?.hideSoftInputFromWindow(it.windowToken, 0) }
    }
}
