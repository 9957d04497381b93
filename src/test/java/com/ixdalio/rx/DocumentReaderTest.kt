/*
 * Tests for document reading. They cover a column's document list and the X5 reader screen and
 * fragment, each of which shows a local file at once or downloads a URL into X5's cache before
 * showing it. While that happens, the status TextView shows the load percent or an error. shown
 * flattens a view tree into its text so the tests can compare what is on screen. Several tests
 * replace X5.listener with a fake downloader. tearDown puts back the listener that was captured
 * when the test instance was made, so the next test starts with the usual one.
 */
package com.ixdalio.rx

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.ixdalio.qx.R
import com.ixdalio.rx.activity.DocumentListActivity
import com.ixdalio.rx.x5.X5
import com.ixdalio.rx.x5.reader.X5ReaderActivity
import com.ixdalio.rx.x5.reader.X5ReaderFragment
import com.ixdalio.rx.x5.reader.X5ReaderView
import com.ixdalio.standin.StandInServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream

/** What a document view shows. */
fun shown(view: View): String = when (view) {
    is TextView -> view.text.toString()
    is ViewGroup -> (0 until view.childCount).joinToString("") { shown(view.getChildAt(it)) }
    else -> ""
}

@RunWith(RobolectricTestRunner::class)
class DocumentReaderTest {

    private val app: Context = RuntimeEnvironment.getApplication()
    /**
     * This is read before any test body runs, so it holds the downloader in place before a fake
     * replaces it.
     */
    private val downloader = X5.listener

    @Before
    fun setUp() = standInServer()

    @After
    fun tearDown() {
        X5.listener = downloader
    }

    /**
     * A URL on the local test server's /files path at StandInServer.PORT.
     */
    private fun files(name: String) = "http://127.0.0.1:${StandInServer.PORT}/files/$name"

    /**
     * X5ReaderActivity.show is called from a plain host, and the intent it starts is built into
     * the reader. The reader therefore gets exactly the extras the app's own entry point sets.
     */
    private fun reader(path: String): X5ReaderActivity {
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        X5ReaderActivity.show(host, path)
        return Robolectric.buildActivity(X5ReaderActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
    }

    private fun X5ReaderActivity.status() = findViewById<TextView>(com.ixdalio.rx.x5.R.id.tv)
    private fun X5ReaderActivity.document() = shown(findViewById<X5ReaderView>(com.ixdalio.rx.x5.R.id.reader))

    @Test
    fun columnListsItsDocumentsAndOneOpensInTheReader() {
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        DocumentListActivity.start(host, null, "c1", "rule")
        val list = Robolectric.buildActivity(DocumentListActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        // The list screen is titled 资料 whatever the column id ("rule") passed to start.
        assertEquals("资料", list.commonTitleTv!!.text.toString())
        val documents = list.findViewById<ListView>(R.id.document_lv)
        waitUntil("the documents") { documents.adapter.count == 3 }
        shadowOf(documents).performItemClick(0)
        val opened = shadowOf(list).nextStartedActivity
        assertEquals(X5ReaderActivity::class.java.name, opened.component?.className)

        val reader = Robolectric.buildActivity(X5ReaderActivity::class.java, opened).setup().get()
        // The first document's text begins with 第一条 once downloaded and shown.
        waitUntil("the downloaded document") { reader.document().startsWith("第一条") }
        assertEquals(View.GONE, reader.status().visibility)
        // The "path" extra the list put on the intent names a file that is now in X5's cache.
        assertTrue(X5.getCacheFile(opened.getSerializableExtra("path") as String)!!.isFile)
    }

    @Test
    fun localPathShownAtOnceAndUnsupportedFileSaysSo() {
        val local = File(app.cacheDir, "note.txt").apply { writeText("本地文档") }
        // A local path is shown with no waiting, so no download or background step runs first.
        assertEquals("本地文档", reader(local.path).document())
        val zip = File(app.cacheDir, "pack.zip").apply { writeText("PK") }
        val refused = reader(zip.path)
        assertEquals(View.VISIBLE, refused.status().visibility)
        // The refusal message ends with the file's extension, here zip.
        assertEquals("不支持的文件格式:zip", refused.status().text.toString())
    }

    @Test
    fun downloadShowsItsPercentThenTheDocument() {
        val out = PipedOutputStream()
        // The pipe's 8192-byte buffer holds both writes (1024 + 3072 = 4096), so the test thread
        // never blocks while writing.
        val input = PipedInputStream(out, 8192)
        X5.listener = object : X5.OnDownloadListener {
            // The fake hands back the pipe with a declared length of 4096, and the percent is
            // measured against that length.
            override fun doDownload(url: String, listener: X5.OnSteamListener) = listener.success(input, 4096)
        }
        val reader = reader("http://example.invalid/a.txt")
        out.write(ByteArray(1024) { 'a'.code.toByte() })
        out.flush()
        // 1024 of 4096 bytes is 25%.
        waitUntil("a quarter loaded") { reader.status().text.toString() == "正在加载25%" }
        out.write(ByteArray(3072) { 'b'.code.toByte() })
        out.close()
        // Closing the pipe ends the stream, so all 4096 bytes are read and the status is hidden.
        waitUntil("the document") { reader.status().visibility == View.GONE && reader.document().length == 4096 }
    }

    @Test
    fun failedDownloadShowsItsMessage() {
        // missing.txt is not served under /files, so this download fails.
        val reader = reader(files("missing.txt"))
        waitUntil("the failure") { reader.status().text.toString() == "文档加载失败,请稍后再试" }
        assertEquals(View.VISIBLE, reader.status().visibility)
    }

    @Test
    fun fragmentOpensACachedFileWithoutDownloading() {
        val url = files("doc-d4.txt")
        X5.getCacheDir().mkdirs()
        // The file is written under the name X5.getFileName gives the URL, which is where the
        // fragment looks before downloading.
        File(X5.getCacheDir(), X5.getFileName(url)).writeText("缓存的文档")
        X5.listener = object : X5.OnDownloadListener {
            override fun doDownload(url: String, listener: X5.OnSteamListener) = fail("downloaded a cached file")
        }
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = X5ReaderFragment()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        fragment.openFile(url)
        waitUntil("the cached document") { shown(fragment.requireView().findViewById(com.ixdalio.rx.x5.R.id.reader)) == "缓存的文档" }
        assertEquals(View.GONE, fragment.requireView().findViewById<View>(com.ixdalio.rx.x5.R.id.tv).visibility)
    }

    @Test
    fun aDownloadCutMidwayIsFetchedAgainWhenReopened() {
        // each document's first answer breaks off after 1024 of its 4096 bytes, the next is whole
        val answers = ArrayList<String>()
        X5.listener = object : X5.OnDownloadListener {
            override fun doDownload(url: String, listener: X5.OnSteamListener) {
                // A URL's first request gets a stream that yields 1024 bytes and then throws.
                // Because the URL is recorded only after success returns, every later request for
                // it gets all 4096 bytes.
                val whole = ByteArrayInputStream(ByteArray(4096) { 'a'.code.toByte() })
                listener.success(if (url in answers) whole else object : InputStream() {
                    var left = 1024
                    override fun read() = if (left-- > 0) whole.read() else throw IOException("connection reset")
                }, 4096)
                answers.add(url)
            }
        }
        val url = "http://example.invalid/cut.txt"
        val cut = reader(url)
        waitUntil("the failure") { cut.status().text.toString() == "文档加载失败,请稍后再试" }
        // The partial file from the cut download must not be shown as cached; the reopened reader
        // downloads again and gets the whole document.
        val again = reader(url)
        waitUntil("the document") { again.status().visibility == View.GONE }
        assertEquals(4096, again.document().length)

        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // Each call replaces the previous fragment in the same host and opens a URL the activity
        // half never used, so the fragment's path gets its own cut first answer.
        fun fragment(): X5ReaderFragment = X5ReaderFragment().also {
            host.supportFragmentManager.beginTransaction().replace(android.R.id.content, it).commitNow()
            it.openFile("http://example.invalid/cut-in-fragment.txt")
        }
        fun X5ReaderFragment.status() = requireView().findViewById<TextView>(com.ixdalio.rx.x5.R.id.tv)
        val cutInFragment = fragment()
        waitUntil("the failure") { cutInFragment.status().text.toString() == "文档加载失败,请稍后再试" }
        val reopened = fragment()
        waitUntil("the document") { reopened.status().visibility == View.GONE }
        assertEquals(4096, shown(reopened.requireView().findViewById(com.ixdalio.rx.x5.R.id.reader)).length)
    }

    @Test
    fun fragmentLeftWhileItsDocumentDownloads() {
        val url = "http://example.invalid/left.txt"
        X5.listener = object : X5.OnDownloadListener {
            override fun doDownload(url: String, listener: X5.OnSteamListener) =
                listener.success(ByteArrayInputStream(ByteArray(4096)), 4096)
        }
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = X5ReaderFragment()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        fragment.openFile(url)
        // The fragment is removed right after openFile; the download must still finish and leave
        // all 4096 bytes in the cache.
        host.supportFragmentManager.beginTransaction().remove(fragment).commitNow()
        waitUntil("the download") { X5.getCacheFile(url)?.length() == 4096L }
    }
}
