/*
 * Lets the user pick a platform before entering the main screen. initData fetches the platform
 * list into platformIdList, which PlatformAdapter shows, and each resume reads the clipboard for a
 * JSON platform id to preselect. The fetch and the clipboard read can finish in either order:
 * whichever runs second applies defaultPlatformId to the list. Confirming stores the chosen id in
 * GlobalCache, the network default args and preferences, then opens MainActivity.
 */
package com.ixdalio.rx.activity

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ixdalio.qx.R
import com.ixdalio.rx.GlobalCache
import com.ixdalio.rx.adapter.PlatformAdapter
import com.ixdalio.rx.base.BaseActivity
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.app.ClipboardPlatformId
import com.ixdalio.rx.network.user.ApiUser
import com.ixdalio.rx.network.user.PlatformId
import com.ixdalio.rx.network.user.PlatformIdModel
import com.ixdalio.rx.utils.PreferenceUtils
import com.ixdalio.rx.utils.ToastUtils
import com.google.gson.Gson

import java.util.ArrayList

class SelectPlatformActivity : BaseActivity(), View.OnClickListener {

    /**
     * Platform id parsed from the clipboard; it stays -1 until a clipboard id has been parsed.
     */
    var defaultPlatformId = -1

    /**
     * Passed to PlatformAdapter at creation; entries are added and re-flagged in place, then the
     * adapter is notified.
     */
    var platformIdList = ArrayList<PlatformId>()

    var selectPlatformAdapter: PlatformAdapter? = null

    /**
     * Null until a row is tapped or matches defaultPlatformId; the confirm button refuses to go on
     * while it is null.
     */
    private var selectedPlatformId: PlatformId? = null

    var clipboardManager: ClipboardManager? = null

    override fun initTitleBar() {
        commonTitleTv?.text = getText(R.string.platform_selection)
        findViewById<TextView>(R.id.next_button)?.visibility = View.VISIBLE
        findViewById<TextView>(R.id.next_button)?.text = getText(R.string.confirm)
        findViewById<TextView>(R.id.next_button)?.setOnClickListener(this)
        // With no click listener and an empty ColorDrawable as its icon, the toolbar offers no
        // usable back navigation on this screen.
        toolbar.setNavigationOnClickListener(null)
        toolbar.navigationIcon = ColorDrawable()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_select_platform
    }

    override fun initSubView() {
        initSelectPlatformRecyclerView()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, after the decor view handles its queued work, so a clipboard
        // changed while the app was in the background is read again.
        window.decorView.post {
            runOnUiThread {
                readClipboard()
            }
        }
    }

    // The clipboard may hold JSON naming a web platform id to preselect.
    private fun readClipboard() {
        clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
        val gs = Gson()
        clipboardManager ?: return

        if (clipboardManager?.hasPrimaryClip() == true) {

            val clipData = clipboardManager?.primaryClip
            clipData ?: return

            if (clipData.itemCount > 0) {
                val item = clipData.getItemAt(0)
                // Any parse failure, such as clipboard text that is not this JSON, is swallowed
                // and leaves the current selection as it was.
                try {
                    val clipboardPlatformId: ClipboardPlatformId =
                        gs.fromJson(item.text.toString(), ClipboardPlatformId::class.java)
                    defaultPlatformId = clipboardPlatformId.webPlatformId
                    // If the fetch has not finished yet, defaultPlatformId stays stored and
                    // requestPlatformIds applies it when the list arrives.
                    if (platformIdList.isEmpty()) {
                        return
                    }
                    for (id in platformIdList) {
                        // With ids 3, 5 and 8 and a clipboard id of 5, only the second row gets
                        // select = true and becomes selectedPlatformId. If no id matches, every
                        // row is cleared but selectedPlatformId keeps its previous value.
                        id.select = id.id == defaultPlatformId
                        if (id.id == defaultPlatformId) {
                            selectedPlatformId = id
                        }
                    }
                    selectPlatformAdapter?.notifyDataSetChanged()
                } catch (e: Exception) {

                }
            }

        }
    }

    private fun initSelectPlatformRecyclerView() {
        selectPlatformAdapter =
            PlatformAdapter(platformIdList) { parent, view, position, id ->
                platformIdList[position].select = true
                selectedPlatformId = platformIdList[position]
                // Recomputes every row's flag from the tapped id, so the previous choice is
                // cleared; rows sharing that id would all show as selected.
                for (i in platformIdList) {
                    i.select = i.id == selectedPlatformId?.id
                }
                selectPlatformAdapter?.notifyDataSetChanged()
            }
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = RecyclerView.VERTICAL
        findViewById<RecyclerView>(R.id.selectPlatformRecyclerView).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.selectPlatformRecyclerView).adapter = selectPlatformAdapter
        selectPlatformAdapter?.notifyDataSetChanged()
    }


    override fun initData() {
        requestPlatformIds()
    }

    private fun requestPlatformIds() {
        ApiUser.platformIds(object : Network.OnResponseModelListener<PlatformIdModel> {
            override fun onSuccess(model: PlatformIdModel?) {
                model ?: return
                val data = model.data ?: return
                // Rows are flagged before they join platformIdList, so a clipboard id read before
                // the response preselects the matching row.
                for (i in data) {
                    if (i.id == defaultPlatformId) {
                        i.select = true
                        selectedPlatformId = i
                    }
                }
                platformIdList.addAll(data)
                runOnUiThread {
                    selectPlatformAdapter?.notifyDataSetChanged()
                    Log.d("SelectPlatformActivity", "平台数量" + platformIdList.size)
                }
            }

            override fun onFailure(status: Int, message: String) {
                ToastUtils.showToast(this@SelectPlatformActivity, message)
            }

            override fun onError(message: String) {
                ToastUtils.showToast(this@SelectPlatformActivity, message)
            }

        })
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            com.ixdalio.app.zyjnts.hebei.xingtai.R.id.next_button -> {
                if (selectedPlatformId == null) {
                    Toast.makeText(context, "请选择一个平台", Toast.LENGTH_LONG).show()
                    return
                }
                // Choosing platform 7 stores 7 in GlobalCache, makes the default args carry
                // "webPlatformId" to "7" with empty user ids, and saves 7 in preferences before
                // MainActivity opens.
                GlobalCache.getInstance().platformId = selectedPlatformId!!.id
                Network.getNetworkConfig().setDefaultArgs {
                    hashMapOf(
                        "user_id" to "",
                        "userId" to "",
                        "webPlatformId" to GlobalCache.getInstance().platformId.toString()
                    )
                }
                PreferenceUtils(this).savePlatformId(GlobalCache.getInstance().platformId)
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            }
        }
    }
}
