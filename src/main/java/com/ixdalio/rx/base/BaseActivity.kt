package com.ixdalio.rx.base

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.inputmethod.InputMethodManager
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ixdalio.qx.R
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.view.LoadingViewDialog
import java.lang.reflect.Type

/**
 * The app's screens: a title bar (back arrow, title, an optional right-hand button) over the
 * screen's own layout. Each screen fills in the title bar, its views, then its data.
 */
abstract class BaseActivity : AppCompatActivity() {

    val context: Context
        get() = this

    lateinit var toolbar: Toolbar

    var commonTitleTv: TextView? = null

    private var loadingDialog: LoadingViewDialog? = null

    abstract fun getLayoutId(): Int

    open fun initTitleBar() {}

    open fun initSubView() {}

    open fun initData() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_base)
        val content = findViewById<FrameLayout>(R.id.base_content)
        if (getLayoutId() != 0) {
            LayoutInflater.from(this).inflate(getLayoutId(), content, true)
        }
        toolbar = findViewById(R.id.toolbar)
        commonTitleTv = findViewById(R.id.common_title_tv)
        toolbar.setNavigationIcon(R.drawable.ic_back)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        initTitleBar()
        initSubView()
        initData()
    }

    fun showLoading() {
        if (loadingDialog != null || supportFragmentManager.isStateSaved) return
        loadingDialog = LoadingViewDialog().also { it.show(supportFragmentManager, "loading") }
    }

    fun hideLoading() {
        loadingDialog?.let { if (it.isAdded) it.dismissAllowingStateLoss() }
        loadingDialog = null
    }

    open fun hideSoftInput() {
        val manager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        currentFocus?.let { manager?.hideSoftInputFromWindow(it.windowToken, 0) }
    }

    // A paged list: its refresh spinner, items and adapter, and the answer's list (under
    // listKey, of listType) that fills it. listPage is the page asked for last: 1 replaces the
    // items, a later one appends.
    private var listSwipe: SwipeRefreshLayout? = null
    private var listItems: MutableList<Any?>? = null
    private var listAdapter: BaseAdapter? = null
    var listKey: String = "list"
    var listType: Type? = null
    private var listPage = 1
    private var listLoading = false

    /** Sets the paged list that [refreshAndLoadMoreListener] fills, as page 1 first. */
    @Suppress("UNCHECKED_CAST")
    fun <T> initListWrapper(swipe: SwipeRefreshLayout, list: ListView, items: MutableList<T>, adapter: BaseAdapter, key: String, type: Type) {
        listSwipe = swipe
        listItems = items as MutableList<Any?>
        listAdapter = adapter
        listKey = key
        listType = type
        listPage = 1
        listLoading = true
    }

    /** The answer of one page of the list set by [initListWrapper]. */
    val refreshAndLoadMoreListener: Network.OnResponseListListener<*> = object : Network.OnResponseListListener<Any?> {
        override fun onSuccess(result: List<Any?>?) {
            listItems?.let { items ->
                if (listPage == 1) items.clear()
                result?.let { items.addAll(it) }
            }
            listAdapter?.notifyDataSetChanged()
            done()
        }

        override fun onFailure(status: Int, message: String) {
            done()
        }

        override fun onError(message: String) {
            done()
        }

        private fun done() {
            listLoading = false
            listSwipe?.isRefreshing = false
        }
    }

    /**
     * A paged list's pull to refresh (page 1 again) and load more (the next page, once the list
     * has stopped at its end and no page is loading). A subclass asks for the page; [onScroll] is
     * its hook for each scroll.
     */
    open inner class MoreRefreshListener : SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener {

        override fun onRefresh() {
            listPage = 1
            listLoading = true
        }

        open fun onLoadMore() {
            listPage++
            listLoading = true
        }

        override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && !listLoading &&
                view.count > 0 && view.lastVisiblePosition >= view.count - 1) {
                onLoadMore()
            }
        }

        override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        }
    }
}
