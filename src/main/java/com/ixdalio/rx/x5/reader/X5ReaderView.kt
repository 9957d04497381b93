package com.ixdalio.rx.x5.reader

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.widget.FrameLayout
import com.tencent.smtt.sdk.TbsReaderView
import java.io.File

/**
 * Shows a document file in Tencent's document view. [show] asks the owner, through its
 * [OnGetFilePathListener], for the file, which the owner then hands to [displayFile].
 */
class X5ReaderView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    interface OnGetFilePathListener {
        fun onGetFilePath(mX5ReaderView: X5ReaderView)
    }

    private var onGetFilePathListener: OnGetFilePathListener? = null
    private val readerView = TbsReaderView(context, null)

    init {
        addView(readerView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setOnGetFilePathListener(listener: OnGetFilePathListener) {
        onGetFilePathListener = listener
    }

    fun show() {
        onGetFilePathListener?.onGetFilePath(this)
    }

    /** Opens [file]: "0" when it is shown, else why not. */
    fun displayFile(file: File): String {
        if (!file.isFile) return "文件不存在"
        val ext = file.extension
        if (!readerView.preOpen(ext, false)) return "不支持的文件格式:$ext"
        val bundle = Bundle()
        bundle.putString(TbsReaderView.KEY_FILE_PATH, file.absolutePath)
        readerView.openFile(bundle)
        return "0"
    }

    fun onStopDisplay() {
        readerView.onStop()
    }
}
