/*
 * Reads the trimmed number from the edit field, checks it with Tool.isMobileNumber, and sends it
 * only if it passes; the server's answer decides what happens next. It relies on BaseActivity
 * inflating the layout before initData runs, so the views it looks up already exist.
 */
package com.ixdalio.rx.activity

import android.widget.Button
import android.widget.EditText
import com.ixdalio.qx.R
import com.ixdalio.rx.base.BaseActivity
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.user.ApiUser
import com.ixdalio.rx.network.user.UserModel
import com.ixdalio.rx.utils.ToastUtils
import com.ixdalio.rx.utils.Tool
import com.ixdalio.rx.utils.UserManager

/**
 * Changes the signed-in user's mobile, as UserInfoChanegActivity changes the nickname: saved through ApiUser.updateInfo
 * and the user the server answers stored.
 */
class MobileChangeActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_user_info_change

    override fun initTitleBar() {
        commonTitleTv?.text = "修改手机号"
    }

    override fun initData() {
        val edit = findViewById<EditText>(R.id.userInfoChangeEdit)
        // The field starts from the number UserManager holds, so the user edits the current value.
        edit.setText(UserManager.getMobile(this))
        findViewById<Button>(R.id.userInfoChangeSave).setOnClickListener {
            val mobile = edit.text.toString().trim()
            // A rejected number shows a toast and returns before any request, so nothing is sent.
            if (!Tool.isMobileNumber(mobile)) {
                ToastUtils.showToast(this, getString(R.string.user_change_right_mobile))
                return@setOnClickListener
            }
            // The number goes in the sixth argument; every other field is passed as an empty
            // string or null.
            ApiUser.updateInfo(UserManager.getLoginName(this), "", "", "", "", mobile, null, null, null, null, null,
                object : Network.OnResponseModelListener<UserModel.UserInfoModel> {
                    override fun onSuccess(model: UserModel.UserInfoModel?) {
                        // A null model still shows success and closes the screen, but the stored
                        // user is left unchanged.
                        model?.let { UserManager.setUser(this@MobileChangeActivity, it) }
                        ToastUtils.showToast(this@MobileChangeActivity, getString(R.string.modify_success))
                        finish()
                    }

                    // Both failure paths only show the message and keep the screen open, so the
                    // user can try again.
                    override fun onFailure(status: Int, message: String) {
                        ToastUtils.showToast(this@MobileChangeActivity, message)
                    }

                    override fun onError(message: String) {
                        ToastUtils.showToast(this@MobileChangeActivity, message)
                    }
                })
        }
    }
}
