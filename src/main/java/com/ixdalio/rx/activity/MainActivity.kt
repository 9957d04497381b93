/*
 * Hosts UserFragment in R.id.main_container and feeds it extra rows: ads inserted after the header
 * and document columns appended at the end, each from its own request. On start it also fetches
 * the platform switches into PreferenceUtils. It listens for LOGIN_ACTION and LOGOUT_ACTION to
 * reset the default request arguments and rebuild the fragment. onResume shows the login popup
 * whenever nobody is signed in and the popup is not already up.
 */
package com.ixdalio.rx.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.ixdalio.qx.R
import com.ixdalio.rx.GlobalCache
import com.ixdalio.rx.fragment.UserFragment
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.ad.AdModel
import com.ixdalio.rx.network.ad.ApiAd
import com.ixdalio.rx.network.app.ApiApp
import com.ixdalio.rx.network.app.PlatformConfigModel
import com.ixdalio.rx.network.document.ApiDocument
import com.ixdalio.rx.network.document.DocumentColumn
import com.ixdalio.rx.utils.PreferenceUtils
import com.ixdalio.rx.utils.ToastUtils
import com.ixdalio.rx.utils.UserManager
import com.ixdalio.rx.view.LoginPopMenuNew

/**
 * The main screen every start reaches: the place of the Mine tab (UserFragment). It loads the chosen platform's switches into
 * PreferenceUtils, which the other screens read. With nobody signed in it offers the login popup; on each login and logout
 * (LOGIN_ACTION, LOGOUT_ACTION) the requests follow the stored user and the Mine tab is shown afresh, with the ads and
 * document columns it lists after its header.
 */
class MainActivity : AppCompatActivity() {

    companion object {
        private const val LOGIN_POP = "login_pop"
    }

    /**
     * Registered in onCreate and unregistered in onDestroy, so it runs only while this activity
     * exists.
     */
    private val loginReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Rebuilds the default arguments from the user stored now, in the same shape
            // RxApplication sets at start.
            Network.networkConfig.setDefaultArgs {
                val userId = UserManager.getUserId(this@MainActivity)
                hashMapOf("user_id" to userId, "userId" to userId, "webPlatformId" to GlobalCache.instance.platformId.toString())
            }
            showUserFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        if (savedInstanceState == null) {
            // A fresh start builds a new fragment; after recreation the restored fragment is kept
            // and its rows are requested again.
            showUserFragment()
        } else {
            loadRows(supportFragmentManager.findFragmentById(R.id.main_container) as UserFragment)
        }
        loadPlatformConfig()
        val filter = IntentFilter().apply {
            addAction("LOGIN_ACTION")
            addAction("LOGOUT_ACTION")
        }
        // Android 13 added the exported flag for receivers, and RECEIVER_NOT_EXPORTED limits this
        // one to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(loginReceiver, filter, RECEIVER_NOT_EXPORTED)
        else registerReceiver(loginReceiver, filter)
    }

    override fun onResume() {
        super.onResume()
        // Checking the tag stops a second popup from opening on each resume while one is already
        // showing.
        if (!UserManager.isLogin(this) && supportFragmentManager.findFragmentByTag(LOGIN_POP) == null) {
            LoginPopMenuNew.newInstance().show(supportFragmentManager, LOGIN_POP)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(loginReceiver)
    }

    private fun showUserFragment() {
        val fragment = UserFragment.newInstance()
        // A login or logout may come while another screen covers this one.
        supportFragmentManager.beginTransaction()
            .replace(R.id.main_container, fragment)
            .commitAllowingStateLoss()
        loadRows(fragment)
    }

    /** Adds the Mine tab's ads and the platform's document columns after its header, the ads first. */
    private fun loadRows(fragment: UserFragment) {
        ApiAd.mine(object : Network.OnResponseListListener<AdModel> {
            override fun onSuccess(result: List<AdModel>?) {
                // The insert index is min(size, 1), so ads go right after the header, or at 0 in
                // an empty list. For example, a header plus three columns gives index 1. A null
                // result adds nothing.
                fragment.list.addAll(fragment.list.size.coerceAtMost(1), result ?: return)
                // The safe call skips notifying when the fragment has no adapter; the rows are
                // still in its list.
                fragment.adapter?.notifyDataSetChanged()
            }

            override fun onFailure(status: Int, message: String) {
                ToastUtils.showToast(this@MainActivity, message)
            }

            override fun onError(message: String) {
                ToastUtils.showToast(this@MainActivity, message)
            }
        })
        ApiDocument.columns(object : Network.OnResponseListListener<DocumentColumn> {
            override fun onSuccess(result: List<DocumentColumn>?) {
                // Columns go at the end, so they follow the ads whichever response comes first.
                fragment.list.addAll(result ?: return)
                fragment.adapter?.notifyDataSetChanged()
            }

            override fun onFailure(status: Int, message: String) {
                ToastUtils.showToast(this@MainActivity, message)
            }

            override fun onError(message: String) {
                ToastUtils.showToast(this@MainActivity, message)
            }
        })
    }

    private fun loadPlatformConfig() {
        ApiApp.platformConfig(object : Network.OnResponseModelListener<PlatformConfigModel> {
            override fun onSuccess(model: PlatformConfigModel?) {
                model ?: return
                // Each start overwrites the stored switches with the server's values; on failure
                // the previous values stay.
                PreferenceUtils(this@MainActivity).apply {
                    isEnableRegister = model.enableRegister
                    isEnableVerifyFace = model.enableVerifyFace
                    isEnableLoginVerifyFace = model.enableLoginVerifyFace
                    isEnableUserType = model.enableUserType
                    isLearnInOrder = model.learnInOrder
                    isEnableAutoPlayNext = model.enableAutoPlayNext
                }
            }

            override fun onFailure(status: Int, message: String) {
                ToastUtils.showToast(this@MainActivity, message)
            }

            override fun onError(message: String) {
                ToastUtils.showToast(this@MainActivity, message)
            }
        })
    }
}
