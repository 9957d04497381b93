/*
 * Shows one course's details and chapter list, and plays a chapter's video when it is tapped. Each
 * resume fetches course info from the network, fills the header views and rebuilds the chapter
 * adapter. Player results come back through onActivityResult, which saves any new furthest
 * position to the local progress table and then uploads it. Before playing, syncProgress copies a
 * larger stored local position into the chapter. A receiver registered in init and removed in
 * onDestroy refreshes the adapter's download list whenever a download broadcast arrives.
 */
package com.ixdalio.planmodulekotlin.activity

import android.app.Activity
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.database.DatabaseUtils
import android.text.Html
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView

import com.ixdalio.mediakit.MediaKit
import com.ixdalio.planmodulekotlin.R
import com.ixdalio.planmodulekotlin.adapter.ChapterAdapter
import com.ixdalio.planmodulekotlin.base.BaseActivity
import com.ixdalio.planmodulekotlin.base.OnRecylerViewItemClickLister
import com.ixdalio.planmodulekotlin.entities.Chapter
import com.ixdalio.planmodulekotlin.entities.CourseDetailEntity
import com.ixdalio.planmodulekotlin.entities.LocalProgress
import com.ixdalio.planmodulekotlin.entities.LocalProgressTable
import com.ixdalio.planmodulekotlin.extensions.database
import com.ixdalio.planmodulekotlin.extensions.parseOpt
import com.ixdalio.planmodulekotlin.network.ApiPlan
import com.ixdalio.planmodulekotlin.utils.ToastUtils
import com.ixdalio.planmodulekotlin.utils.WaterMarkTextUtil
import com.ixdalio.qx.download.Download
import com.ixdalio.qx.download.entity.DownloadItem
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.payment.tools.LscLinearLayoutManager
import com.ixdalio.rx.rongxueanalytics.RXAnalyties
import com.longsichao.app.rx.base.image.BaseImage
import com.umeng.analytics.MobclickAgent

import com.ixdalio.dialog.CommonDialogFragment
import com.ixdalio.dialog.DialogBuilder
import com.ixdalio.planmodulekotlin.utils.NetUtil
import com.ixdalio.planmodulekotlin.utils.Utils
import com.ixdalio.qx.download.util.HttpUtil

import org.jetbrains.anko.db.select

class CourseDetailActivity : BaseActivity() {

    companion object {
        private const val TAG = "CourseDetailActivity"
    }


    /**
     * Both stay empty until the first successful courseInfo response. They are then passed to the
     * adapter, and courseName also serves as the download group key in refreshDownloadData.
     */
    var courseName = ""
    var courseImage = ""
    var planId: String? = null
    var courseId: String? = null
    var adapter: ChapterAdapter? = null
    var chapters = arrayListOf<Chapter>()
    /**
     * The chapter most recently tapped for playback. onActivityResult uses it to link the player's
     * result to a chapter; while it is null, the result is ignored.
     */
    var chapterData: Chapter? = null
    private var planName: String? = null
    private var downloadReceiver: DownloadReceiver? = null
    /**
     * Tracks whether the description shows in full. initExpandView resets it to false whenever it
     * clamps the text.
     */
    private var isExpanded = false
    private val maxLines = 3

    override fun getLayoutResId()= R.layout.activity_course_detail

    /**
     * Registers the download receiver once per activity instance, paired with the unregister in
     * onDestroy. Any failure while building the watermark is swallowed, so the screen still opens
     * without it.
     */
    override fun init() {
        // Any of these extras may be null. getDataByNet and initView then skip their work instead
        // of failing.
        planId = intent.getStringExtra("plan_id")
        courseId = intent.getStringExtra("course_id")
        planName = intent.getStringExtra("plan_name")
        downloadReceiver = DownloadReceiver()
        val filter = IntentFilter()
        filter.addAction("DOWNLOAD_IN_PROGRESS_ACTION")
        filter.addAction("DOWNLOAD_FINISHED_ACTION")
        registerReceiver(downloadReceiver, filter)

        findViewById<ImageView>(R.id.no_data_iv).visibility = View.INVISIBLE

        try {
            var version = ""
            try {
                val pInfo = packageManager.getPackageInfo(packageName, 0)
                version = pInfo.versionName
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace(System.err)
            }

            // If the package lookup failed, version is still the empty string here and the
            // watermark is built with it.
            window.decorView.background = WaterMarkTextUtil.waterMark(this,loginName, version)
        } catch (e: Exception) {

        }

    }

    override fun onResume() {
        super.onResume()
        // Refetching on every resume means that returning from the player reloads chapter progress
        // from the server.
        getDataByNet()
        MobclickAgent.onPageStart("章节列表")
        RXAnalyties.onResume(this,"章节列表")
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd("章节列表")
        RXAnalyties.onPuase(this,"章节列表")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful return from the plan player is handled. Any other request or a
        // cancelled result leaves progress untouched.
        if(requestCode==MediaKit.REQUEST_PLAN_PLAYER_ACTIVITY&&resultCode== Activity.RESULT_OK){
            val chapter=chapterData?:return
            // A missing extra or a null intent counts as position 0, which never passes the check
            // below.
            val playProcess=data?.getIntExtra("ARG_PLAY_PROCESS",0)?:0
            val lp=LocalProgress().apply {
                chapter_id=chapter.id
                course_id=courseId?:""
                plan_id=planId?:""
                location=playProcess.toFloat()
                uploaded=false
                status="incomplete"
                login_name=loginName
            }
            // The result is saved only if it goes beyond the chapter's known position. For
            // example, with a location of 120.0f, a playProcess of 95 is dropped and 150 is saved.
            // A null location compares as 0, so any positive position is saved.
            if(playProcess>chapter.study_progress.location?.toInt()?:0){
                // Each value goes through sqlEscapeString, which quotes it and escapes embedded
                // quotes. The clause then picks out one plan, course, chapter and login row.
                val where= "${LocalProgressTable.PLAN_ID} = ${DatabaseUtils.sqlEscapeString("$planId")} and ${LocalProgressTable.COURSE_ID} = ${DatabaseUtils.sqlEscapeString("$courseId")}" +
                        " and ${LocalProgressTable.CHAPTER_ID} = ${DatabaseUtils.sqlEscapeString("${chapter.id}")} and ${LocalProgressTable.LOGIN_NAME} = ${DatabaseUtils.sqlEscapeString("$loginName")}"
                // The local write happens first, so the position survives even if the upload below
                // fails.
                database.use {

                    updateLocalProgress(where,lp)
                }
                // The upload sends the location as an integer string; for example, 150.0f becomes
                // "150". The listener receives the same record and where clause that were used for
                // the local write.
                if(!TextUtils.isEmpty(planId)&&!TextUtils.isEmpty(courseId)){
                    ApiPlan().saveProgress(loginName,planId!!,courseId!!,chapter.id,lp.location.toInt().toString(),
                            saveProgressListener(this,lp,where))
                }
            }
        }
    }

    /**
     * Runs after every successful fetch. Only the first chapter's video field decides whether the
     * list is shown or replaced by the "video not supported" message.
     */
    private fun initView() {
        if(chapters.size>0) {
            if (TextUtils.isEmpty(chapters[0].video)) {
                findViewById<RecyclerView>(R.id.chapter_list).visibility = View.GONE
                findViewById<TextView>(R.id.no_data_tv).text = getString(R.string.not_support_video)
                findViewById<View>(R.id.no_data_layout).visibility = View.VISIBLE
            } else {
                findViewById<RecyclerView>(R.id.chapter_list).visibility = View.VISIBLE
                findViewById<View>(R.id.no_data_layout).visibility = View.GONE
            }
        }else{
            findViewById<ImageView>(R.id.no_data_iv).visibility = View.VISIBLE
            findViewById<TextView>(R.id.no_data_tv).text = "暂无章节信息"
            findViewById<View>(R.id.no_data_layout).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.chapter_list).visibility = View.GONE
        }
        // The layout manager is replaced on every call, unlike the divider below, which is
        // guarded.
        findViewById<RecyclerView>(R.id.chapter_list).layoutManager = LscLinearLayoutManager(this)
        // initView runs on every resume; add the divider only once
        if (findViewById<RecyclerView>(R.id.chapter_list).itemDecorationCount == 0) {
            findViewById<RecyclerView>(R.id.chapter_list)
                    .addItemDecoration(
                            DividerItemDecoration(
                                    this,
                                    DividerItemDecoration.VERTICAL
                            )
                    )
        }

        // If any of the three ids is missing, no new adapter is built and the list keeps whatever
        // adapter it had before, if any.
        val params = if (!TextUtils.isEmpty(planId) && !TextUtils.isEmpty(courseId) && !TextUtils.isEmpty(planName)) {
            AdapterParams(planId!!, courseId!!, planName!!,courseName,courseImage)
        }else return

        adapter = ChapterAdapter(this, params, chapters, object : OnRecylerViewItemClickLister {
            override fun onItemClick(position: Int) {
                val chapter = chapters[position]
                if (TextUtils.isEmpty(chapter.video)) {
                    ToastUtils.showToast(this@CourseDetailActivity, "播放失败,无效视频地址")
                    return
                }
                // Syncing first means the start position below uses the larger of the server and
                // local positions.
                syncProgress(chapter)
                chapterData=chapter
                val playProcess=chapter.study_progress.location?.toInt()?:0
                // A completed chapter restarts from 0; any other status resumes at the stored
                // position, for example 95. The status match here ignores case.
                val start=if("completed".equals(chapter.study_progress.status,true)){
                    0
                }else{
                    playProcess
                }
                // The last flag is true whenever the status is anything other than exactly
                // "completed".
                val video=PlanVideo(chapter.title, planId?:"", courseId?:"", chapter.id, chapter.videoUrl,
                        chapter.ppts, start,
                        chapter.study_progress.status!="completed"
                )
                // With no network, a dialog is shown whose positive and neutral buttons both start
                // playback and whose negative button only dismisses.
                if (!NetUtil.isNetworkAvalibleService(this@CourseDetailActivity)) {
                    val dialog=CommonDialogFragment.newInstance(DialogBuilder()
                            .setMessage(getString(R.string.dialog_message))
                            .setPositiveText(getString(R.string.commit))
                            .setNegativeText(getString(R.string.cancel))
                            .setNeutralText(getString(R.string.ignore)))
                    dialog.setFragmentInteractionListener(object: CommonDialogFragment.OnFragmentInteractionListener{
                        override fun onPostiveClick(dialog: Dialog) {
                            MediaKit.playVideoByLocalPathAnsyc(this@CourseDetailActivity, video,true)
                        }

                        override fun onNegativeLick(dialog: Dialog) {
                            dialog.dismiss()
                        }

                        override fun onNeutralLick(dialog: Dialog) {
                            dialog.dismiss()
                            MediaKit.playVideoByLocalPathAnsyc(this@CourseDetailActivity, video, true)
                        }

                    })
                    dialog.show(this@CourseDetailActivity.supportFragmentManager,"dialog")
                } else {
                    //准备播放视频,显示等待对话框
                    Utils.toggleProgressDialog(this@CourseDetailActivity)
                    // The first toggle shows the wait dialog. The pooled task then hops back to
                    // the UI thread, toggles it again to hide it and starts playback.
                    HttpUtil.getThreadPoolExecutor().execute(object: Runnable{
                        override fun run() {
                            runOnUiThread {
                                Utils.toggleProgressDialog(this@CourseDetailActivity)
                                MediaKit.playVideoByLocalPathAnsyc(this@CourseDetailActivity, video, true)
                            }
                        }

                    })

                }

            }

        })
        findViewById<RecyclerView>(R.id.chapter_list).adapter = adapter
    }
    //给点击播放的chapter 同步进度
    fun syncProgress(chapter:Chapter){
        // Looks up the local row for this plan, course, chapter and login. parseOpt yields null
        // when there is no matching row, and then nothing changes.
        database.use {
            val lp = select(LocalProgressTable.TABLE_NAME)
                    .whereArgs("(${LocalProgressTable.PLAN_ID} = {planId}) and (${LocalProgressTable.COURSE_ID} = {courseId} and (${LocalProgressTable.CHAPTER_ID} = {chapterId} and (${LocalProgressTable.LOGIN_NAME} = {loginName})))",
                            "planId" to (planId?:""),
                            "courseId" to (courseId?:""),
                            "chapterId" to chapter.id,
                        "loginName" to (loginName)
                    )
                    .parseOpt { LocalProgress(HashMap(it)) }
            lp?.let {
                // The Chapter object held in chapters is changed in place, so the adapter sees the
                // raised value. A smaller local value never lowers the server's position.
                if(it.location>(chapter.study_progress.location?:0f)){
                    chapter.study_progress.location=it.location
                }
            }
        }
    }

    /**
     * Hides the whole block when there is no description. Text shorter than maxLines hides the
     * toggle button. Longer text starts collapsed to three lines, with the "expand" label and a
     * down arrow.
     */
    private fun initExpandView(desc:String?){
        if(desc.isNullOrEmpty()) {
            findViewById<View>(R.id.expand_textview).visibility = View.GONE
        }else{
            findViewById<View>(R.id.expand_textview).visibility = View.VISIBLE
            findViewById<TextView>(R.id.info).text = Html.fromHtml(desc)
            if (findViewById<TextView>(R.id.info).lineCount < maxLines) {
                findViewById<TextView>(R.id.expanded_view).visibility = View.GONE
                findViewById<TextView>(R.id.info).maxLines = maxLines
            } else {
                isExpanded = false
                findViewById<TextView>(R.id.expanded_view).visibility = View.VISIBLE
                findViewById<TextView>(R.id.info).maxLines = maxLines
                findViewById<TextView>(R.id.expanded_view).text = resources.getString(R.string.expand)
                findViewById<TextView>(R.id.expanded_view).setCompoundDrawablesWithIntrinsicBounds(R.drawable.expand_down,0,0,0)
            }
        }
        // Setting the listener again on each call replaces the earlier one. Posting the runnable
        // defers the toggle until after the current click has been handled.
        findViewById<TextView>(R.id.expanded_view).setOnClickListener {
            it.post(InnerRunnable())
        }
    }

    /**
     * Does nothing when either id is missing. Otherwise the loading overlay is shown until the
     * request succeeds, fails or errors.
     */
    private fun getDataByNet(){
        if(!TextUtils.isEmpty(planId) && !TextUtils.isEmpty(courseId)) {
            findViewById<View>(R.id.detail_refresh_data_layout).visibility = View.VISIBLE
            ApiPlan().courseInfo(loginName, planId!!, courseId!!,
                    object : Network.OnResponseModelListener<CourseDetailEntity> {
                        override fun onSuccess(model: CourseDetailEntity?) {
                            findViewById<View>(R.id.detail_refresh_data_layout).visibility = View.GONE
                            if (model != null) {
                                courseName=model.name
                                courseImage=model.image_url
                                findViewById<TextView>(R.id.course_name).text = model.name
                                BaseImage.showImage(model.image_url,findViewById<ImageView>(R.id.imageView))
                                if (model.teacher?.name==null) {
                                    findViewById<TextView>(R.id.teacher).text = resources.getString(R.string.teacher,"暂无")
                                } else {
                                    findViewById<TextView>(R.id.teacher).text = resources.getString(R.string.teacher,model.teacher?.name)
                                }
                                findViewById<TextView>(R.id.duration).text = resources.getString(R.string.total_duration,model.duration)
                                // Clearing and refilling the same list keeps the instance the
                                // adapter already holds.
                                chapters.clear()
                                chapters.addAll(model.chapters)
                                // The order matters: initView creates the adapter, and
                                // refreshDownloadData only writes into it through a safe call, so
                                // running it first would do nothing.
                                initView()
                                initExpandView(model.desc)
                                refreshDownloadData()
                            }
                        }

                        override fun onFailure(status: Int, message: String) {
                            ToastUtils.showToast(this@CourseDetailActivity, message)
                            findViewById<View>(R.id.detail_refresh_data_layout).visibility = View.GONE
                        }

                        override fun onError(message: String) {
                            ToastUtils.showToast(this@CourseDetailActivity, message)
                            findViewById<View>(R.id.detail_refresh_data_layout).visibility = View.GONE
                        }
                    })
        }
    }



    /**
     * Downloads are looked up by courseName as the group and planName as the type. This is skipped
     * when there are no chapters, and it has no effect before an adapter exists.
     */
    private fun refreshDownloadData(){
        if(chapters.size>0) {
            adapter?.downloadItems = (Download.getDownloadItemsByGroupAndType(courseName,planName)
                    as ArrayList<DownloadItem>)
        }
    }

    /**
     * Both download actions trigger the same full reload of the adapter's download items.
     */
    inner class DownloadReceiver: BroadcastReceiver(){

        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "DOWNLOAD_FINISHED_ACTION" -> {
                    refreshDownloadData()
                }
                "DOWNLOAD_IN_PROGRESS_ACTION" -> {
                    Log.i("ChapterFragment", "Download.DOWNLOAD_IN_PROGRESS_ACTION")
                    refreshDownloadData()
                }
            }
        }

    }

    /**
     * Paired with the registration in init.
     */
    override fun onDestroy() {
        super.onDestroy()
        if(downloadReceiver!=null){
            unregisterReceiver(downloadReceiver)
        }
    }

    /**
     * Toggles the description between three lines and unlimited height, and updates the label and
     * arrow to match the new isExpanded value.
     */
    inner class InnerRunnable: Runnable {
        override fun run() {
            if (isExpanded) {
                findViewById<TextView>(R.id.info).maxLines = maxLines
                findViewById<TextView>(R.id.expanded_view).text = resources.getString(R.string.expand)
                isExpanded = false
            } else {
                findViewById<TextView>(R.id.info).maxLines = Integer.MAX_VALUE
                findViewById<TextView>(R.id.expanded_view).text = resources.getString(R.string.retract)
                isExpanded = true
            }
            findViewById<TextView>(R.id.expanded_view).setCompoundDrawablesWithIntrinsicBounds(if(isExpanded) R.drawable.expand_up else R.drawable.expand_down,0,0,0)
        }
    }

    /**
     * The values ChapterAdapter receives. It is built only once the plan id, course id and plan
     * name are all present.
     */
    data class AdapterParams(
            var planId:String,
            var courseId:String,
            var planName:String,
            var courseName:String,
            var courseImage:String
    )

}
