/*
 * Drives WebActivity under Robolectric, checking its toolbar theming, link routing, JavaScript
 * bridge, file chooser and error page. Each check opens a fresh screen with open(), which passes
 * the address and back flag as intent extras. The check then reads the toolbar and WebView, or
 * pushes events through the shadow WebViewClient and WebChromeClient. follow() and the chooser
 * checks pop intents off the activity shadow's queues, so each assertion sees only what its own
 * call started.
 */
package com.ixdalio.rx

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import com.ixdalio.qx.R
import com.ixdalio.rx.activity.CertificationActivity
import com.ixdalio.rx.activity.CourseListActivity
import com.ixdalio.rx.activity.TaoCourseInfoActivity
import com.ixdalio.rx.activity.TopicInfoActivity
import com.ixdalio.rx.activity.TopicListActivity
import com.ixdalio.rx.activity.WebActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Web pages. */
@RunWith(RobolectricTestRunner::class)
class WebPageTest {

    @Before
    fun setUp() {
        courseSetUp()
    }

    /**
     * setup() runs the activity through create, start and resume, so the WebView has already been
     * given the URL when this returns.
     */
    private fun open(url: String, enableBack: Boolean = true) = Robolectric.buildActivity(WebActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), WebActivity::class.java).putExtra(WebActivity.URL, url)
            .putExtra(WebActivity.ENABLE_BACK, enableBack)).setup().get()

    private fun WebActivity.web() = findViewById<WebView>(R.id.web)
    private fun WebActivity.bar() = findViewById<Toolbar>(R.id.tool_bar)
    /**
     * Throws ClassCastException if the toolbar background is not a plain colour, which the theme
     * checks rely on.
     */
    private fun WebActivity.barColor() = (bar().background as ColorDrawable).color

    /** Follows a link of the page as the WebView would, and answers the screen it opened. */
    private fun WebActivity.follow(url: String): Intent? {
        // The method's boolean result is ignored; whether a link was handled is judged only by the
        // started intent, or by lastLoadedUrl when nothing started.
        shadowOf(web()).webViewClient.shouldOverrideUrlLoading(web(), url)
        // Popping the intent means a link that starts nothing returns null even after earlier
        // links started screens.
        return shadowOf(this).nextStartedActivity
    }

    @Test
    fun loadsThemesBarsLinksBridgeChooserAndErrors() {
        val h5 = "${com.ixdalio.rx.network.Network.h5Url}page"
        val dark = open("$h5?theme=1565C0")
        assertEquals("$h5?theme=1565C0", shadowOf(dark.web()).lastLoadedUrl)
        // A theme value without a leading # is used as the toolbar colour, and the WebView is laid
        // out below the toolbar.
        assertEquals(Color.parseColor("#1565C0"), dark.barColor())
        assertEquals(R.id.tool_bar, (dark.web().layoutParams as ConstraintLayout.LayoutParams).topToBottom)
        // Here the theme is an encoded #FFF59D, and the expected toolbar colour is #1E88E5 rather
        // than the requested one.
        val light = open("$h5?theme=%23FFF59D")
        assertEquals(Color.parseColor("#1E88E5"), light.barColor())
        val clear = open("$h5?title_bar_mode=transparent")
        assertEquals(Color.TRANSPARENT, clear.barColor())
        // Transparent mode keeps the toolbar but clears its colour and hides the title, while
        // "none" hides the whole toolbar.
        assertEquals(View.GONE, clear.findViewById<View>(R.id.toolbar_title).visibility)
        assertEquals(View.GONE, open("$h5?title_bar_mode=none").bar().visibility)

        val page = open(h5)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, page.web().settings.mixedContentMode)
        // Only the query decides the route; the loopback host just makes the links well-formed.
        val base = "http://127.0.0.1/x?"
        assertEquals(TopicListActivity::class.java.name, page.follow("${base}target=topic_list")!!.component!!.className)
        assertEquals(TopicInfoActivity::class.java.name, page.follow("${base}target=topic_info")!!.component!!.className)
        page.follow("${base}target=course_info&course_id=c1")!!.let {
            assertEquals(TaoCourseInfoActivity::class.java.name, it.component!!.className)
            assertEquals("c1", it.getStringExtra("course_id"))
        }
        page.follow("${base}target=course_categories&category_id=7&category_title=安全")!!.let {
            assertEquals(CourseListActivity::class.java.name, it.component!!.className)
            assertEquals("安全", it.getStringExtra("CategoryName"))
        }
        // A _blank link reopens WebActivity with login_name appended, the same value checkLogin()
        // gives the page below.
        assertEquals("${base}target=_blank&login_name=13800000001", page.follow("${base}target=_blank")!!.getStringExtra(WebActivity.URL))
        // An unknown target starts nothing and shows a toast.
        assertNull(page.follow("${base}target=qqgroup"))
        assertEquals("无法打开", ShadowToast.getTextOfLatestToast())
        assertEquals(CertificationActivity::class.java.name, page.follow("${base}certPreview=1")!!.component!!.className)
        // A link matching no route starts no screen and is loaded in the same WebView.
        assertNull(page.follow("https://example.org/a"))
        assertEquals("https://example.org/a", shadowOf(page.web()).lastLoadedUrl)

        // The page's JavaScript bridge.
        val bridge = shadowOf(page.web()).getJavascriptInterface("android") as WebActivity.JavaScript
        assertEquals("13800000001", bridge.checkLogin())
        bridge.goTo("certPreview", "$h5/cert")
        assertEquals("$h5/cert", shadowOf(page).nextStartedActivity.getStringExtra(WebActivity.URL))
        // With back disabled, the bridge's close() sets LESSON_TEST as the result and finishes the
        // screen.
        val test = open(h5, enableBack = false)
        (shadowOf(test.web()).getJavascriptInterface("android") as WebActivity.JavaScript).close()
        assertEquals(WebActivity.LESSON_TEST, shadowOf(test).resultCode)
        assertTrue(test.isFinishing)

        // The file chooser hands back the file picked, or nothing.
        var chosen: Array<Uri>? = arrayOf()
        fun chooser(vararg types: String) = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf(*types)
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            // createIntent returns an empty intent, so the GET_CONTENT action and type checked
            // below are set by the activity.
            override fun createIntent() = Intent()
        }
        shadowOf(page.web()).webChromeClient.onShowFileChooser(page.web(), ValueCallback { chosen = it }, chooser("image/*"))
        val pick = shadowOf(page).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT to "image/*", pick.intent.action to pick.intent.type)
        // A single picked Uri comes back to the page as a one-element array.
        shadowOf(page).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://files/1")))
        assertEquals(listOf(Uri.parse("content://files/1")), chosen!!.toList())
        shadowOf(page.web()).webChromeClient.onShowFileChooser(page.web(), ValueCallback { chosen = it }, chooser("image/*"))
        shadowOf(page).receiveResult(shadowOf(page).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(chosen)
        // Several accepted types, or an empty one, still give a type that a picker matches.
        for (types in listOf(arrayOf("image/png", "image/jpeg"), arrayOf(""))) {
            shadowOf(page.web()).webChromeClient.onShowFileChooser(page.web(), ValueCallback { chosen = it }, chooser(*types))
            val any = shadowOf(page).nextStartedActivityForResult.intent
            assertEquals("*/*" to types.filter { it.isNotEmpty() }, any.type to any.getStringArrayExtra(Intent.EXTRA_MIME_TYPES).orEmpty().toList())
            shadowOf(page).receiveResult(any, Activity.RESULT_CANCELED, null)
        }

        // A page that fails shows the error page.
        @Suppress("DEPRECATION")
        shadowOf(page.web()).webViewClient.onReceivedError(page.web(), 404, "not found", h5)
        // The deprecated error callback loads the bundled error page in place of the failed one.
        assertEquals("file:///android_asset/error.html", shadowOf(page.web()).lastLoadedUrl)

        // A screen that resumes before its web view has any address stays open.
        assertFalse(Robolectric.buildActivity(WebActivity::class.java).setup().get().isFinishing)
    }
}
