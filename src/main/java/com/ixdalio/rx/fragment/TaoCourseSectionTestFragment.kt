/*
 * Shows a course's section tests in a list and opens the chosen test as an H5 page in WebActivity.
 * Every load, on view creation and on each resume, fetches the tests for courseId, sorts them and
 * binds a new Adapter, then reapplies the cached section videos so that a test unlocks only when
 * its section's video has the finished study status. Tapping a row checks that unlock flag and the
 * remaining attempts, stores the selected section in fragment fields, and either opens the test
 * directly or runs face liveness first. onActivityResult then opens the test with those stored
 * fields on RESULT_OK.
 */
package com.ixdalio.rx.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ixdalio.qx.R
import com.ixdalio.rx.GlobalCache
import com.ixdalio.rx.activity.TaoCourseInfoActivity
import com.ixdalio.rx.activity.WebActivity
import com.ixdalio.rx.face.FaceKit
import com.ixdalio.rx.face.FaceLinvenessConfig
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.course.ApiCourse
import com.ixdalio.rx.network.course.CourseSectionTestSModel
import com.ixdalio.rx.utils.UserManager
import com.ixdalio.rx.view.RecyclerEmptyView

import org.jetbrains.anko.textColor

class TaoCourseSectionTestFragment : Fragment() {

  private lateinit var adapter: Adapter

  /**
   * Filled from arguments in onCreate, and can be null because Bundle.getString may return null.
   */
  private var courseId: String? = ""

  private var packageId: String? = ""

  private var resourceId: String? = ""

  private var studyId: String? = ""

  /**
   * The last video list seen, from newInstance or from the listener, kept so each reload can
   * reapply unlock state to the newly loaded tests.
   */
  private var sectionVideos: List<TaoCourseInfoActivity.Video> = mutableListOf()

  /**
   * The code the face flow starts with, matched in onActivityResult to tell its result apart.
   */
  private val faceVerifyRequestCode: Int = FaceLinvenessConfig.FACE_LIVENESS_REQUEST_CODE

  // A section test becomes available once the matching section video has been fully studied
  var onSectionVideosStatusChangeListener: OnSectionVideosStatusChangeListener = object : OnSectionVideosStatusChangeListener {
    // This only ever sets allowTest to true, never back to false, and it compares every video with
    // every test, so the work is videos times tests.
    override fun onSectionVideosStatusChanged(sectionVideoList: List<TaoCourseInfoActivity.Video>) {
      sectionVideos = sectionVideoList

      for (sectionVideo in sectionVideos) {
        for (i in 0 until sectionTestList.size) {
          val sectionTest = sectionTestList[i]
          if (sectionTest.id == sectionVideo.sectionId) {
            // Any other studyStatus, or a null rawSection, leaves the test as loaded.
            if (sectionVideo.rawSection?.studyStatus == "已学完") {
              sectionTest.allowTest = true
            }
          }
        }
      }
    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)

    // goToFaceVerify has FaceKit start liveness from this fragment with this code, so its result
    // comes back here.
    if (requestCode == faceVerifyRequestCode) {
      // Result codes other than OK and CANCELED are ignored.
      when (resultCode) {
        Activity.RESULT_OK -> {
          // The result carries no section, so the section stored at click time is used; if the
          // fragment has no context, nothing opens.
          context?.let {c ->
            goToSectionTest(c, selectedSectionId, selectedSectionName)
          }
        }
        Activity.RESULT_CANCELED -> {
          Toast.makeText(requireActivity(), R.string.cancel_face_verify, Toast.LENGTH_SHORT).show()
        }
      }
    }
  }

  /**
   * Set on each permitted click before verifying or navigating, and read back in onActivityResult;
   * both stay empty until the first such click.
   */
  private var selectedSectionId: String = ""
  private var selectedSectionName: String = ""

  private fun goToSectionTest(context: Context, sectionId: String, sectionName: String) {
    // 组装h5页面地址 #/m/unitTest/{用户id}/[{包id}/]{资源id}/{课程id}/{章节id}/{章节名称}/{平台id}
    val intent = Intent(context, WebActivity::class.java)
    // The package segment goes in only when packageId is non-empty: with "" the path runs
    // user/resource/course, with "p1" it runs user/p1/resource/course; the section name goes into
    // the path unescaped.
    val options =
        if (packageId.isNullOrEmpty()) "#/m/unitTest/${UserManager.getUserId(context)}/${resourceId}/${courseId}/${sectionId}/${sectionName}/${GlobalCache.instance.platformId}?title_bar_mode=none"
        else "#/m/unitTest/${UserManager.getUserId(context)}/${packageId}/${resourceId}/${courseId}/${sectionId}/${sectionName}/${GlobalCache.instance.platformId}?title_bar_mode=none"
    intent.putExtra(
        "Url",
        "${Network.h5Url}$options"
    )
    intent.putExtra("ENABLE_BACK", false)
    // onActivityResult checks only faceVerifyRequestCode, so the result for code 9002 gets no
    // handling here.
    startActivityForResult(intent, 9002)
    Log.d("goToSectionTest", "${Network.h5Url}#/m/unitTest/${UserManager.getUserId(context)}/${resourceId}/${courseId}/${sectionId}/${sectionName}/${GlobalCache.instance.platformId}?title_bar_mode=none")
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // With no arguments set, all four ids keep their empty-string defaults.
    arguments?.let {
      courseId = it.getString(courseIdKey)
      packageId = it.getString(packageIdKey)
      resourceId = it.getString(resourceIdKey)
      studyId = it.getString(studyIdKey)
    }
  }

  override fun onCreateView(
      inflater: LayoutInflater, container: ViewGroup?,
      savedInstanceState: Bundle?
  ): View? {
    // Inflate the layout for this fragment
    return inflater.inflate(R.layout.fragment_tao_course_section_test, container, false)
  }

  /**
   * Replaced on each successful load; until then the listener sees an empty list and unlocks
   * nothing.
   */
  private var sectionTestList: List<CourseSectionTestSModel.CourseSectionTest> = mutableListOf()

  private fun loadCourseSectionTests() {

    ApiCourse.sectionTest(courseId, object :
        Network.OnResponseModelListener<CourseSectionTestSModel> {
      override fun onSuccess(model: CourseSectionTestSModel?) {

        // A null model leaves the current list and adapter unchanged.
        model ?: return
        // The fragment's view is gone if the user left before the answer came.
        view ?: return
        // Sorted ascending by sort, so the server's order does not decide row order.
        sectionTestList = model.courseSections.sortedBy { it.sort }
        view!!.findViewById<RecyclerEmptyView>(R.id.tcsTRecyclerEmptyView).layoutManager =
            LinearLayoutManager(context).apply {
              orientation = LinearLayoutManager.VERTICAL
            }

        // Each resume loads again, and the divider is added on the first load only.
        if (view!!.findViewById<RecyclerEmptyView>(R.id.tcsTRecyclerEmptyView).itemDecorationCount == 0)
          view!!.findViewById<RecyclerEmptyView>(R.id.tcsTRecyclerEmptyView).addItemDecoration(
              DividerItemDecoration(
                  context, RecyclerView.VERTICAL
              )
          )
        // A new adapter is built for each load and replaces the old one on the view.
        adapter = Adapter(sectionTestList)
        view!!.findViewById<RecyclerEmptyView>(R.id.tcsTRecyclerEmptyView).adapter = adapter
        adapter.notifyDataSetChanged()

        // Reapplies the cached videos to the freshly loaded list; allowTest is read only when a
        // button is clicked, so setting it after binding still takes effect.
        onSectionVideosStatusChangeListener.onSectionVideosStatusChanged(sectionVideos)
      }

      override fun onFailure(status: Int, message: String) {
        // Shows the server's message, or nothing if the fragment has no context.
        Toast.makeText(context ?: return, message, Toast.LENGTH_SHORT).show()
      }

      override fun onError(message: String) {
        Toast.makeText(context ?: return, message, Toast.LENGTH_SHORT).show()
      }
    })
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    context?.let {
      // Together with onResume, this means the first display sends two requests.
      loadCourseSectionTests()
    }
  }

  override fun onResume() {
    super.onResume()
    context?.let {
      loadCourseSectionTests()
    }
  }

  inner class Adapter(val data: List<CourseSectionTestSModel.CourseSectionTest>) :
      RecyclerView.Adapter<ViewHolder>() {


    /**
     * courseId and packageId must be non-null here, or the !! throws; a null studyId is sent as an
     * empty string.
     */
    private fun goToFaceVerify(sectionId: String) {

      activity?.let {
        // FaceKit starts liveness on the activity it is handed. This one hands the start on to
        // the fragment, so the result comes to onActivityResult here, not to the host.
        val starter = object : Activity() {
          override fun getPackageName(): String = it.packageName
          override fun startActivityForResult(intent: Intent, requestCode: Int) =
              this@TaoCourseSectionTestFragment.startActivityForResult(intent, requestCode)
        }
        FaceKit.courseVideoPlayingVerify(
            starter,
            courseId!!,
            sectionId,
            0,
            packageId!!,
            studyId?:""
        )
      }
    }

    /**
     * Each row is inflated without attaching, so the RecyclerView adds it itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
      val view =
          LayoutInflater.from(parent.context).inflate(R.layout.tao_course_section_test_view, parent,
              false)
      return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
      val sectionTest = data[position]

      val titleTextView = holder.view.findViewById<AppCompatTextView>(R.id.sectionTestTitleTextView)
      val testResultTextView =
          holder.view.findViewById<AppCompatTextView>(R.id.sectionTestResultTextView)
      val testScoreTextView =
          holder.view.findViewById<AppCompatTextView>(R.id.sectionTestScoreTextView)
      val testButton = holder.view.findViewById<AppCompatButton>(R.id.sectionTestButton)

      titleTextView.text = sectionTest.name
      // Any non-zero isPass shows passed; otherwise examStatus 1 shows testing, 2 shows not
      // passed, and anything else shows not tested.
      if (sectionTest.isPass == 0) {
        when(sectionTest.examStatus) {
          1 -> {testResultTextView.text = getString(R.string.test_result, getString(R.string.testing))}
          2 -> {testResultTextView.text = getString(R.string.test_result, getString(R.string.not_pass))}
          else -> {testResultTextView.text = getString(R.string.test_result, getString(R.string.not_test))}
        }
      } else {
        testResultTextView.text = getString(R.string.test_result, getString(R.string.pass))
      }

      // 0 and 1 use the blue text colour and 2 uses the price colour; any other status leaves the
      // button's text and colour as they already are in the view.
      when(sectionTest.examStatus) {
        0 -> {
          testButton.text = getString(R.string.start_test)
          testButton.textColor = ContextCompat.getColor(holder.view.context, R.color.blue_text)
        }
        1 -> {
          testButton.text = getString(R.string.continue_test)
          testButton.textColor = ContextCompat.getColor(holder.view.context, R.color.blue_text)
        }
        2 -> {
          testButton.text = getString(R.string.retest)
          testButton.textColor = ContextCompat.getColor(holder.view.context, R.color.color_price)
        }
      }

      // highestScore is turned into a string and fed to the score format.
      testScoreTextView.text = getString(R.string.score, sectionTest.highestScore.toString())

      testButton.setOnClickListener {

        if (sectionTest.allowTest) {
          // A remainExamTimes of 0 means no attempts are left; a positive value or -1 lets the
          // test start (for example 3 or -1), and any other negative value does nothing on click.
          if (sectionTest.remainExamTimes == 0) {
            Toast.makeText(
                requireActivity(), R.string.the_number_of_exams_has_been_used_up,
                Toast.LENGTH_SHORT
            )
                .show()
          } else if (sectionTest.remainExamTimes > 0 || sectionTest.remainExamTimes == -1) {
            // These fields are stored before a possible face check so that onActivityResult can
            // open the same section afterwards.
            selectedSectionId = sectionTest.id
            selectedSectionName = sectionTest.name
            // Only needFaceVerify 1 requires liveness first; every other value opens the test
            // straight away.
            if (sectionTest.needFaceVerify == 1) {
              goToFaceVerify(sectionTest.id)
            } else {
              goToSectionTest(holder.view.context, sectionTest.id, sectionTest.name)
            }
          }
        } else {
          Toast.makeText(
              requireActivity(),
              getString(R.string.complete_the_chapter_study_before_you_can_take_the_exam,
                  sectionTest.name),
              Toast.LENGTH_SHORT
          ).show()
        }
      }
    }

    override fun getItemCount(): Int {
      return data.size
    }
  }

  /**
   * The default implementation above is also called at the end of each load, so any replacement
   * changes how that reload unlocks tests.
   */
  interface OnSectionVideosStatusChangeListener {
    fun onSectionVideosStatusChanged(sectionVideos: List<TaoCourseInfoActivity.Video>)
  }

  inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view)

  companion object {

    private const val courseIdKey = "courseIdKey"
    private const val packageIdKey = "packageIdKey"
    private const val resourceIdKey = "resourceIdKey"
    private const val studyIdKey = "studyIdKey"

    /**
     * Only the four ids go into arguments; the video list is set as a field, and a null list keeps
     * the empty default.
     */
    @JvmStatic
    fun newInstance(
        courseId: String,
        packageId: String,
        resourceId: String,
        studyId: String,
        sectionVideoList: List<TaoCourseInfoActivity.Video>?
    ) =
        TaoCourseSectionTestFragment().apply {
          sectionVideoList?.let {
            sectionVideos = it
          }
          arguments = Bundle().apply {
            putString(courseIdKey, courseId)
            putString(packageIdKey, packageId)
            putString(resourceIdKey, resourceId)
            putString(studyIdKey, studyId)
          }
        }
  }
}
