package com.ixdalio.rx.utils

import android.content.Context
import com.google.gson.Gson
import com.ixdalio.rx.network.user.UserModel

/**
 * The signed-in user, kept as JSON in the app's preferences. With nobody signed in, getUser
 * answers an empty user and the getters answer "".
 */
object UserManager {

    private const val NAME = "rx_user"
    private const val KEY_USER = "user"
    private val gson = Gson()

    fun setUser(context: Context, user: UserModel.UserInfoModel) {
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_USER, gson.toJson(user)).apply()
    }

    fun getUser(context: Context): UserModel.UserInfoModel {
        val json = context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(KEY_USER, null)
        return json?.let { gson.fromJson(it, UserModel.UserInfoModel::class.java) } ?: UserModel.UserInfoModel()
    }

    fun clearUser(context: Context) {
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().remove(KEY_USER).apply()
    }

    fun isLogin(context: Context): Boolean = getUser(context).id.isNotEmpty()

    /** Whether a user is signed in. */
    fun checkLogin(context: Context): Boolean = isLogin(context)

    fun getUserId(context: Context): String = getUser(context).id

    fun getLoginName(context: Context): String = getUser(context).loginName ?: ""

    fun getNickName(context: Context): String = getUser(context).nickName ?: ""

    fun getRealName(context: Context): String = getUser(context).realName

    fun getMobile(context: Context): String = getUser(context).mobile ?: ""

    fun getAvatarUrl(context: Context): String = getUser(context).avatarUrl ?: ""

    fun getSex(context: Context): String = getUser(context).sex ?: ""

    fun getSignature(context: Context): String = getUser(context).signature ?: ""

    fun getIdCardFrontImageUrl(context: Context): String = getUser(context).cardFrontPhotoUrl ?: ""

    fun getIdCardBackImageUrl(context: Context): String = getUser(context).cardBackPhotoUrl ?: ""

    fun isInternal(context: Context): Boolean = getUser(context).isInternal

    fun getPlatform(context: Context): List<UserModel.PlatformIdsModel>? = getUser(context).platforms

    fun getActivePlatform(context: Context): String? = getUser(context).activePlatform
}
