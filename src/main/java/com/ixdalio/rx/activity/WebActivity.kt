/*
 * Hosts a WebView that loads the URL passed in the launching intent, then restyles the toolbar
 * from that URL's "theme" and "title_bar_mode" query parameters. Every link click goes through
 * shouldOverrideUrlLoading into goToTarget, which reads a "target" query parameter to open native
 * screens or load http(s) pages in place. Page script reaches the inner JavaScript class as
 * window.android to close the screen, open a certificate preview or read the login name. A file
 * pick started by the page is kept in uploadMessageAboveL until onActivityResult answers it, and
 * enableBack from the intent governs both the back key and the result set on close.
 */
package com.ixdalio.rx.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import com.ixdalio.qx.R
import com.ixdalio.rx.utils.ToastUtils
import com.ixdalio.rx.utils.UserManager
import com.githang.statusbar.StatusBarCompat
import java.util.Locale

class WebActivity : AppCompatActivity() {

    companion object {
        /** HTTP 地址  */
        const val URL = "Url"
        const val ENABLE_BACK = "ENABLE_BACK"
        const val LESSON_TEST = 9001

        /**
         * Scores darkness from weighted RGB luma. For example, white gives 1 - 255/255 = 0 and is
         * not dark, while gray 128 gives about 0.498 and is dark. Any color whose weighted luma is
         * at most about 178 counts as dark.
         */
        fun isColorDark(color: Int): Boolean {
            val darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255
            return darkness >= 0.3
        }
    }

    /**
     * Set to this activity in onCreate; click handlers cast it to Activity and the bridge
     * null-checks it.
     */
    var context: Context? = null

    /**
     * Pending chooser callback from the page. It is held between onShowFileChooser and
     * onActivityResult and cleared once answered.
     */
    var uploadMessageAboveL: ValueCallback<Array<Uri>>? = null

    /**
     * Read from the intent in initData. When false, onKeyUp does not close the screen and close()
     * from the page sets result LESSON_TEST.
     */
    var enableBack : Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)
        context = this
        // Must run before initData, which hides or recolors the toolbar set up here.
        initToolsBar()
        initData()
    }

    private fun initToolsBar() {
        setSupportActionBar(findViewById(R.id.tool_bar))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The arrow calls onBackPressed rather than stepping back through WebView history.
        findViewById<Toolbar>(R.id.tool_bar).setNavigationOnClickListener {
            onBackPressed()
        }
    }

    fun initData() {
        val settings = findViewById<WebView>(R.id.web).settings
        if (Build.VERSION.SDK_INT >= 21) {
            // Blocks http subresources inside https pages; the setting exists only from API 21.
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }
        // Serves cached copies even when stale and uses the network only on a cache miss.
        settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        val appCachePath = filesDir.absolutePath
        println("cacheDirPath=$appCachePath")
        settings.setAppCachePath(appCachePath)
        settings.setAppCacheEnabled(true)
        //设置webview支持javascript
        settings.javaScriptEnabled = true // 启用js
        settings.allowContentAccess = true
        settings.allowFileAccess = true
        settings.allowFileAccessFromFileURLs = false
        settings.allowUniversalAccessFromFileURLs = false
        settings.setSupportZoom(false)
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS)
        settings.textZoom = 100
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true

        // Registered before any load, so the first page already sees window.android.
        findViewById<WebView>(R.id.web).addJavascriptInterface(JavaScript(), "android")
        findViewById<WebView>(R.id.web).webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // The toolbar title follows the title of each finished page.
                findViewById<TextView>(R.id.toolbar_title).text = view.title
            }

            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                // Any certificate error aborts the load instead of proceeding.
                handler.cancel()
            }

            // Always returns true, so the WebView never navigates by itself; only goToTarget or
            // CertificationActivity decides what happens.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (url.contains("certPreview")) {
                    startActivity(Intent(context, CertificationActivity::class.java).putExtra(URL, url))
                } else {
                    goToTarget(view, url)
                }
                return true
            }

            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                // 在这里显示自定义错误页
                if (errorCode == 404) {
                    print("404")
                }
                super.onReceivedError(view, errorCode, description, failingUrl)
                // The legacy error callback replaces the page with the bundled error page for
                // every error code.
                view.loadUrl("file:///android_asset/error.html")

            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                super.onReceivedError(view, request, error)
            }

            override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
                super.onReceivedHttpError(view, request, errorResponse)
                // Only a failure of the main document swaps in the error page; failed subresources
                // such as images leave the page as it is.
                if (request.url.toString() == view.url) {
                    view.loadUrl("file:///android_asset/error.html")
                }
            }
        }
        findViewById<WebView>(R.id.web).webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?,
                                           fileChooserParams: FileChooserParams?): Boolean {
                if (Build.VERSION.SDK_INT >= 21) {
                    // Kept so onActivityResult can answer it; returning true tells the WebView the
                    // activity owns the callback.
                    uploadMessageAboveL = filePathCallback
                    val intent = Intent(Intent.ACTION_GET_CONTENT)
                    intent.addCategory(Intent.CATEGORY_OPENABLE)
                    val types = fileChooserParams?.acceptTypes?.filter { it.isNotBlank() }.orEmpty()
                    intent.type = types.singleOrNull() ?: "*/*"
                    if (types.size > 1) intent.putExtra(Intent.EXTRA_MIME_TYPES, types.toTypedArray())
                    (context as Activity).startActivityForResult(intent, 10010)
                }
                return true
            }
        }

        // Defaults to true when the extra is absent.
        enableBack = intent.getBooleanExtra(ENABLE_BACK, true)

        val stringExtra = intent.getStringExtra(URL)
        // Loading starts before any parsing, so a malformed theme or mode only skips styling.
        findViewById<WebView>(R.id.web).loadUrl(stringExtra)
        try {
            val uri = Uri.parse(stringExtra)
            try {
                val themeColor = uri.getQueryParameter("theme")
                if (!TextUtils.isEmpty(themeColor)) {
                    // Accepts the color with or without '#', so theme=1a2b3c becomes "#1a2b3c". An
                    // invalid value throws and is caught below.
                    val parsedColor = if (!themeColor!!.startsWith("#"))
                                    Color.parseColor("#$themeColor")
                                else
                                    Color.parseColor(themeColor)

                    // Light colors are ignored and the toolbar keeps its layout color.
                    if (WebActivity.isColorDark(parsedColor)) {
                        StatusBarCompat.setStatusBarColor(context as Activity, parsedColor)
                        findViewById<Toolbar>(R.id.tool_bar).setBackgroundColor(parsedColor)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            val mode = (Uri.parse(uri.toString().replace("/#/", "/")).getQueryParameter("title_bar_mode")
                    ?: "").toLowerCase(Locale.CHINA)
            when (mode) {
                "transparent" -> {
                    findViewById<Toolbar>(R.id.tool_bar).setBackgroundColor(Color.TRANSPARENT)
                    findViewById<TextView>(R.id.toolbar_title).visibility = View.GONE
                }
                "none" -> {
                    findViewById<Toolbar>(R.id.tool_bar).visibility = View.GONE
                }
                else -> {
                    // In the default mode, the WebView top is re-anchored below the toolbar
                    // instead of the parent top, so the toolbar does not cover the page.
                    val params = findViewById<WebView>(R.id.web).layoutParams as ConstraintLayout.LayoutParams
                    params.topToTop = ConstraintLayout.LayoutParams.UNSET
                    params.topToBottom = com.ixdalio.app.zyjnts.hebei.xingtai.R.id.tool_bar
                    findViewById<WebView>(R.id.web).layoutParams = params
                    findViewById<TextView>(R.id.toolbar_title).visibility = View.VISIBLE
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 按 target 参数跳转到对应页面，否则在 webview 中加载 http(s) 地址
     */
    private fun goToTarget(view: WebView, url: String) {
        var url = url
        var uri = Uri.parse(url)
        if (null == uri.scheme) {
            url = "http://$url"
            uri = Uri.parse(url)
        }
        // Targets are compared ignoring case; a null target matches none of them and falls through
        // to the scheme check.
        val target = uri.getQueryParameter("target")

        if ("topic_list".equals(target, ignoreCase = true)) {
            val i = Intent(context, TopicListActivity::class.java)
            i.putExtra("url", uri.toString())
            startActivity(i)
        } else if ("topic_info".equals(target, ignoreCase = true)) {
            val i = Intent(context, TopicInfoActivity::class.java)
            i.putExtra("url", uri.toString())
            startActivity(i)
        } else if ("course_info".equals(target, ignoreCase = true)) {
            val i = Intent(context, TaoCourseInfoActivity::class.java)
            i.putExtra("course_id", uri.getQueryParameter("course_id"))
            startActivity(i)
        } else if ("course_categories".equals(target, ignoreCase = true)) {
            val intent = Intent()
            intent.setClass(this, CourseListActivity::class.java)
            intent.putExtra("CategoryId", uri.getQueryParameter("category_id"))
            intent.putExtra("CategoryName", uri.getQueryParameter("category_title"))
            startActivity(intent)
        } else if ("_blank".equals(target, ignoreCase = true)) {
            // Opens a new WebActivity for the same link with the current login name appended as
            // login_name.
            val builder = uri.buildUpon()
            builder.appendQueryParameter("login_name", if (context == null) null else UserManager.getLoginName(context!!))
            startActivity(Intent(context, WebActivity::class.java)
                .putExtra(URL, builder.build().toString()))
        } else if ("qqgroup".equals(target, ignoreCase = true)) {
            try {
                // A missing androidkey throws here, and no app able to handle the URI throws at
                // startActivity. Both end in the toast below.
                val key = uri.getQueryParameter("androidkey")!!
                val qqUrl = "mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D$key"
                val intent = Intent()
                intent.data = Uri.parse(qqUrl)
                startActivity(intent)

            } catch (e: Exception) {
                e.printStackTrace()
                ToastUtils.showToast(context, "无法打开")
            }

        } else if ("http".equals(uri.scheme, ignoreCase = true) || "https".equals(uri.scheme, ignoreCase = true)) {
            view.loadUrl(url)
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        findViewById<WebView>(R.id.web).onWindowFocusChanged(hasFocus)
    }

    override fun onResume() {
        super.onResume()
        findViewById<WebView>(R.id.web).onResume()

        // Pages whose URL contains "classList" reload on every resume, so returning from a
        // launched screen refreshes them.
        val url: String? = findViewById<WebView>(R.id.web).url
        if (url?.contains("classList") == true){
            findViewById<WebView>(R.id.web).reload()
        }
    }

    override fun onPause() {
        super.onPause()
        findViewById<WebView>(R.id.web).onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the WebView cache, including disk files, when the screen is destroyed.
        findViewById<WebView>(R.id.web).clearCache(true)
    }

    /**
     * Its annotated methods are callable from page script as window.android.close(), goTo() and
     * checkLogin().
     */
    inner class JavaScript {

        @JavascriptInterface
        fun close() {
            // The LESSON_TEST result is set only when the back key is disabled.
            if (!enableBack) {
                setResult(LESSON_TEST)
            }
            finish()
        }

        @JavascriptInterface
        fun goTo(type: String, url: String) {
            // Only the certPreview type is acted on; other types are ignored.
            if (type == "certPreview") {
                startActivity(Intent(context, CertificationActivity::class.java).putExtra(URL, url))
            }
        }

        @JavascriptInterface
        fun checkLogin(): String? {
            // Returns the login name when logged in, and null when logged out or when context is
            // unset.
            return if (UserManager.isLogin(this@WebActivity)) {
                if (context!=null) UserManager.getLoginName(context!!) else null
            } else {
                null
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 10010 is the request code used in onShowFileChooser.
        if (requestCode == 10010) {
            if (resultCode != Activity.RESULT_OK) {
                // Cancelling still answers with null, so the page's chooser can be opened again.
                uploadMessageAboveL?.onReceiveValue(null)
                uploadMessageAboveL = null
            }
            if (resultCode == Activity.RESULT_OK) {
                val uri = data?.data
                // Only a single picked Uri is passed on; a result without data answers null.
                uploadMessageAboveL?.onReceiveValue( if (uri == null) null else arrayOf(uri))
                uploadMessageAboveL = null
            }
        }
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // Back always finishes the screen rather than stepping back in page history. Super is not
        // called, so with enableBack false the key is left unhandled here.
        if (keyCode == KeyEvent.KEYCODE_BACK && enableBack) {
            finish()
            return true
        }
        return false
    }
}
