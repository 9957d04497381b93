/*
 * Binds one row per chapter of a course, showing its learning status and a download control, and
 * turns taps on that control into download, pause or playback-path actions. downloadItems is
 * replaced from outside, and its setter rebinds every row. onBindViewHolder matches those items to
 * chapters by title to pick each row's DownloadStatus. That status is stored in the button's tag,
 * so the click listener acts on the state the row last showed. On a mobile network without
 * permission, networkAlertDialog saves the permission and clicks the button again, so the same
 * listener runs a second time.
 */
package com.ixdalio.planmodulekotlin.adapter

import android.content.Context
import android.content.DialogInterface
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.ixdalio.planmodulekotlin.R
import com.ixdalio.planmodulekotlin.activity.CourseDetailActivity
import com.ixdalio.planmodulekotlin.base.BaseAdapter
import com.ixdalio.planmodulekotlin.base.OnRecylerViewItemClickLister
import com.ixdalio.planmodulekotlin.entities.Chapter
import com.ixdalio.planmodulekotlin.utils.NetUtil
import com.ixdalio.planmodulekotlin.utils.PreferenceUtils
import com.ixdalio.planmodulekotlin.utils.ToastUtils
import com.ixdalio.qx.download.entity.DownloadItem

/**
 * params supplies the course name for download items created here; list is the same list passed to
 * BaseAdapter, so positions match.
 */
class ChapterAdapter(context: Context, private var params: CourseDetailActivity.AdapterParams, private var list: ArrayList<Chapter>, listener: OnRecylerViewItemClickLister) : BaseAdapter<Chapter>(list, listener) {
    override fun getLayoutResId(): Int {
        return R.layout.item_chapter_list
    }


    private var context=context
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val chapter = list[position]
        holder.itemView.run {
            findViewById<TextView>(R.id.chapter_name).text = chapter.title
            findViewById<TextView>(R.id.duration).text = chapter.duration
            // A null status gets the not-learned look here because the when below has no null
            // branch; any value it does not match leaves the status view as it was.
            if (chapter.study_progress.status == null) {
                findViewById<TextView>(R.id.status).setBackgroundResource(R.drawable.dark_gray_rectangle)
                findViewById<TextView>(R.id.status).text = context.getString(R.string.not_learn)
            }
            when (chapter.study_progress.status) {
                "not attempted" -> {
                    findViewById<TextView>(R.id.status).setBackgroundResource(R.drawable.dark_gray_rectangle)
                    findViewById<TextView>(R.id.status).text = context.getString(R.string.not_learn)
                }
                "incomplete" -> {
                    findViewById<TextView>(R.id.status).setBackgroundResource(R.drawable.rectangle_button)
                    findViewById<TextView>(R.id.status).text = context.getString(R.string.learning)
                }
                "completed" -> {
                    findViewById<TextView>(R.id.status).setBackgroundResource(R.drawable.orange_rectangle)
                    findViewById<TextView>(R.id.status).text = context.getString(R.string.done)
                }
            }
            // the download button is only shown while a network is available
            if (NetUtil.isNetworkAvalibleService(context)) {
                findViewById<Button>(R.id.load_button).visibility = View.VISIBLE
            } else {
                findViewById<Button>(R.id.load_button).visibility = View.GONE
            }
            // Stays None when no download item has this chapter's title; the break makes the first
            // matching item win.
            var status = DownloadStatus.None
            var progressView = ""
            for (item in downloadItems) {
                if (item.title == chapter.title) {
                    status = item.status!!
                    // Float division keeps partial progress: 25 of 200 gives 0.125 * 100 = 12.5,
                    // shown as 12%. A total of zero or less shows the in-progress text instead of
                    // dividing.
                    progressView = if (item.total_size > 0) {
                        ((item.download_size / item.total_size.toFloat()) * 100).toInt()
                                .toString() + "%"
                    } else {
                        "下载中"
                    }
                    // The matched item is kept on the chapter for the click listener; a completed
                    // download with a stored location switches chapter.video to that local file.
                    chapter.downloadItem = item
                    val downloadItem = chapter.downloadItem
                    if (downloadItem != null && downloadItem.status != null
                            && downloadItem.status == DownloadStatus.Complete) {
                        if (!TextUtils.isEmpty(downloadItem.location)) {
                            chapter.video = "file://" + downloadItem.location
                        }
                    }
                    break
                }
            }
            // The click listener reads this back with an Int cast, so the DownloadStatus constants
            // must be Int values.
            findViewById<Button>(R.id.load_button).tag = status
            // Reset on every bind because the Failed branch turns the label red and rows are
            // recycled.
            findViewById<TextView>(R.id.load_tv).setTextColor(ContextCompat.getColor(context, R.color.text_gray))
            when (status) {
                DownloadStatus.None -> {
                    findViewById<Button>(R.id.load_button).visibility = View.VISIBLE
                    findViewById<Button>(R.id.load_button).setBackgroundResource(R.drawable.undownload)
                    findViewById<TextView>(R.id.load_tv).setText(R.string.chapter_list_undownload)
                }
                DownloadStatus.Waiting -> {
                    findViewById<Button>(R.id.load_button).visibility = View.VISIBLE
                    findViewById<Button>(R.id.load_button).setBackgroundResource(R.drawable.waitingdown)
                    findViewById<TextView>(R.id.load_tv).setText(R.string.chapter_list_wait_download)
                }
                DownloadStatus.Downloading -> {
                    findViewById<Button>(R.id.load_button).visibility = View.VISIBLE
                    findViewById<Button>(R.id.load_button).setBackgroundResource(R.drawable.pausedown)
                    findViewById<TextView>(R.id.load_tv).text = progressView
                }
                // Complete hides the button but keeps the label visible with the downloaded text.
                DownloadStatus.Complete -> {
                    findViewById<Button>(R.id.load_button).visibility = View.GONE
                    findViewById<Button>(R.id.load_button).setBackgroundResource(R.drawable.pausedown)
                    findViewById<TextView>(R.id.load_tv).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.load_tv).setText(R.string.chapter_list_downloaded)
                }
                DownloadStatus.Failed -> {
                    findViewById<Button>(R.id.load_button).visibility = View.VISIBLE
                    findViewById<Button>(R.id.load_button).setBackgroundResource(R.drawable.undownload)
                    findViewById<TextView>(R.id.load_tv).setText(R.string.chapter_list_download_failed)
                    findViewById<TextView>(R.id.load_tv).setTextColor(ContextCompat.getColor(context, R.color.red))
                }
            }
            // The branches above show the button again; without a network it stays hidden.
            if (!NetUtil.isNetworkAvailable(context)) {
                findViewById<Button>(R.id.load_button).visibility = View.GONE
            }

            findViewById<Button>(R.id.load_button).setOnClickListener {
                // Uses the status from the last bind; it is not recomputed from downloadItems at
                // tap time.
                val status1 = it.tag as Int
                // A chapter with no matched item gets a new DownloadItem carrying the course name
                // before any branch reads it.
                if (chapter.downloadItem == null) {
                    chapter.downloadItem = DownloadItem()
                    chapter.downloadItem.course_name = params.courseName

                }
                when (status1) {
                    DownloadStatus.Failed, DownloadStatus.None -> {
                        // Read on every click, so once the dialog saves the permission, the
                        // repeated click passes the check below.
                        var isOpenUse3g = PreferenceUtils(context).canuse3gdownload()

                        if (NetUtil.isNetworkAvalibleService(context)) {
                            if (!isOpenUse3g && NetUtil.is23gStauts(context)) {
                                networkAlertDialog(it as Button)
                                return@setOnClickListener
                            }

                            // Starts the download only after the network and mobile-data checks
                            // have passed.
                            DataManager.download(chapter, true, false, false)
                            it.visibility = View.VISIBLE
                        } else {
                            it.visibility = View.GONE
                            return@setOnClickListener
                        }

                        //更新数据库中这个状态位
                        var updateItem: DownloadItem? = null
                        // The last item whose course_code equals the chapter code wins. With none,
                        // there is no stored item to update.
                        downloadItems
                                .filter { it.course_code == chapter.code }
                                .forEach { downloadItem ->
                                    updateItem = downloadItem
                                }
                        // The found item is set to Waiting in memory and in storage, keyed by its
                        // path or an empty string when the path is null, then queued on the
                        // download service.
                        updateItem?.let { item ->
                            item.status = DownloadStatus.Waiting
                            DataManager.updateDownloadItemStatus(DownloadStatus.Waiting, item.path
                                    ?: "")
                            DownloadService.getInstance().putTask(item)
                        }

                    }
                    // A waiting download is paused only when a network exists and, on 2G/3G, one
                    // of the two download preferences allows it; otherwise a toast is shown and
                    // nothing changes.
                    DownloadStatus.Waiting -> {

                        if (!NetUtil.isNetworkAvailable(context)) {
                            ToastUtils.showToast(context, context.getString(R.string.no_network))
                            return@setOnClickListener
                        }
                        if (NetUtil.is2g3gStauts(context)
                                && !PreferenceUtils(context).canuse3gdownload()
                                && !PreferenceUtils(context).canUseWLANdownload()) {
                            ToastUtils.showToast(context, context.getString(R.string.use_net_to_download))
                            return@setOnClickListener
                        }
                        DataManager.pauseDownload(chapter)
                    }
                    // A running download is paused without any network checks.
                    DownloadStatus.Downloading -> DataManager.pauseDownload(chapter)
                    DownloadStatus.Complete -> {

                        // set video file path
                        if (chapter.downloadItem?.status?.equals(DownloadStatus.Complete) == true) {
                            if (chapter.downloadItem?.picture_url != "null") {
                                DownloadFile.getDownLoadFilePath(chapter.downloadItem?.path + "/" + chapter.downloadItem?.picture_url)

                            }
                            // A non-null path from getPlayURL replaces the stored location, so
                            // later reads of location get the resolved path.
                            val pathname = NetUtil.getPlayURL(chapter.downloadItem.location, chapter.downloadItem.path)
                            if (pathname != null) {
                                chapter.downloadItem.location = pathname
                            }
                            when {
                                // Type 0 plays the local file and type 1 uses getFlacURL; other
                                // types, or no file found, leave chapter.video as it was.
                                chapter.downloadItem.type == 0 -> {
                                    if (pathname != null) {
                                        chapter.video = "file://" + pathname
                                    }
                                }

                                chapter.downloadItem.type == 1 -> {
                                    chapter.video = NetUtil.getFlacURL(chapter.downloadItem.location, chapter.downloadItem.path) ?: chapter.video
                                }
                            }

                        }
                    }
                }
            }
        }
    }


    /**
     * The setter copies into the existing list rather than swapping the reference, then
     * notifyDataSetChanged rebinds every row against the new items.
     */
    var downloadItems = arrayListOf<DownloadItem>()
        set(value) {
            field.clear()
            field.addAll(value)
            notifyDataSetChanged()
        }

    /**
     * 当前使用流量下载提示 不允许
     */
    internal fun networkAlertDialog(button: Button) {
        val builder = AlertDialog.Builder(context)
        builder.setMessage("当前网络为2G/3G/4G\n是否确定开启允许下载?")
        // Cancel only closes the dialog; the preference stays off and no download starts.
        builder.setNegativeButton(R.string.cancel, DialogInterface.OnClickListener { dialogInterface, _ ->
            dialogInterface.dismiss()
        })
        builder.setPositiveButton(R.string.commit, object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                // Saving the permission before performClick is what lets the repeated click get
                // past the mobile-network check instead of opening this dialog again.
                PreferenceUtils(context).saveCanUse3gDownload(true)
                button.performClick()
                dialog.dismiss()
            }

        })
        builder.show()

    }


}
