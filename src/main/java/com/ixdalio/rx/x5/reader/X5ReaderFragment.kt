/*
 * Hosts a document in the X5ReaderView inside a fragment, in the same way as the reader activity,
 * but the host passes the path by calling openFile. onViewCreated registers the view's file-path
 * listener. openFile stores the path and calls show(), and from there getFilePathAndShowFile
 * either displays a local file or hands an http path to downLoadFromNet. Before downloading,
 * downLoadFromNet asks X5.getCacheFile for a cached copy and, when one is found, posts the done
 * message directly without calling X5.listener. Progress, done and failure travel as msg.what
 * values to a Handler that ignores them once the fragment's view is gone.
 */
package com.ixdalio.rx.x5.reader

import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.ixdalio.rx.x5.R
import com.ixdalio.rx.x5.X5
import com.ixdalio.rx.x5.log.TLog
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

class X5ReaderFragment : Fragment() {

    private val TAG = "X5ReaderFragment"
    private var filePath: String? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // openFile depends on this listener, so it has to be called after onViewCreated;
        // requireView throws IllegalStateException while there is no view.
        requireView().findViewById<X5ReaderView>(R.id.reader).setOnGetFilePathListener(object : X5ReaderView.OnGetFilePathListener {
            override fun onGetFilePath(mX5ReaderView: X5ReaderView) {
                getFilePathAndShowFile(mX5ReaderView)
            }
        })
    }

    /**
     * An empty path keeps the previous filePath, yet show() still runs, so the last file is shown
     * again.
     */
    fun openFile(path:String){
        if (!TextUtils.isEmpty(path)) {
            TLog.d(TAG, "文件path:$path")
            this@X5ReaderFragment.filePath = path
        }
        requireView().findViewById<X5ReaderView>(R.id.reader).show()
    }

    private fun getFilePathAndShowFile(mX5ReaderView: X5ReaderView) {
        var filePath = filePath
        if (filePath != null) {
            // 如果是http文件
            if (filePath.startsWith("http", ignoreCase = true)) {
                downLoadFromNet(filePath, mX5ReaderView)
            } else {
                // A "0" result means success; any other string is shown in R.id.tv as the error.
                val error = mX5ReaderView.displayFile(File(filePath))
                if (error == "0") {
                    requireView().findViewById<TextView>(R.id.tv).visibility = View.GONE
                } else {
                    requireView().findViewById<TextView>(R.id.tv).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tv).text = error
                }
            }
        }
    }

    private fun downLoadFromNet(path: String, mX5ReaderView: X5ReaderView) {
        // msg.what of -1 means failure, 100 means done with the path in the Bundle, and any other
        // value is a percentage.
        val handler = Handler(Handler.Callback { msg ->
            // Messages that arrive after the view is gone are dropped.
            if (view == null) return@Callback true
            requireView().findViewById<TextView>(R.id.tv).visibility = View.VISIBLE
            when (msg.what) {
                -1 -> requireView().findViewById<TextView>(R.id.tv).text = "文档加载失败,请稍后再试"
                100 -> {
                    // The text is hidden first, and then shown again only if displayFile returns
                    // an error string.
                    requireView().findViewById<TextView>(R.id.tv).visibility = View.GONE
                    val bd = msg.data
                    if (!TextUtils.isEmpty(bd.getString(X5.TMEP_FILE_PATH))) {
                        val error = mX5ReaderView.displayFile(File(bd.getString(X5.TMEP_FILE_PATH)))
                        if (error == "0") {
                            requireView().findViewById<TextView>(R.id.tv).visibility = View.GONE
                        } else {
                            requireView().findViewById<TextView>(R.id.tv).visibility = View.VISIBLE
                            requireView().findViewById<TextView>(R.id.tv).text = error
                        }
                    }
                }
                else -> requireView().findViewById<TextView>(R.id.tv).text = "正在加载${msg.what}%"
            }
            true
        })
        // Sends 0 so "0%" appears before the cache lookup or download starts.
        var message = handler.obtainMessage()
        message.what = 0
        handler.sendMessage(message)
        // A non-null result goes straight to the done message, so doDownload is never called for a
        // file already in the cache.
        val file = X5.getCacheFile(path)
        if (file != null) {
            message = handler.obtainMessage()
            message.what = 100
            val bd = Bundle()
            bd.putString(X5.TMEP_FILE_PATH, file.absolutePath)
            message.data = bd
            handler.sendMessage(message)
        }else{
            // If X5.listener is null, only the earlier 0% message is ever shown.
            X5.listener?.doDownload(path, object : X5.OnSteamListener {
                override fun success(inputStream: InputStream, fileSize: Long) {
                    Thread {
                        var out: FileOutputStream? = null
                        // message is the outer var, reassigned before each send from this worker
                        // thread.
                        message = handler.obtainMessage()
                        message.what = 0
                        handler.sendMessage(message)
                        try {
                            val dirFile = X5.getCacheDir()
                            if (!dirFile.exists()) {
                                dirFile.mkdirs()
                            }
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
                                    message = handler.obtainMessage()
                                    // For example, 2048 bytes of an 8192-byte file gives 25; a
                                    // chunk that reaches fileSize sends 100 with no path, which
                                    // only hides the text.
                                    message.what = (1.0f * curPos / (fileSize) * 100).toInt()
                                    handler.sendMessage(message)
                                    len = inputStream.read(b)
                                }
                                out.flush()
                            }

                            message = handler.obtainMessage()
                            message.what = 100
                            val bd = Bundle()
                            bd.putString(X5.TMEP_FILE_PATH, destFile.absolutePath)
                            message.data = bd
                            handler.sendMessage(message)
                        } catch (e: Exception) {
                            // A download cut midway is not kept as the cached copy.
                            File(X5.getCacheDir(), X5.getFileName(path)).delete()
                            message = handler.obtainMessage()
                            message.what = -1
                            handler.sendMessage(message)
                        } finally {
                            // Both streams are closed in every case, with close errors ignored;
                            // out is null when nothing was written.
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

                override fun failed(state: Int) {
                    message = handler.obtainMessage()
                    message.what = -1
                    handler.sendMessage(message)
                }
            })

        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // view?. gives null if no view was created, so onStopDisplay runs only when a reader view
        // exists.
        val x5 = view?.findViewById<X5ReaderView>(R.id.reader)
        x5?.onStopDisplay()
    }

}
