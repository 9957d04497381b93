/*
 * Lists the papers of the PaperType passed in the intent, each with the user's best recorded
 * score, and routes taps back to whoever started the screen. The starter's callback is stored in a
 * companion field before the activity launches, and select invokes it with the paper id and the id
 * of the tapped button. The adapter reads papers and records directly, so the API success callback
 * replaces both and then notifies it.
 */
package com.ixdalio.questionbank.activity

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ListView
import com.ixdalio.qx.R
import com.ixdalio.rx.adapter.CommonAdapter
import com.ixdalio.rx.base.BaseActivity
import com.ixdalio.rx.network.questionbank.ApiPaper
import com.ixdalio.rx.network.questionbank.ExamRecord
import com.ixdalio.rx.network.questionbank.PaperModel
import com.ixdalio.rx.network.questionbank.PaperType
import com.ixdalio.rx.utils.ToastUtils
import com.ixdalio.rx.utils.UserManager
import com.ixdalio.rx.utils.ViewHolder

/**
 * The papers of one type with the user's best score on each. Starting a paper, or reviewing one
 * already taken (R.id.paper_button), is handed to the starter's callback with the paper's id and
 * the id of the button tapped.
 */
class PaperListActivity : BaseActivity() {

    private val papers = ArrayList<PaperModel>()
    /**
     * Exam records for all listed papers; convert filters them per paper on each bind.
     */
    private var records: List<ExamRecord> = emptyList()

    override fun getLayoutId(): Int = R.layout.activity_paper_list

    override fun initData() {
        commonTitleTv?.text = getString(R.string.paper_list)
        // The cast fails if the extra is missing, so the activity has to be started through
        // startPaperListActivity.
        val type = intent.getSerializableExtra(KEY_TYPE) as PaperType
        val adapter = object : CommonAdapter<PaperModel>(papers, R.layout.item_paper) {
            override fun convert(holder: ViewHolder, item: PaperModel) {
                // Best is the highest score among the records whose examPaperId matches. No match
                // means the paper is not taken, which also hides the review button.
                val best = records.filter { it.examPaperId == item.id }.maxByOrNull { it.score }
                holder.setText(R.id.paper_name_tv, item.name)
                    .setText(R.id.paper_record_tv, if (best == null) getString(R.string.paper_not_taken)
                        else getString(R.string.paper_best_score, best.score, item.totalScore))
                    .setVisibility(R.id.paper_button, if (best == null) View.GONE else View.VISIBLE)
                holder.getView<View>(R.id.paper_start_button).setOnClickListener { select(item, it) }
                holder.getView<View>(R.id.paper_button).setOnClickListener { select(item, it) }
            }
        }
        findViewById<ListView>(R.id.paper_lv).adapter = adapter
        showLoading()
        ApiPaper.list(UserManager.getLoginName(this), type, { list, examRecords ->
            hideLoading()
            records = examRecords
            papers.clear()
            papers.addAll(list)
            adapter.notifyDataSetChanged()
        }, { _, message ->
            hideLoading()
            ToastUtils.showToast(this, message)
        })
    }

    private fun select(paper: PaperModel, view: View) {
        // Nothing happens when no callback was set.
        onPaperSelected?.invoke(paper.id, view.id)
    }

    companion object {
        private const val KEY_TYPE = "type"
        /**
         * Static, so one callback serves whichever list is open; each start replaces it, and it
         * outlives the activity.
         */
        private var onPaperSelected: ((String, Int) -> Unit)? = null

        /** Lists the papers of [type]; [onSelected] gets the exam's id and the tapped view's id. */
        fun startPaperListActivity(activity: Activity, type: PaperType, onSelected: (String, Int) -> Unit) {
            onPaperSelected = onSelected
            activity.startActivity(Intent(activity, PaperListActivity::class.java).putExtra(KEY_TYPE, type))
        }
    }
}
