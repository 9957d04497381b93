/*
 * Shows the signed-in user's training plans in a list and opens a detail screen when a row is
 * tapped. init builds the list, the ad banner, the network banner and a watermark. onResume then
 * calls initData, which refills the shared planList in place, so the adapter built in initView
 * shows the new rows after notifyDataSetChanged. A loading layout stays visible from the request
 * until one of the three network callbacks hides it. Page start and end are reported to two
 * analytics services in onResume and onPause.
 */
package com.ixdalio.planmodulekotlin.activity

import android.content.Intent
import android.content.pm.PackageManager
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ixdalio.adsmodule.AdsUtil
import com.ixdalio.planmodulekotlin.PlanModuleKotlin
import com.ixdalio.planmodulekotlin.R
import com.ixdalio.planmodulekotlin.adapter.PlanListAdapter
import com.ixdalio.planmodulekotlin.base.BaseActivity
import com.ixdalio.planmodulekotlin.base.OnRecylerViewItemClickLister
import com.ixdalio.planmodulekotlin.entities.PlanListEntity
import com.ixdalio.planmodulekotlin.network.ApiPlan
import com.ixdalio.planmodulekotlin.utils.DisplayUtil
import com.ixdalio.planmodulekotlin.utils.ProgressUtil
import com.ixdalio.planmodulekotlin.utils.ToastUtils
import com.ixdalio.planmodulekotlin.utils.WaterMarkTextUtil
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.rongxueanalytics.RXAnalyties
import com.longsichao.app.rx.base.image.BaseImage
import com.umeng.analytics.MobclickAgent

class PlanListActivity : BaseActivity() {
    /**
     * Handed to the adapter by reference; initData changes its contents rather than replacing it,
     * so the adapter keeps reading the same list.
     */
    private var planList = ArrayList<PlanListEntity>()
    var planListAdapter: PlanListAdapter? = null

    override fun getLayoutResId(): Int {
        return R.layout.activity_plan_list_acivity
    }

    override fun init() {
        initView()
        ProgressUtil.dealwifi(findViewById(R.id.wifi_layout), this@PlanListActivity, loginName)
        findViewById<TextView>(R.id.opinion).visibility = View.VISIBLE
        findViewById<TextView>(R.id.no_data_tv).text = "暂无培训计划"

        setCurrentPage("培训计划列表")


        try {
            var versionName = ""
            try {
                // If the package lookup fails, versionName stays empty and the watermark is still
                // drawn with the login name alone.
                versionName = packageManager.getPackageInfo(packageName, 0).versionName
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace(System.err)
            }
            window.decorView.background = WaterMarkTextUtil.waterMark(
                    this,
                    loginName, versionName
            )

        } catch (e: Exception) {
            // the watermark is optional, the page works without it
        }
    }

    override fun onResume() {
        super.onResume()
        // Loading here rather than in init means the list is fetched again each time the activity
        // resumes, including on return from PlanDetailActivity.
        initData()
        MobclickAgent.onPageStart("培训任务列表")
        RXAnalyties.onResume(this@PlanListActivity, "培训任务列表")
    }

    override fun onPause() {
        super.onPause()
        // Uses the same page name as onResume, so each start event is paired with its end.
        MobclickAgent.onPageEnd("培训任务列表")
        RXAnalyties.onPuase(this@PlanListActivity, "培训任务列表")
    }

    private fun initView() {

        findViewById<RecyclerView>(R.id.recyclerView_plan).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView_plan).addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        // The click handler indexes planList when the tap happens, so it reads the current
        // contents; the entity goes out as the plan_list_entity extra, which needs it to be
        // Serializable or Parcelable.
        planListAdapter = PlanListAdapter(planList, object : OnRecylerViewItemClickLister {
            override   fun    onItemClick(position: Int) {
                val intent = Intent(this@PlanListActivity, PlanDetailActivity::class.java)
                intent.putExtra("plan_list_entity", planList[position])
                startActivity(intent)
            }
        })
        findViewById<RecyclerView>(R.id.recyclerView_plan).adapter = planListAdapter

        val screenWidth = DisplayUtil.getScreenWidth(this)
        // The banner is full screen width and a fifth as tall, e.g. a 1080 px wide screen gives a
        // 216 px high banner.
        val layoutParams = ConstraintLayout.LayoutParams(screenWidth, screenWidth / 5)
        // Pins the ad to the bottom of the parent.
        layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
        findViewById<ImageView>(R.id.ad_view).layoutParams = layoutParams
        PlanModuleKotlin().getAdsData()
        val adModelList = AdsUtil.getPlanAd()
        // Only the first ad is shown; with an empty list the view is set to GONE, so it takes no
        // space in the layout.
        if (adModelList.size > 0) {
            val adModel = adModelList[0]
            findViewById<ImageView>(R.id.ad_view).visibility = View.VISIBLE
            BaseImage.showImage(adModel.imageUrl, findViewById(R.id.ad_view))
            findViewById<ImageView>(R.id.ad_view).setOnClickListener {
            }
        } else {
            findViewById<ImageView>(R.id.ad_view).visibility = View.GONE
        }
    }

    fun initData() {
        // An empty login name only shows a toast; the request below is still sent with it.
        if (TextUtils.isEmpty(loginName)) {
            ToastUtils.showToast(this@PlanListActivity, "用户信息为空.")
        }
        findViewById<View>(R.id.refresh_data_layout).visibility = View.VISIBLE
        ApiPlan().planList(loginName, object : Network.OnResponseListListener<Any?> {
            override fun onSuccess(result: List<*>?) {

                // A null or empty result shows the no-data layout and hides the list, but planList
                // keeps its previous contents.
                if (result == null || result.isEmpty()) {
                    // show no data layout
                    findViewById<View>(R.id.no_data_layout).visibility = View.VISIBLE

                    findViewById<RecyclerView>(R.id.recyclerView_plan).visibility = View.GONE
                    setCurrentPageInfo("培训计划列表为空")
                } else {

                    // hide no data layout
                    findViewById<View>(R.id.no_data_layout).visibility = View.GONE

                    findViewById<RecyclerView>(R.id.recyclerView_plan).visibility = View.VISIBLE
                    setCurrentPageInfo("培训计划数量:" + result.size)
                    planList.clear()
                    // The listener delivers an untyped list, so the elements are cast and assumed
                    // to be PlanListEntity.
                    @Suppress("UNCHECKED_CAST")
                    planList.addAll(result as Collection<PlanListEntity>)
                }
                // Every entity gets the login name, so it carries that name when it is passed to
                // the detail screen.
                for (item in planList) {
                    item.user_name = loginName
                }
                // hide refresh view
                findViewById<View>(R.id.refresh_data_layout).visibility = View.GONE
                planListAdapter?.let {
                    planListAdapter?.notifyDataSetChanged()
                }
            }

            override fun onFailure(status: Int, message: String) {

                // hide refresh view
                findViewById<View>(R.id.refresh_data_layout).visibility = View.GONE
                ToastUtils.showToast(this@PlanListActivity, message)
                setCurrentPageInfo("培训计划列表出错:$message")
            }

            override fun onError(message: String) {

                // hide refresh view
                findViewById<View>(R.id.refresh_data_layout).visibility = View.GONE
                // Unlike onFailure, which shows the server message alone, this puts a
                // connection-failure line before the message.
                ToastUtils.showToast(this@PlanListActivity, "连接失败." + "\n" + message)
                setCurrentPageInfo("培训计划列表出错:$message")
            }
        })
    }
}
