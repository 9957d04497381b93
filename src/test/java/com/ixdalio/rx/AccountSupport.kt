/*
 * Gives the account tests their shared setup and probes. It switches the platform id and feature
 * flags, signs users in through ApiUser, and reads the picture codes, SMS codes and user records
 * kept by StandInServer. It also reads what Robolectric recorded about toasts, broadcasts and
 * started screens. Tests call usePlatform before building a screen, so the flags and default
 * request arguments are already in place.
 */
package com.ixdalio.rx

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import com.google.gson.JsonObject
import com.ixdalio.rx.GlobalCache
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.user.ApiUser
import com.ixdalio.rx.network.user.UserModel
import com.ixdalio.rx.utils.PreferenceUtils
import com.ixdalio.rx.utils.UserManager
import com.ixdalio.standin.StandInServer
import org.junit.Assert.assertEquals
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The account tests' helpers: platform switches, signed-in users, the server's kept codes. */
val app: Context get() = RuntimeEnvironment.getApplication()

/**
 * Writes the platform id to GlobalCache and to PreferenceUtils together with four feature flags.
 * loginFace and register default to true; face and userType default to false.
 */
fun usePlatform(id: Int, face: Boolean = false, loginFace: Boolean = true, register: Boolean = true, userType: Boolean = false) {
    GlobalCache.getInstance().platformId = id
    PreferenceUtils(app).apply {
        savePlatformId(id)
        isEnableVerifyFace = face
        isEnableLoginVerifyFace = loginFace
        isEnableRegister = register
        isEnableUserType = userType
    }
    // The arguments are produced by a block, so UserManager is asked for the user id each time
    // they are built. That is why getDefaultArgs() after a sign-in carries the new id under both
    // user_id and userId.
    Network.networkConfig.setDefaultArgs {
        val userId = UserManager.getUserId(app)
        hashMapOf("user_id" to userId, "userId" to userId, "webPlatformId" to id.toString())
    }
}

/** Signs in through ApiUser and stores the user, as the login screens do. */
fun signIn(loginName: String, password: String = "123456"): UserModel.UserInfoModel {
    var user: UserModel.UserInfoModel? = null
    // The callback can arrive later, so the function polls for user before storing it. onFailure
    // and onError throw AssertionError with the server's message, which fails the calling test.
    ApiUser.signIn("", loginName, password, object : Network.OnResponseModelListener<UserModel.UserInfoModel> {
        override fun onSuccess(model: UserModel.UserInfoModel?) { user = model }
        override fun onFailure(status: Int, message: String) = throw AssertionError(message)
        override fun onError(message: String) = throw AssertionError(message)
    })
    waitUntil("sign-in of $loginName") { user != null }
    UserManager.setUser(app, user!!)
    return user!!
}

/**
 * These three helpers query StandInServer with names starting with two underscores. They return
 * the picture-code answer for a type and mobile, the SMS code for a mobile, and a stored user as
 * JSON.
 */
fun imageAnswer(type: String, mobile: String): String = StandInServer.query("__imageCode?type=$type&mobile=$mobile").asString

fun smsCode(mobile: String): String = StandInServer.query("__sms?mobile=$mobile").asString

fun serverUser(id: String): JsonObject = StandInServer.query("__user?id=$id").asJsonObject

fun toast(): String? = ShadowToast.getTextOfLatestToast()

fun waitToast(text: String) = waitUntil("toast $text") { toast() == text }

/**
 * Turns every broadcast the application has sent so far into its action, so a test can check for
 * one with in.
 */
fun broadcasts(): List<String?> = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.map { it.action }

fun Activity.next(): Intent = shadowOf(this).nextStartedActivity

/**
 * Gives null when nothing was started for a result. Reading an entry takes it off the queue.
 */
fun Activity.nextForResult() = shadowOf(this).nextStartedActivityForResult

/** A small JPEG picture, as the cameras leave it. */
fun pictureFile(name: String): File = File(app.filesDir, name).also { file ->
    file.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
}

/**
 * Compares class names, so a null intent or one without a component fails the assertion with both
 * names shown instead of throwing.
 */
fun assertClass(expected: Class<*>, intent: Intent?) = assertEquals(expected.name, intent?.component?.className)

/** Forgets the screens started so far (Robolectric keeps one queue for the whole app). */
fun Activity.drainStarted() {
    // Each read removes one intent, so the loop stops once the queue is empty. Without it, a later
    // next() could return an intent from an earlier screen.
    while (shadowOf(this).nextStartedActivity != null) continue
}
