/*
 * Shows and edits the signed-in user's profile: avatar, nickname, username, gender, signature,
 * mobile, linked accounts, ID card status, user type and active platform. initData takes one of
 * two paths. With no stored login name it shows a toast and the default avatar. Otherwise it
 * registers the user-type launcher and fills the rows from UserManager. Click handlers are wired
 * in both cases. onResume repeats the fill, so edits made on other screens appear on return.
 * Avatar, gender and platform changes go to ApiUser, and each successful reply replaces the stored
 * user through UserManager.setUser.
 */
package com.ixdalio.rx.activity

import android.content.Intent
import android.graphics.Bitmap
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts

import com.ixdalio.qx.R
import com.ixdalio.rx.base.BaseActivity
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.user.ApiUser
import com.ixdalio.rx.network.user.UserModel
import com.ixdalio.rx.utils.NetUtil
import com.ixdalio.rx.utils.PreferenceUtils
import com.ixdalio.rx.utils.ToastUtils
import com.ixdalio.rx.utils.Tool
import com.ixdalio.rx.utils.UserManager
import com.ixdalio.rx.view.RoundImageView
import com.ixdalio.rx.view.SelectGenderView
import com.ixdalio.rx.view.SelectPlatformView
import com.longsichao.app.rx.base.image.BaseImage

class UserInfoSettingActivity : BaseActivity() {

    companion object {
        private const val TAG = "UserInfoSettingActivity"
    }

    /**
     * Registered only in the logged-in branch of initData. Its result callback is empty, so the
     * user-type status is refreshed by initViewData on resume rather than from the returned
     * result.
     */
    private var selectUserTypeActivityResultLauncher: ActivityResultLauncher<Intent>? = null

    /**
     * Reads the lateinit property through its reference, so the check never throws
     * UninitializedPropertyAccessException even before initViewData has assigned it.
     */
    private fun isPreferencesUtilInitialized(): Boolean {
        return ::preferencesUtil.isInitialized
    }

    /**
     * Recreated at the start of every initViewData call, so each refresh reads preferences through
     * a new instance.
     */
    private lateinit var preferencesUtil: PreferenceUtils
    override fun getLayoutId(): Int {
        return R.layout.activity_userinfo_setting
    }

    override fun initTitleBar() {

    }

    override fun initSubView() {
    }

    /**
     * An empty login name marks the no-user case. That branch skips the view fill and launcher
     * registration but still runs setupClick, whose handlers mostly re-check isLogin themselves.
     */
    override fun initData() {
        commonTitleTv?.text = "个人中心"
        if (TextUtils.isEmpty(UserManager.getLoginName(this.context))) {
            ToastUtils.showToast(this.context, getString(R.string.userinfo_is_null_lable))
            val userImgView = findViewById<RoundImageView>(R.id.user_header_image)
            userImgView.setBackgroundResource(R.drawable.user_default_avatar)
        } else {
            // When this branch is skipped, the launcher stays null, and the user-type click
            // listener (set in initViewData) is never installed.
            selectUserTypeActivityResultLauncher =
                registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }
            initViewData()
            initPlatform()
        }
        setupClick()
    }


    /**
     * Called from initData, onResume and a successful avatar upload. Each call re-reads
     * UserManager and rewrites every label, so repeated calls are harmless apart from replacing
     * preferencesUtil and the user-type click listener.
     */
    private fun initViewData() {
        preferencesUtil = PreferenceUtils(this)
        if (bitmap != null) {
            val userImgView = findViewById<RoundImageView>(R.id.user_header_image)
            userImgView.setImageBitmap(bitmap)
        }
        val userImgView = findViewById<RoundImageView>(R.id.user_header_image)
        // The avatar is always set from the stored URL, whether or not a bitmap was applied just
        // above.
        BaseImage.setAvatar(UserManager.getAvatarUrl(this.context), userImgView)

        val nicknameTv = findViewById<TextView>(R.id.nickname_label)
        nicknameTv.text = Tool.getStringButNum(UserManager.getNickName(this.context))
        // Internal users see their login name in the username row. Everyone else sees the mobile
        // number, which then also appears in the mobile row.
        if (UserManager.isInternal(this.context)) {
            val usernameTv = findViewById<TextView>(R.id.username_label)
            usernameTv.text = UserManager.getLoginName(this.context)
        } else {
            val usernameTv = findViewById<TextView>(R.id.username_label)
            usernameTv.text = UserManager.getMobile(this.context)
        }

        val sexTv = findViewById<TextView>(R.id.sex_label)
        sexTv.text = Tool.getStringButNum(Tool.getUserGender(UserManager.getSex(this.context)))

        val signTv = findViewById<TextView>(R.id.signtitle_label)
        signTv.text = Tool.getStringButNum(UserManager.getSignature(this.context))

        val mobileTv = findViewById<TextView>(R.id.mobile_label)
        mobileTv.text = Tool.getStringButNum(UserManager.getMobile(this.context))

        val serviceAccountList = UserManager.getUser(this).accountList
        // The accounts row is hidden for a null or empty list. Nothing here sets it back to
        // VISIBLE, so once hidden it stays hidden while this activity lives.
        if (serviceAccountList == null || serviceAccountList.isEmpty()) {
            val serviceSubAccountRelativeLayout = findViewById<RelativeLayout>(R.id.sub_service_account)
            serviceSubAccountRelativeLayout.visibility = View.GONE
        }

        val uploadIdCard = UserManager.getUser(this).uploadIdCard
        // Only the value 1 shows the ID card row. The status becomes "uploaded" only when both the
        // front and back image URLs are non-empty; otherwise the text keeps whatever the layout or
        // the upload result last set.
        if (uploadIdCard == 1) {
            val uploadIdCardLayout = findViewById<RelativeLayout>(R.id.sub_id_card)
            uploadIdCardLayout.visibility = View.VISIBLE
            if (UserManager.getIdCardFrontImageUrl(this.context).isNotEmpty()
                && UserManager.getIdCardBackImageUrl(this.context).isNotEmpty()
            ) {
                val uploadIdCardTv = findViewById<TextView>(R.id.sub_id_card_status)
                uploadIdCardTv.text = getText(R.string.uploaded)
            }
        }

        // The user-type row appears only when the preference flag is on. "Click to select" shows
        // for a null or empty type, and "selected" shows otherwise.
        if (isPreferencesUtilInitialized() && preferencesUtil.isEnableUserType) {
            findViewById<RelativeLayout>(R.id.sub_user_type).visibility = View.VISIBLE
            // Captured at the time of this call. Because the listener below is replaced on each
            // refresh, the extra sent always matches the last loaded user.
            val userType = UserManager.getUser(this).userType

            if (userType.isNullOrEmpty()) {
                findViewById<TextView>(R.id.sub_user_type_status).text = getText(R.string.click_to_select)
            } else {
                findViewById<TextView>(R.id.sub_user_type_status).text = getText(R.string.selected)
            }
            findViewById<RelativeLayout>(R.id.sub_user_type).setOnClickListener {
                // When the launcher is null, a click does nothing.
                selectUserTypeActivityResultLauncher?.let { result ->
                    val intent = Intent(this, SelectUserTypeActivity::class.java)
                    intent.putExtra("userType", userType)
                    result.launch(intent)
                }
            }
        }

    }

    private var bitmap: Bitmap? = null
    /**
     * Filled by initPlatform, read by the platform dialog, and updated by that dialog's callback
     * together with curPlatformId.
     */
    private var platforms: List<UserModel.PlatformIdsModel>? = null
    private var curPlatformId: String? = null

    /**
     * The platform row is shown only when there is more than one platform. For example, a size of
     * 1 keeps it hidden, and a size of 2 shows it with the active platform's name.
     */
    private fun initPlatform() {
        platforms = UserManager.getPlatform(this.context)
        val subServicePlatform = findViewById<RelativeLayout>(R.id.sub_service_platform)
        subServicePlatform.visibility = View.GONE
        if (platforms != null && platforms!!.size > 1) {
            subServicePlatform.visibility = View.VISIBLE
            curPlatformId = UserManager.getActivePlatform(this.context)
            var curPlatformName: String? = null
            // If several models match, the last match wins. If none match, the label gets null and
            // shows empty.
            for (model in platforms!!) {
                if (curPlatformId == model.platformId) {
                    curPlatformName = model.platformName
                }
            }
            val platformLabel = findViewById<TextView>(R.id.platform_label)
            platformLabel.text = curPlatformName
        }
    }


    /**
     * Runs once, from initData, whichever branch was taken. Apart from the ID card row, each
     * handler checks isLogin at click time.
     */
    private fun setupClick() {
        val userService = findViewById<RelativeLayout>(R.id.sub_service_user)
        userService.setOnClickListener {
            if (UserManager.isLogin(this.context)) {
                // Only the first picked item is used, cast to String as the avatar value. An empty
                // result is only logged.
                BaseImage.openGalleryForAvatar(this.context) { result ->
                    if (result.isNotEmpty()) {
                        updateAvatar(result[0] as String)
                    } else {
                        Log.d(TAG, "OnImageResult: no result")
                    }
                }
            }
        }

        val user = UserManager.getUser(this)
        val uploadIdCard = user.uploadIdCard

        // This repeats the visibility rule from initViewData so the row also appears in the
        // no-user branch.
        if (uploadIdCard == 1) {
            findViewById<RelativeLayout>(R.id.sub_id_card).visibility = View.VISIBLE
        }

        // Without data the status is left unchanged. A missing "upload" extra counts as false and
        // shows "not uploaded".
        val activityResultLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                // 17 is the result code returned after the ID card upload screen
                if (result.resultCode == 17) {

                    result.data?.let {
                        if (it.getBooleanExtra("upload", false)) {
                            val uploadIdCardTv = findViewById<TextView>(R.id.sub_id_card_status)
                            uploadIdCardTv.text = getText(R.string.uploaded)
                        } else {
                            val uploadIdCardTv = findViewById<TextView>(R.id.sub_id_card_status)
                            uploadIdCardTv.text = getText(R.string.not_upload)
                        }
                    }

                }
            }

        // This click has no login check. The caller's simple class name is sent as "from".
        findViewById<RelativeLayout>(R.id.sub_id_card).setOnClickListener {
            val intent = Intent(this, UploadIdCardActivity::class.java)
            intent.putExtra("from", this::class.simpleName)
            activityResultLauncher.launch(intent)
        }

        val nicknameService = findViewById<RelativeLayout>(R.id.sub_service_nickname)
        // The numeric codes here and for the signature row are passed unchanged as the changeType
        // extra.
        nicknameService.setOnClickListener { if (UserManager.isLogin(this.context)) jumpChangeActivity(9995) }

        val platformService = findViewById<RelativeLayout>(R.id.sub_service_platform)
        platformService.setOnClickListener {
            if (UserManager.isLogin(this.context))
                // The label and curPlatformId change before the request is sent. onFailure and
                // onError in switchPlatform only show a toast, so they leave both at the new
                // value.
                SelectPlatformView(this, curPlatformId, platforms) { name: String, id: String ->
                    val platformLabel = findViewById<TextView>(R.id.platform_label)
                    platformLabel.text = name
                    curPlatformId = id
                    switchPlatform(id)
                }.show()
        }

        val sexService = findViewById<RelativeLayout>(R.id.sub_service_sex)
        sexService.setOnClickListener {
            if (UserManager.isLogin(this.context)) {
                // Seeds the dialog from the label currently shown. The listeners then store 0 for
                // male and 1 for female and update the label before requestCharge sends the
                // change.
                gender = Tool.getUserGenderRes(findViewById<TextView>(R.id.sex_label).text.toString())
                SelectGenderView(this, gender, object : SelectGenderView.OnGenderChangeListener {
                    override fun onMaleChecked() {
                        gender = 0
                        (findViewById<TextView>(R.id.sex_label)).text = "男"
                        requestCharge("男")
                    }

                    override fun onFemaleChecked() {
                        gender = 1
                        (findViewById<TextView>(R.id.sex_label)).text = "女"
                        requestCharge("女")
                    }
                }).show()
            }
        }
        val signService = findViewById<RelativeLayout>(R.id.sub_service_signtitle)
        signService.setOnClickListener { if (UserManager.isLogin(this.context)) jumpChangeActivity(9992) }

        val mobileService = findViewById<RelativeLayout>(R.id.sub_service_mobile)
        mobileService.setOnClickListener {
            if (UserManager.isLogin(this.context)) {
                val intent = Intent(this, MobileChangeActivity::class.java)
                startActivity(intent)
            }
        }

        val serviceAccount = findViewById<RelativeLayout>(R.id.sub_service_account)
        serviceAccount.setOnClickListener {
            if (UserManager.isLogin(this.context)) {
                val intent = Intent(this, SwitchAccountActivity::class.java)
                startActivity(intent)
            }
        }
    }

    /**
     * Holds the last gender choice: 0 for male, 1 for female, or whatever Tool.getUserGenderRes
     * returned for the label.
     */
    internal var gender = 0
    /**
     * Refreshes only when a login name is stored, so screens opened from here are reflected on
     * return. The avatar is loaded here and again inside initViewData.
     */
    override fun onResume() {
        super.onResume()
        if (!TextUtils.isEmpty(UserManager.getLoginName(this.context))) {
            val userImgView = findViewById<RoundImageView>(R.id.user_header_image)
            BaseImage.setAvatar(UserManager.getAvatarUrl(this.context), userImgView)
            initViewData()
            initPlatform()
        }
    }

    /**
     * Callers already checked isLogin. This check repeats it, so the method is also safe to call
     * directly.
     */
    private fun jumpChangeActivity(type: Int) {
        if (UserManager.isLogin(this.context)) {
            val mIntent = Intent(this, UserInfoChanegActivity::class.java)
            mIntent.putExtra("changeType", type)
            startActivity(mIntent)
        }
    }

    /**
     * The progress bar stays visible until one of the three callbacks hides it. Success stores the
     * returned user, if any, and refills every row. Failure and error show the server message.
     */
    private fun updateAvatar(avatar: String) {
        val loading = findViewById<ProgressBar>(R.id.user_header_pb)
        loading.visibility = View.VISIBLE
        ApiUser.updateAvatar(UserManager.getLoginName(this.context), avatar, object
            : Network.OnResponseModelListener<UserModel.UserInfoModel> {
            override fun onSuccess(model: UserModel.UserInfoModel?) {
                val loading = findViewById<ProgressBar>(R.id.user_header_pb)
                loading.visibility = View.GONE
                model?.let { UserManager.setUser(this@UserInfoSettingActivity.context, it) }
                initViewData()
                initPlatform()
            }

            override fun onFailure(status: Int, message: String) {
                Log.d(TAG, "onFailure: $status $message")
                val loading = findViewById<ProgressBar>(R.id.user_header_pb)
                loading.visibility = View.GONE
                ToastUtils.showToast(this@UserInfoSettingActivity.context, message)
            }

            override fun onError(message: String) {
                Log.d(TAG, "onError: $message")
                val loading = findViewById<ProgressBar>(R.id.user_header_pb)
                loading.visibility = View.GONE
                ToastUtils.showToast(this@UserInfoSettingActivity.context, message)
            }

        })
    }

    /**
     * Maps "男" to "M" and any other text to "F". Without network it shows a toast and sends
     * nothing, and the label already changed by the listener stays as it is.
     */
    fun requestCharge(newSex: String) {
        val tempSex: String = if (Tool.isTwoStringEqual("男", newSex)) {
            "M"
        } else "F"
        if (NetUtil.isNetworkAvalibleService(this.context)) {
            showLoading()
            ApiUser.updateSex(UserManager.getLoginName(this.context), tempSex, object
                : Network.OnResponseModelListener<UserModel.UserInfoModel> {
                // Only the stored user is replaced here; the labels are not refilled until the
                // next initViewData call.
                override fun onSuccess(model: UserModel.UserInfoModel?) {
                    hideLoading()
                    model?.let { UserManager.setUser(this@UserInfoSettingActivity.context, it) }
                }

                override fun onFailure(status: Int, message: String) {
                    Log.d(TAG, "onFailure: $status $message")
                    hideLoading()
                    ToastUtils.showToast(this@UserInfoSettingActivity.context, message)
                }

                override fun onError(message: String) {
                    Log.d(TAG, "onError: $message")
                    hideLoading()
                    ToastUtils.showToast(this@UserInfoSettingActivity.context, message)
                }
            })
        } else {
            ToastUtils.showToast(this.context, R.string.net_unavailable)
        }
    }

    /**
     * Unlike the avatar and gender requests, this shows no loading indicator. Success only stores
     * the user, and the label was already updated by the dialog callback.
     */
    private fun switchPlatform(platformId: String?) {
        if (NetUtil.isNetworkAvalibleService(this.context)) {
            ApiUser.updatePlatform(UserManager.getLoginName(this.context), platformId, object
                : Network.OnResponseModelListener<UserModel.UserInfoModel> {
                override fun onSuccess(model: UserModel.UserInfoModel?) {
                    model?.let { UserManager.setUser(this@UserInfoSettingActivity.context, it) }
                }

                override fun onFailure(status: Int, message: String) {
                    Log.d(TAG, "onFailure: $status $message")
                    ToastUtils.showToast(this@UserInfoSettingActivity.context, message)
                }

                override fun onError(message: String) {
                    Log.d(TAG, "onError: $message")
                    ToastUtils.showToast(this@UserInfoSettingActivity.context, message)
                }
            })
        } else {
            ToastUtils.showToast(this.context, R.string.net_unavailable)
        }
    }
}
