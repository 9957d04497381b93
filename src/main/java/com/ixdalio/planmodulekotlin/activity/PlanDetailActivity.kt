/*
 * Reads the plan passed in the intent and shows its name as the title. On every resume it asks the
 * server for the plan's detail for the signed-in user. A successful answer is stored in planInfo,
 * and then a fresh SelectedCourseFragment replaces the course container; failures only show the
 * message as a toast.
 */
package com.ixdalio.planmodulekotlin.activity

import android.widget.TextView
import com.ixdalio.planmodulekotlin.R
import com.ixdalio.planmodulekotlin.base.BaseActivity
import com.ixdalio.planmodulekotlin.entities.PlanInfoEntity
import com.ixdalio.planmodulekotlin.entities.PlanListEntity
import com.ixdalio.planmodulekotlin.fragment.SelectedCourseFragment
import com.ixdalio.planmodulekotlin.network.ApiPlan
import com.ixdalio.planmodulekotlin.utils.ToastUtils
import com.ixdalio.rx.network.Network

/** A plan (the `plan_list_entity` extra): loads its detail, then shows its chosen courses. */
class PlanDetailActivity : BaseActivity() {

    var planListEntity: PlanListEntity? = null
    var planInfo: PlanInfoEntity? = null

    override fun getLayoutResId() = R.layout.activity_plan_detail

    override fun init() {
        planListEntity = intent.getSerializableExtra("plan_list_entity") as PlanListEntity?
        findViewById<TextView>(R.id.plan_title).text = planListEntity?.name ?: getString(R.string.plan_detail_title)
        setCurrentPage("培训计划详情")
    }

    override fun onResume() {
        super.onResume()
        // Without a plan id nothing is requested, so planInfo stays null.
        val planId = planListEntity?.id ?: return
        ApiPlan().planInfo(loginName, planId, object : Network.OnResponseModelListener<PlanInfoEntity> {
            override fun onSuccess(model: PlanInfoEntity?) {
                planInfo = model
                // The answer arrives asynchronously. A commit after the activity has saved its
                // state throws IllegalStateException, so the fragment swap is skipped in that case
                // and while the activity is finishing.
                if (!isFinishing && !supportFragmentManager.isStateSaved) {
                    supportFragmentManager.beginTransaction()
                        .replace(R.id.plan_course_container, SelectedCourseFragment.newInstance())
                        .commit()
                }
            }

            override fun onFailure(status: Int, message: String) {
                ToastUtils.showToast(this@PlanDetailActivity, message)
            }

            override fun onError(message: String) {
                ToastUtils.showToast(this@PlanDetailActivity, message)
            }
        })
    }
}
