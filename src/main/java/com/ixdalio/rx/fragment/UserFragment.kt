/*
 * Builds the user tab: a header with the signed-in user's masked phone, nickname and avatar, and a
 * RecyclerView whose rows are picked by the class of each item in a shared list. The fragment and
 * its Adapter share the same `list` object, where index 0 holds the user row. initData first fills
 * that row from the locally stored user, then ApiUser.info replaces it with the server's answer
 * and the header is repainted from UserManager. Each time the tab becomes visible the refresh runs
 * again and may open a real-name dialog. Before the class entry decides whether to show an upload
 * dialog, the Adapter writes the fragment's two force flags.
 */
package com.ixdalio.rx.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixdalio.mediakit.MediaKit
import com.ixdalio.qx.R
import com.ixdalio.questionbank.activity.PaperListActivity
import com.ixdalio.rx.GlobalCache
import com.ixdalio.rx.RxApplication
import com.ixdalio.rx.activity.DocumentListActivity
import com.ixdalio.rx.activity.LoginActivity
import com.ixdalio.rx.activity.MyCourseActivity
import com.ixdalio.rx.activity.MyFavorActivity
import com.ixdalio.rx.activity.SelectPlatformActivity
import com.ixdalio.rx.activity.SettingActivity
import com.ixdalio.rx.activity.UserInfoSettingActivity
import com.ixdalio.rx.activity.WebActivity
import com.ixdalio.rx.activity.WelcomeActivity
import com.ixdalio.rx.base.KBaseFragment
import com.ixdalio.rx.helper.RxDbHelp
import com.ixdalio.rx.message.MessageCenterActivity
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.ad.AdModel
import com.ixdalio.rx.network.document.DocumentColumn
import com.ixdalio.rx.network.questionbank.PaperType
import com.ixdalio.rx.network.user.ApiUser
import com.ixdalio.rx.network.user.UserModel
import com.ixdalio.rx.utils.DisplayUtil
import com.ixdalio.rx.utils.PreferenceUtils
import com.ixdalio.rx.utils.UserManager
import com.longsichao.app.rx.base.image.BaseImage
import kotlinx.android.synthetic.main.user_fragment_feature_list_layout.view.*
import kotlinx.android.synthetic.main.user_fragment_item_ad.view.*
import kotlinx.android.synthetic.main.user_fragment_item_document.view.*
import kotlinx.android.synthetic.main.user_fragment_item_single_label.view.*
import kotlinx.android.synthetic.main.user_fragment_layout.*
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.support.v4.startActivity

/**
 * Listens for clicks itself, but only the header layout is registered, so onClick deals with that
 * one view.
 */
class UserFragment : KBaseFragment(), View.OnClickListener {

    companion object {
        /**
         * Takes no arguments; all state is built in onViewCreated and the visibility callback.
         */
        fun newInstance(): UserFragment {
            return UserFragment()
        }
    }

    /**
     * Stays null until onViewCreated, and every use goes through ?., so a network answer that
     * arrives earlier changes the list but redraws nothing.
     */
    var adapter: Adapter? = null
    /**
     * The same instance is handed to Adapter, so setting an element here and then calling
     * notifyDataSetChanged is enough to change what is drawn. Index 0 is the UserModel row.
     */
    val list = mutableListOf<Any?>()
    /**
     * Kept so that checkRealNameAuth can dismiss its previous dialog before it builds a new one,
     * which leaves at most one of its dialogs on screen.
     */
    private var realNameAuthDialog: AlertDialog? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.user_fragment_layout, container, false)
    }

    /**
     * Shared by both upload dialogs, so opening one of them closes whichever of the two was
     * showing.
     */
    private var uploadIdCardFailDialog: AlertDialog? = null

    /**
     * Does nothing when the fragment has no context, for example after it is detached.
     */
    private fun goToUserInfoSettingActivity() {
        context?.let {
            startActivity(Intent(it, UserInfoSettingActivity::class.java))
        }
    }

    /**
     * Replaces any open upload dialog with one that offers the user info settings screen or a
     * plain dismiss. The user can close it and carry on.
     */
    private fun showUploadIdCardDialog() {
        if (uploadIdCardFailDialog != null) {
            uploadIdCardFailDialog!!.dismiss()
        }
        context?.let {
            uploadIdCardFailDialog =
                AlertDialog.Builder(it).setTitle(R.string.tips)
                    .setMessage(R.string.upload_id_card_tips)
                    .setPositiveButton(R.string.click_to_upload) { di, _ ->
                        di.dismiss()
                        goToUserInfoSettingActivity()
                    }.setNegativeButton(
                        R.string.complete_later
                    ) { di, _ ->
                        di.dismiss()
                    }.show()
        }
    }

    /**
     * Written by Adapter.checkUploadIdCard just before it is read in the class entry's click
     * handler. It is true when the stored user has uploadIdCard == 1 and at least one stored ID
     * card image URL is empty.
     */
    private var forceUploadIdCard = false

    /**
     * Has the same shape as showUploadIdCardDialog but shows a different message. The class entry
     * only shows it when the ID card flag is false.
     */
    private fun showUploadCertificationDialog() {

        if (uploadIdCardFailDialog != null) {
            uploadIdCardFailDialog!!.dismiss()
        }

        context?.let {
            uploadIdCardFailDialog =
                AlertDialog.Builder(it).setTitle(R.string.tips)
                    .setMessage(R.string.in_accordance_with_regulatory_requirements)
                    .setPositiveButton(R.string.click_to_upload) { di, _ ->
                        di.dismiss()
                        goToUserInfoSettingActivity()
                    }.setNegativeButton(
                        R.string.complete_later
                    ) { di, _ ->
                        di.dismiss()
                    }.show()
        }
    }

    /**
     * Written by Adapter.checkUploadCertification: true when user types are enabled in preferences
     * and the stored userType is null or blank.
     */
    private var forceUploadCertification = false

    /**
     * The adapter must be attached before initData, because initData ends with
     * adapter?.notifyDataSetChanged(), which would do nothing while adapter is null.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Only the settings item is consumed (returns true). Any other item returns false, so it
        // is left to other handlers.
        toolbar.inflateMenu(R.menu.menu_mine)
        toolbar.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.action_settings -> {
                    startActivity<SettingActivity>()
                    true
                }
                else -> false
            }
        }

        adapter = Adapter(list, this)
        recycler_view.layoutManager = LinearLayoutManager(context)
        recycler_view.adapter = adapter
        // Runs after the adapter is set so the first, locally built row is drawn straight away.
        initData()

        top_user_layout.setOnClickListener(this)

    }

    /**
     * Shows a dialog that cannot be cancelled and has a single button. That button signs the user
     * out: it clears the stored user, sends the logout broadcast, clears the local database and
     * opens LoginActivity. onFragmentVisibleChange calls it when the fresh user info lacks an ID
     * card photo.
     */
    fun checkRealNameAuth() {

        if (realNameAuthDialog != null) {
            realNameAuthDialog!!.dismiss()
        }

        // Built on the host activity; when the fragment has no activity nothing is shown.
        activity?.let {
            realNameAuthDialog = AlertDialog.Builder(it)
                .setTitle("温馨提示")
                .setMessage("根据人社监管要求，请上传身份证进行实名认证")
                .setCancelable(false)
                .setPositiveButton(
                    "上传身份证"
                ) { di, _ ->

                    di.dismiss()
                    //logout
                    UserManager.clearUser(it)
                    // The action is a plain string literal, so any receiver that reacts to logout
                    // has to register this exact text.
                    it.sendBroadcast(Intent("LOGOUT_ACTION"))
                    RxDbHelp.getHelper(it).clear()

                    // Goes through the fragment's context: if the fragment is detached when the
                    // button is pressed, the data above is already cleared but no login screen
                    // opens.
                    context?.startActivity(
                        Intent(
                            it,
                            LoginActivity::class.java
                        )
                    )
                }.show()
        }
    }

    /**
     * Rebuilds the list as a single user row from the stored user, so the screen shows cached data
     * before the network answers.
     */
    private fun initData() {

        list.clear()

        // Only userInfo is set on this model and count is not assigned here. When count is null,
        // binding leaves the badges as they are.
        val userModel = UserModel()
        userModel.userInfo = context?.let { UserManager.getUser(it) }
        list.add(userModel)

        // The request is asynchronous. setUserInfo below paints the header from stored data right
        // away, and the callback later overwrites list[0] and paints again.
        getUserInfo()
        setUserInfo()

        adapter?.notifyDataSetChanged()
    }

    /**
     * Asks the server for the current user's info. When the stored login name is null or empty, no
     * request is made.
     */
    private fun getUserInfo() {
        val loginName = context?.let { UserManager.getLoginName(it) }
        if (!TextUtils.isEmpty(loginName)) {

            ApiUser.info(
                loginName,
                object : Network.OnResponseModelListener<UserModel?> {
                    override fun onSuccess(model: UserModel?) {
                        // The response can arrive after the fragment is detached, or after a
                        // logout or switch; it must then neither touch the views nor store the user.
                        if (!isAdded || UserManager.getLoginName(requireContext()) != loginName) return

                        // The stored user is updated only when the response carries userInfo. A
                        // null model leaves UserManager untouched.
                        if (context != null && model?.userInfo != null) {
                            model.userInfo?.let { UserManager.setUser(context!!, it) }
                        }

                        // Replaces the user row in place. The size check avoids an index error if
                        // the list has been cleared in the meantime.
                        if (list.size > 0)
                            list[0] = model

                        // Reads from UserManager, so it has to follow setUser above to show the
                        // new values.
                        setUserInfo()
                        adapter?.notifyDataSetChanged()
                    }

                    // Status 2 is handled as an expired login: the stored user is cleared, the
                    // logout broadcast is sent, media progress is cleared and the header is
                    // repainted as signed out. Every status, 2 included, ends with the server
                    // message in a toast.
                    override fun onFailure(status: Int, message: String) {
                        if (!isAdded) return

                        // status 2: the login has expired
                        if (status == 2) {
                            if (null != context) {
                                UserManager.clearUser(context!!)
                                context?.sendBroadcast(Intent("LOGOUT_ACTION"))
                            }
                            // Any exception from MediaKit is printed and swallowed, so the header
                            // repaint and the toast still run.
                            try {
                                MediaKit.clearProgressRecord()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                            setUserInfo()
                        }

                        val toast = Toast.makeText(requireActivity(), message, Toast.LENGTH_SHORT)
                        toast.show()
                    }

                    // Only shows the message; the stored user and the list stay as they were.
                    override fun onError(message: String) {
                        if (!isAdded) return

                        val toast = Toast.makeText(requireActivity(), message, Toast.LENGTH_SHORT)
                        toast.show()
                    }

                })

        }
    }

    /**
     * Runs each time the tab becomes visible. A stored login name that is null skips both
     * branches. A name made only of spaces is treated as signed out. Any other name triggers a
     * fresh request that can open the real-name dialog.
     */
    override fun onFragmentVisibleChange(isVisible: Boolean) {
        super.onFragmentVisibleChange(isVisible)
        if (isVisible) {
            context?.let {
                val user = UserManager.getUser(it)
                user.loginName?.let { loginName ->
                    if (loginName.isBlank()) {
                        // Takes the same steps as the expired-login case in getUserInfo, but
                        // without a toast.
                        UserManager.clearUser(it)
                        it.sendBroadcast(Intent("LOGOUT_ACTION"))
                        try {
                            MediaKit.clearProgressRecord()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        setUserInfo()
                    } else {
                        ApiUser.info(loginName, object : Network.OnResponseModelListener<UserModel> {
                            override fun onSuccess(model: UserModel?) {
                                // The tab may be replaced, or the user signed out, before the answer arrives.
                                if (!isAdded || UserManager.getLoginName(it) != loginName) return
                                // Nothing happens unless the response has userInfo; a null model
                                // leaves the list and the header unchanged.
                                model?.userInfo?.let { userInfo ->
                                    UserManager.setUser(it, userInfo)
                                    // The flag comes from `user`, which is the stored copy read
                                    // before the request, while the photo URLs come from the fresh
                                    // userInfo. For example, flag 1 with a front URL and a blank
                                    // back URL opens the dialog.
                                    if (user.uploadIdCard == 1 &&
                                        (userInfo.cardFrontPhotoUrl.isNullOrBlank() || userInfo.cardBackPhotoUrl.isNullOrBlank())) {
                                        checkRealNameAuth()
                                    }
                                    // Replaces the user row the same way getUserInfo does, then
                                    // repaints the header and the list.
                                    if (list.size > 0)
                                        list[0] = model
                                    setUserInfo()
                                    adapter?.notifyDataSetChanged()
                                }
                            }

                            // Here every failure only toasts; status 2 gets no special handling,
                            // unlike in getUserInfo.
                            override fun onFailure(status: Int, message: String) {
                                if (!isAdded) return
                                val toast =
                                    Toast.makeText(requireActivity(), message, Toast.LENGTH_SHORT)
                                toast.show()
                            }

                            override fun onError(message: String) {
                                if (!isAdded) return
                                val toast =
                                    Toast.makeText(requireActivity(), message, Toast.LENGTH_SHORT)
                                toast.show()
                            }
                        })
                    }
                }
            }
        }
    }

    /**
     * Paints the header only from UserManager, never from list. A missing context yields a null
     * login name, which is shown the same way as signed out.
     */
    fun setUserInfo() {
        val loginName = context?.let { UserManager.getLoginName(it) }
        if (TextUtils.isEmpty(loginName)) {
            userPhone.text = getText(R.string.un_login)
            userNickName.visibility = View.GONE
            userAvatar.setImageResource(R.drawable.user_default_avatar)
        } else {
            // Mask the middle digits of the mobile number
            userPhone.text = context?.let { UserManager.getMobile(it).let { mobile ->
                if (mobile.length > 10)
                    mobile.replaceRange(3, 7, "****")
                else
                    mobile
            } }


            userNickName.visibility = View.VISIBLE
            userNickName.text = context?.let { UserManager.getNickName(it) }

            val avatarUrl = context?.let { UserManager.getAvatarUrl(it) }
            BaseImage.setAvatar(avatarUrl, userAvatar)
        }
    }


    /**
     * Taps are ignored while nobody is signed in. With a null context the check is skipped, but
     * the let below then opens nothing either.
     */
    override fun onClick(v: View?) {

        context?.let {
            if (!UserManager.isLogin(it))
                return
        }

        if (v == top_user_layout) {
            context?.let { it.startActivity<UserInfoSettingActivity>() }
        }
    }

    /**
     * Holds the fragment's own list reference and the fragment itself, which it uses to write the
     * force flags and to open the fragment's dialogs.
     */
    class Adapter(val list: List<Any?>, val fragment: UserFragment) :
        RecyclerView.Adapter<Adapter.ViewHolder>() {
        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

        /**
         * Captured from the first parent in onCreateViewHolder. While it is null, the two check
         * methods leave the fragment's flags at their previous values.
         */
        private var aContext: Context? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            aContext = parent.context
            // viewType is already a layout id (see getItemViewType), so it is inflated directly.
            val itemView = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
            return ViewHolder(itemView)
        }

        // The layout resource id doubles as the view type
        override fun getItemViewType(position: Int): Int {
            // The class checks run in this order. Anything that matches none of them, Label
            // included, falls through to the single-label layout.
            return when (list[position]) {
                is UserModel -> {
                    R.layout.user_fragment_feature_list_layout
                }
                is AdModel -> {
                    R.layout.user_fragment_item_ad
                }
                is DocumentColumn -> {
                    R.layout.user_fragment_item_document
                }
                else -> {
                    R.layout.user_fragment_item_single_label
                }
            }
        }

        override fun getItemCount(): Int {
            return list.size
        }

        /**
         * Resets the app for a new platform. It signs the user out, clears the database, resets
         * the first-login, face-verify and register preferences, stores -1 as the platform id and
         * clears media progress. It then opens SelectPlatformActivity and finally finishes every
         * tracked activity except that one.
         */
        private fun changePlatform(context: Context) {
            UserManager.clearUser(context)
            context.sendBroadcast(Intent("LOGOUT_ACTION"))
            RxDbHelp.getHelper(context).clear()

            val preferenceUtils = PreferenceUtils(context)
            preferenceUtils.setFirstLogin(true)
            preferenceUtils.setEnableLoginVerifyFace(true)
            preferenceUtils.setEnableRegister(true)
            preferenceUtils.savePlatformId(-1)

            try {
                MediaKit.clearProgressRecord()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Started before the loop below, so the selection screen is already requested when the
            // other activities finish.
            context.startActivity(Intent(context, SelectPlatformActivity::class.java))

            val activityList = RxApplication.activities

            for (activity in activityList) {
                // Matches by simple class name. An activity with that exact simple name is never
                // finished, whatever its package.
                if (activity.javaClass.simpleName != "SelectPlatformActivity") {
                    activity.finish()
                }
            }
        }

        /**
         * Asks for confirmation before changePlatform. Cancel only closes the dialog.
         */
        private fun showChangePlatformDialog(context: Context) {
            AlertDialog.Builder(context)
                .setTitle(R.string.change_platform)
                .setMessage(R.string.do_you_change_platform)
                .setNegativeButton(
                    R.string.cancel
                ) { di, i -> di.dismiss() }
                .setPositiveButton(
                    R.string.confirm
                ) { di, i ->
                    di.dismiss()
                    changePlatform(context)
                }
                .show()
        }

        /**
         * Works out the ID card flag from stored data only; no request is made.
         */
        private fun checkUploadIdCard() {
            aContext?.let {
                val uploadIdCard = UserManager.getUser(it).uploadIdCard
                if (uploadIdCard == 1) {
                    fragment.forceUploadIdCard =
                        UserManager.getIdCardFrontImageUrl(it).isEmpty() || UserManager.getIdCardBackImageUrl(it).isEmpty()
                } else {
                    fragment.forceUploadIdCard = false
                }
            }
        }

        /**
         * Works out the certification flag from preferences and the stored user type.
         */
        private fun checkUploadCertification() {
            aContext?.let {
                if (PreferenceUtils(it).isEnableUserType()) {
                    //选择身份
                    val userInfo = UserManager.getUser(it)
                    fragment.forceUploadCertification = userInfo.userType.isNullOrBlank()

                } else {
                    fragment.forceUploadCertification = false
                }
            }
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val itemView = holder.itemView
            // Branches on the same layout id that getItemViewType returns, so each cast below
            // matches the class that chose the layout.
            val viewType = getItemViewType(position)
            when (viewType) {
                R.layout.user_fragment_feature_list_layout -> {
                    val userModel = list[position] as UserModel
                    // When count is null, the badges keep their current state, but the click
                    // listeners below are still set.
                    userModel.count?.let {
                        // Each badge is only made visible and filled when its count is above zero.
                        // A zero count hides it.
                        if (it.course > 0) {
                            itemView.courseCount.visibility = View.VISIBLE
                            itemView.courseCount.text = it.course.toString()
                        } else itemView.courseCount.visibility = View.GONE

                        if (it.classNum > 0) {
                            itemView.classCount.visibility = View.VISIBLE
                            itemView.classCount.text =
                                it.classNum.toString()
                        } else itemView.classCount.visibility = View.GONE

                        if (it.examNum > 0) {
                            itemView.examCount.visibility = View.VISIBLE
                            itemView.examCount.text =
                                it.examNum.toString()
                        } else itemView.examCount.visibility = View.GONE

                        if (it.message > 0) {
                            itemView.messageCount.visibility = View.VISIBLE
                            itemView.messageCount.text =
                                it.message.toString()
                        } else itemView.messageCount.visibility = View.GONE

                        if (it.favor > 0) {
                            itemView.favoriteCount.visibility = View.VISIBLE
                            itemView.favoriteCount.text =
                                it.favor.toString()
                        } else itemView.favoriteCount.visibility = View.GONE

                    }
                    // Listeners are set again on every bind, so they always act on the row as it
                    // is now bound.
                    itemView.courseLayout.setOnClickListener { v ->
                        if (UserManager.isLogin(v.context)) {
                            itemView.context.startActivity<MyCourseActivity>()
                        }
                    }
                    itemView.classLayout.setOnClickListener { v ->
                        if (UserManager.isLogin(v.context)) {
                            // Both checks must run before the flags are read. When both flags are
                            // true, the ID card dialog wins.
                            checkUploadIdCard()
                            checkUploadCertification()
                            if (fragment.forceUploadIdCard || fragment.forceUploadCertification) {
                                if (fragment.forceUploadIdCard) {
                                    fragment.showUploadIdCardDialog()
                                } else if (fragment.forceUploadCertification) {
                                    fragment.showUploadCertificationDialog()
                                }
                            } else {
                                // Builds a hash route from the user id, login name and platform
                                // id. With id 5, login "abc" and platform 3 the URL is h5Url +
                                // "#/m/classList/5/abc/3".
                                itemView.context.startActivity(
                                    Intent(
                                        itemView.context,
                                        WebActivity::class.java
                                    ).putExtra(
                                        "Url",
                                        Network.h5Url + "#/m/classList/" + UserManager.getUserId(
                                            itemView.context
                                        ) +
                                                "/" + UserManager.getLoginName(itemView.context) + "/" + GlobalCache.getInstance().platformId
                                    )
                                )
                            }
                        }
                    }
                    itemView.examLayout.setOnClickListener { v ->
                        if (UserManager.isLogin(v.context)) {
                            // The callback receives the chosen exam and the id of the pressed
                            // button. paper_button opens the review route; any other id opens the
                            // exam route. Both routes add title_bar_mode=none.
                            PaperListActivity.startPaperListActivity(
                                itemView.context as Activity,
                                PaperType.Mock
                            ) { examId, selId ->
                                if (selId == R.id.paper_button) {
                                    v.context.startActivity(
                                        Intent(
                                            itemView.context,
                                            WebActivity::class.java
                                        ).putExtra(
                                            "Url",
                                            Network.h5Url + "#/m/exam/review/" +
                                                    UserManager.getUserId(v.context) + "/" + examId + "/" + GlobalCache.getInstance().platformId + "?title_bar_mode=none"
                                        )
                                    )
                                } else {
                                    v.context.startActivity(
                                        Intent(
                                            itemView.context,
                                            WebActivity::class.java
                                        ).putExtra("Url", Network.h5Url + "#/m/exam/" +
                                                UserManager.getUserId(v.context) + "/" + examId + "/" + GlobalCache.getInstance().platformId + "?title_bar_mode=none")
                                    )
                                }
                            }
                        }
                    }
                    itemView.favoriteLayout.setOnClickListener { v ->
                        if (UserManager.isLogin(v.context)) {
                            itemView.context.startActivity<MyFavorActivity>()
                        }
                    }
                    // Unlike the other entries, this one opens without a login check.
                    itemView.messageLayout.setOnClickListener {
                        itemView.context.startActivity<MessageCenterActivity>()
                    }
                    // When UserManager.checkLogin is true the change needs confirmation; otherwise
                    // changePlatform runs at once, with no dialog.
                    itemView.userChangePlatformLayout.setOnClickListener { v ->
                        if (UserManager.checkLogin(v.context)) {
                            showChangePlatformDialog(holder.itemView.context)
                        } else {
                            changePlatform(itemView.context)
                        }

                    }
                }
                R.layout.user_fragment_item_ad -> {
                    // The banner is sized to the screen width and one fifth of it in height, so a
                    // 1080 px screen gives 216 px.
                    val ad = list[position] as AdModel
                    BaseImage.showImage(ad.imageUrl, itemView.ad)
                    val screenWidth = DisplayUtil.getScreenWidth(itemView.context)
                    val layoutParams = ConstraintLayout.LayoutParams(screenWidth, screenWidth / 5)
                    itemView.ad.layoutParams = layoutParams
                    itemView.ad.setOnClickListener {
                        // What a tap does is left to WelcomeActivity.adClick.
                        WelcomeActivity.adClick(ad, itemView.context)
                    }
                }
                R.layout.user_fragment_item_document -> {
                    // The whole row is clickable and opens DocumentListActivity with a null second
                    // argument, the column id and the column type.
                    val document = list[position] as DocumentColumn
                    itemView.name.text = document.name
                    itemView.setOnClickListener {
                        DocumentListActivity.start(
                            itemView.context as Activity,
                            null,
                            document.id,
                            document.type
                        )
                    }
                }

                else -> {
                    // Anything that reaches this branch is cast to Label.
                    val label = list[position] as Label
                    // A null color keeps the layout's text color. The size is handed to
                    // TextView.setTextSize(float), which reads it as sp.
                    if (label.color != null) {
                        itemView.tv.setTextColor(label.color)
                    }
                    itemView.tv.text = label.text
                    itemView.tv.textSize = label.size.toFloat()
                    itemView.tv.gravity = label.gravity
                }
            }
        }
    }

    /**
     * A plain text row. color may be null, size is in sp and gravity is passed straight to
     * TextView.gravity.
     */
    data class Label(val color: Int?, val size: Int, val text: String, val gravity: Int)


}
