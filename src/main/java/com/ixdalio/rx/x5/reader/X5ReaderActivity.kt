/*
 * Displays a document in the X5ReaderView from a path passed to the activity, either straight from
 * a local file or, for http paths, after copying a stream from X5.listener into X5's cache
 * directory. onCreate calls init, which registers the view's file-path listener, stores the "path"
 * extra and calls show(); the listener leads to getFilePathAndShowFile, which picks between
 * displayFile and downLoadFromNet. During a download a background thread reports to a Handler
 * through msg.what: -1 for failure, 100 for done with the file path in the Bundle, any other value
 * as a percentage. The TextView R.id.tv carries progress and errors, and onDestroy stops the
 * display.
 */
package com.ixdalio.rx.x5.reader

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.ixdalio.rx.x5.R
import com.ixdalio.rx.x5.X5
import com.ixdalio.rx.x5.log.TLog
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

class X5ReaderActivity : AppCompatActivity() {

    private val TAG = "X5ReaderActivity"
    /**
     * Set only by init and only for a non-empty extra; while it is null, getFilePathAndShowFile
     * does nothing.
     */
    private var filePath: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.test)
        init()
        // Runs after setContentView because it changes the first child of android.R.id.content,
        // which exists only once the layout is set.
        translucent()
    }

    private fun translucent() {
        // The whole block runs only on API 21 and up, so older devices keep the default status
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.TRANSPARENT
            val option = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
            window.decorView.systemUiVisibility = option
            // Turning off fitsSystemWindows on the layout root lets content draw under the
            // transparent status bar instead of being padded below it.
            val contentView = findViewById<View>(android.R.id.content) as ViewGroup
            val childView = contentView.getChildAt(0)
            if (childView != null) {
                childView.fitsSystemWindows = false
            }
            // Dark status bar icons need API 23; the flag is OR-ed into the current flags so the
            // fullscreen and stable flags set above are kept.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                var vis = window.decorView.systemUiVisibility
                vis = vis or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                window.decorView.systemUiVisibility = vis
            }
        }
    }

    private fun init() {
        // This listener is the only link from the view to getFilePathAndShowFile, and it is set
        // before show() is called below.
        findViewById<X5ReaderView>(R.id.reader).setOnGetFilePathListener(object : X5ReaderView.OnGetFilePathListener {
            override fun onGetFilePath(mX5ReaderView: X5ReaderView) {
                getFilePathAndShowFile(mX5ReaderView)
            }
        })
        // show() in the companion stores the path under this key as a Serializable String.
        val path = intent.getSerializableExtra("path") as String
        if (!TextUtils.isEmpty(path)) {
            TLog.d(TAG, "文件path:$path")
            this@X5ReaderActivity.filePath = path
        }
        findViewById<X5ReaderView>(R.id.reader).show()
    }

    private fun getFilePathAndShowFile(mX5ReaderView: X5ReaderView) {
        var filePath = filePath
        if (filePath != null) {
            // 如果是http文件
            if (filePath.startsWith("http", ignoreCase = true)) {
                downLoadFromNet(filePath, mX5ReaderView)
            } else {
                // displayFile returns a String; "0" counts as success, and any other value is
                // shown to the user as the error text.
                val error = mX5ReaderView.displayFile(File(filePath))
                if (error == "0") {
                    findViewById<TextView>(R.id.tv).visibility = View.GONE
                } else {
                    findViewById<TextView>(R.id.tv).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tv).text = error
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        TLog.d("X5ReaderActivity-->onDestroy")
        findViewById<X5ReaderView>(R.id.reader).onStopDisplay()
    }

    private fun downLoadFromNet(path: String, mX5ReaderView: X5ReaderView) {
        // The callback runs on the looper of the thread that calls downLoadFromNet; the worker
        // thread below only posts messages to it and never touches views.
        val handler = Handler(Handler.Callback { msg ->
            findViewById<TextView>(R.id.tv).visibility = View.VISIBLE
            when (msg.what) {
                -1 -> findViewById<TextView>(R.id.tv).text = "文档加载失败,请稍后再试"
                100 -> {
                    findViewById<TextView>(R.id.tv).visibility = View.GONE
                    val bd = msg.data
                    // A 100 message with no path in its Bundle only hides the text, because
                    // getString returns null and nothing is displayed.
                    if (!TextUtils.isEmpty(bd.getString(X5.TMEP_FILE_PATH))) {
                        val error = mX5ReaderView.displayFile(File(bd.getString(X5.TMEP_FILE_PATH)))
                        if (error == "0") {
                            findViewById<TextView>(R.id.tv).visibility = View.GONE
                        } else {
                            findViewById<TextView>(R.id.tv).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.tv).text = error
                        }
                    }
                }
                else -> findViewById<TextView>(R.id.tv).text = "正在加载${msg.what}%"
            }
            true
        })
        // If X5.listener is null, no message is sent and the text view is left unchanged.
        X5.listener?.doDownload(path, object : X5.OnSteamListener {

            override fun success(inputStream: InputStream, fileSize: Long) {

                Thread {
                    var out: FileOutputStream? = null
                    // what = 0 falls into the else branch, so "0%" is shown before any bytes are
                    // copied.
                    val message = handler.obtainMessage()
                    message.what = 0
                    handler.sendMessage(message)
                    try {
                        val dirFile = X5.getCacheDir()
                        if (!dirFile.exists()) {
                            dirFile.mkdirs()
                        }
                        // The same path always maps to the same cache file name; if that file
                        // exists, the copy is skipped and the cached file is displayed as it is.
                        val destFile = File(dirFile, X5.getFileName(path))
                        // 已缓存的文件直接打开
                        if (!destFile.exists()) {
                            destFile.createNewFile()
                            out = FileOutputStream(destFile)
                            val b = ByteArray(2 * 1024)
                            var len: Int
                            var curPos = 0L
                            len = inputStream.read(b)
                            while (len != -1) {
                                curPos += len
                                out.write(b, 0, len)
                                val message = handler.obtainMessage()
                                // For example, curPos 1024 of fileSize 4096 gives 25. When the
                                // last chunk brings curPos up to fileSize this sends 100 with no
                                // Bundle path, which only hides the text. If fileSize is 0, the
                                // float quotient is Infinity and toInt() turns it into
                                // Int.MAX_VALUE.
                                message.what = (1.0f * curPos / (fileSize) * 100).toInt()
                                handler.sendMessage(message)
                                len = inputStream.read(b)
                            }
                            out.flush()
                        }

                        // This final message carries the absolute path and is the one that
                        // triggers displayFile.
                        val message = handler.obtainMessage()
                        message.what = 100
                        val bd = Bundle()
                        bd.putString(X5.TMEP_FILE_PATH, destFile.absolutePath)
                        message.data = bd
                        handler.sendMessage(message)
                    } catch (e: Exception) {
                        // A download cut midway is not kept as the cached copy.
                        File(X5.getCacheDir(), X5.getFileName(path)).delete()
                        val message = handler.obtainMessage()
                        message.what = -1
                        handler.sendMessage(message)
                    } finally {
                        // Both streams are closed whatever the outcome, and close errors are
                        // ignored; out stays null when a cached file was reused.
                        try {
                            inputStream.close()
                        } catch (e: IOException) {
                        }
                        if (out != null) {
                            try {
                                out.close()
                            } catch (e: IOException) {
                            }
                        }
                    }
                }.start()
            }

            // The state code is ignored; every failure shows the same message.
            override fun failed(state: Int) {
                val message = handler.obtainMessage()
                message.what = -1
                handler.sendMessage(message)
            }
        })
    }

    companion object {
        /**
         * The url is stored under "path", which init reads back with getSerializableExtra.
         */
        fun show(context: Context, url: String) {
            val intent = Intent(context, X5ReaderActivity::class.java)
            val bundle = Bundle()
            bundle.putSerializable("path", url)
            intent.putExtras(bundle)
            context.startActivity(intent)
        }
    }

}
