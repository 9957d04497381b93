package com.ixdalio.rx.activity

import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import com.ixdalio.qx.R
import com.ixdalio.rx.base.BaseActivity

/**
 * The plain form of the screens the app only starts: a title over what the screen was handed.
 * A screen handed an address loads it in a WebView; any other screen lists its extras as text.
 */
abstract class PlainPageActivity : BaseActivity() {

    /** The title bar's text. */
    abstract fun pageTitle(): String

    /** The address to load, or null to show the extras as text. */
    open fun pageUrl(): String? = null

    override fun getLayoutId(): Int = R.layout.activity_plain_page

    override fun initTitleBar() {
        commonTitleTv?.text = pageTitle()
    }

    override fun initSubView() {
        val url = pageUrl()
        if (url != null) {
            val web = findViewById<WebView>(R.id.plain_page_web)
            web.visibility = View.VISIBLE
            web.settings.javaScriptEnabled = true
            web.webViewClient = WebViewClient()
            web.loadUrl(url)
        } else {
            val extras = intent.extras
            findViewById<TextView>(R.id.plain_page_text).text =
                extras?.keySet()?.sorted()?.joinToString("\n") { "$it: ${extras.get(it)}" } ?: ""
        }
    }
}
