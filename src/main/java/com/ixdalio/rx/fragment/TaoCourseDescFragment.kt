/*
 * Shows a course passed as JSON in the arguments. onViewCreated fills in the name, price and
 * description, then calls refreshComments. That method asks ApiComment for the course's comments
 * and rebuilds the comment box with one TextView per comment. The host may call refreshComments
 * again to reload, and each load replaces the rows shown before.
 */
package com.ixdalio.rx.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.ixdalio.qx.R
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.comment.ApiComment
import com.ixdalio.rx.network.comment.CommentModel
import com.ixdalio.rx.network.course.CourseInfoModel

/** The course page's "简介" tab: the course's name, price and description, then its comments. */
class TaoCourseDescFragment : Fragment() {

    private var course = CourseInfoModel.CourseModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.getString(ARG_COURSE)?.let {
            course = Network.gson.fromJson(it, CourseInfoModel.CourseModel::class.java)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_tao_course_desc, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.course_desc_name).text = course.name
        // isShowBuy chooses between the formatted price string and the free label.
        view.findViewById<TextView>(R.id.course_desc_price).text =
            if (course.isShowBuy) getString(R.string.course_price, course.price) else getString(R.string.course_free)
        view.findViewById<TextView>(R.id.course_desc_text).text = course.description
        refreshComments()
    }

    /** Loads the course's comments anew. */
    fun refreshComments() {
        ApiComment.list(course.id, "course", object : Network.OnResponseListListener<CommentModel> {
            override fun onSuccess(result: List<CommentModel>?) {
                // The answer comes on the main thread, possibly after the view is gone; view is
                // then null and the result is dropped.
                val box = view?.findViewById<LinearLayout>(R.id.course_desc_comments) ?: return
                // Clearing first keeps repeated refreshes from stacking duplicate rows.
                box.removeAllViews()
                result?.forEach { comment ->
                    box.addView(TextView(box.context).apply {
                        // Each row reads as nickname, a colon, then the content; the padding is in
                        // pixels.
                        text = "${comment.nickName}: ${comment.content}"
                        setPadding(0, 12, 0, 12)
                    })
                }
            }

            // Failures and errors are ignored, so the comments already shown stay.
            override fun onFailure(status: Int, message: String) {}

            override fun onError(message: String) {}
        })
    }

    companion object {
        private const val ARG_COURSE = "course"

        fun newInstance(course: CourseInfoModel.CourseModel) = TaoCourseDescFragment().apply {
            arguments = Bundle().apply { putString(ARG_COURSE, Network.gson.toJson(course)) }
        }
    }
}
