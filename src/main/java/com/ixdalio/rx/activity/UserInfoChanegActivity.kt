/*
 * One screen edits two profile fields. The changeType extra picks the title, the starting text and
 * which argument of updateInfo carries the new value. The answer replaces the stored user before
 * the screen closes.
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
import com.ixdalio.rx.utils.UserManager

/**
 * Edits one field of the profile, by the "changeType" extra: 9995 the nickname, 9992 the
 * signature. Saves it through ApiUser.updateInfo and stores the user the server answers.
 */
class UserInfoChanegActivity : BaseActivity() {

    /**
     * Read from the intent on each use; a missing extra means the nickname, and any value other
     * than 9995, not only 9992, means the signature.
     */
    private val isNickname get() = intent.getIntExtra("changeType", 9995) == 9995

    override fun getLayoutId(): Int = R.layout.activity_user_info_change

    override fun initTitleBar() {
        commonTitleTv?.text = if (isNickname) "修改昵称" else "修改个性签名"
    }

    override fun initData() {
        val edit = findViewById<EditText>(R.id.userInfoChangeEdit)
        // Starts from the value UserManager holds for the chosen field.
        edit.setText(if (isNickname) UserManager.getNickName(this) else UserManager.getSignature(this))
        findViewById<Button>(R.id.userInfoChangeSave).setOnClickListener {
            val value = edit.text.toString().trim()
            // The value goes second for a nickname or third for a signature, with the other of the
            // two left empty; the remaining fields are empty strings or null.
            ApiUser.updateInfo(UserManager.getLoginName(this), if (isNickname) value else "", if (isNickname) "" else value,
                "", "", "", null, null, null, null, null,
                object : Network.OnResponseModelListener<UserModel.UserInfoModel> {
                    override fun onSuccess(model: UserModel.UserInfoModel?) {
                        // A null model still reports success and closes the screen, without
                        // touching the stored user.
                        model?.let { UserManager.setUser(this@UserInfoChanegActivity, it) }
                        ToastUtils.showToast(this@UserInfoChanegActivity, getString(R.string.modify_success))
                        finish()
                    }

                    override fun onFailure(status: Int, message: String) {
                        ToastUtils.showToast(this@UserInfoChanegActivity, message)
                    }

                    override fun onError(message: String) {
                        ToastUtils.showToast(this@UserInfoChanegActivity, message)
                    }
                })
        }
    }
}
