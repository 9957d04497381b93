package com.ixdalio.rx.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.ixdalio.qx.R
import com.ixdalio.rx.fragment.UserFragment
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.app.ApiApp
import com.ixdalio.rx.network.app.PlatformConfigModel
import com.ixdalio.rx.utils.PreferenceUtils
import com.ixdalio.rx.utils.ToastUtils

/**
 * The main screen every start reaches: the place of the Mine tab (UserFragment). It loads the chosen platform's switches into
 * PreferenceUtils, which the other screens read.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.main_container, UserFragment.newInstance())
                .commit()
        }
        loadPlatformConfig()
    }

    private fun loadPlatformConfig() {
        ApiApp.platformConfig(object : Network.OnResponseModelListener<PlatformConfigModel> {
            override fun onSuccess(model: PlatformConfigModel?) {
                model ?: return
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
