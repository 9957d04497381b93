/*
 * Tests for identity checks: real-name authentication leading to the ID-card upload and face
 * verification, the ID-card upload with its reading of each side, a certificate picked from the
 * downloads provider, the message for each bad image status, and FaceKit's entry points. setUp
 * starts the server and switches on platform 2 with face checks before each test. Screens started
 * for a result are mostly answered with receiveResult rather than run; the liveness screen is the
 * exception and is run until it finishes itself. The face request travels between screens as a
 * FaceRequestData extra under FaceKit.FACE_REQUEST_DATA.
 */
package com.ixdalio.rx

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ProviderInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.ixdalio.qx.R
import com.ixdalio.rx.activity.LoginActivity
import com.ixdalio.rx.activity.RealNameAuthActivity
import com.ixdalio.rx.activity.SelectUserTypeActivity
import com.ixdalio.rx.activity.UploadIdCardActivity
import com.ixdalio.rx.camera.IdCardCameraActivity
import com.ixdalio.rx.face.BdFaceLivenessActivity
import com.ixdalio.rx.face.FaceAuthorizeActivity
import com.ixdalio.rx.face.FaceKit
import com.ixdalio.rx.face.FaceRequestData
import com.ixdalio.rx.face.FaceVerifyApiType
import com.ixdalio.rx.network.app.IdCardBackModel
import com.ixdalio.rx.network.app.IdCardFrontModel
import com.ixdalio.rx.utils.UserManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboCursor
import org.robolectric.shadows.ShadowAlertDialog

/** Real-name authentication, ID-card upload, face verification. */
@RunWith(RobolectricTestRunner::class)
class IdentityTest {

    @Before
    fun setUp() {
        standInServer()
        usePlatform(2, face = true)
    }

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * A missing request extra fails the test through !!.
     */
    private fun Intent.request() = getParcelableExtra<FaceRequestData>(FaceKit.FACE_REQUEST_DATA)!!

    /** The rule of real-name authentication (name, ID number, its length, in that order), then upload and face. */
    @Test
    fun realNameAuthChecksThenUploadsAndCollectsTheFace() {
        signIn("13800000001")
        val screen = Robolectric.buildActivity(RealNameAuthActivity::class.java).setup().get()
        // The cases are checked in this order: empty name, empty ID number, then a 14-character
        // number (the valid one has 18). Each case yields its own toast.
        for ((name, id, message) in listOf(Triple("", "130500199001011234", R.string.please_fill_name),
                Triple("张三", "", R.string.please_fill_id), Triple("张三", "13050019900101", R.string.please_input_right_id_card))) {
            screen.findViewById<EditText>(R.id.realName).setText(name)
            screen.findViewById<EditText>(R.id.realNameId).setText(id)
            screen.click(R.id.realNameNextButton)
            assertEquals(screen.getString(message), toast())
        }
        // The name 张三 from the last case is still in its field, so only the number needs
        // correcting.
        screen.findViewById<EditText>(R.id.realNameId).setText("130500199001011234")
        screen.click(R.id.realNameNextButton)
        val upload = screen.next()
        assertClass(UploadIdCardActivity::class.java, upload)
        assertEquals("RealNameAuthActivity", upload.getStringExtra("from"))
        // With upload false, no next screen is started; only upload true goes on to the face
        // check.
        shadowOf(screen).receiveResult(upload, 17, Intent().putExtra("upload", false))
        assertEquals(null, shadowOf(screen).peekNextStartedActivity())
        shadowOf(screen).receiveResult(upload, 17, Intent().putExtra("upload", true))
        // The face request carries the form's name and number, with the RealNameAuth type.
        val face = screen.next().request()
        assertEquals(FaceVerifyApiType.RealNameAuth, face.apiType)
        assertEquals("张三" to "130500199001011234", face.userName to face.idcard)
        // The face listener is called directly with true rather than by running the face screens;
        // that yields the success toast and result code 17.
        FaceAuthorizeActivity.faceListener(true)
        assertEquals(screen.getString(R.string.auth_success), toast())
        assertEquals(17, shadowOf(screen).resultCode)

        // With uploadIdCard false and both values prefilled, the auto-fill hint shows and the next
        // button goes straight to the face request, with no upload screen.
        val prefilled = Robolectric.buildActivity(RealNameAuthActivity::class.java, Intent(app, RealNameAuthActivity::class.java)
            .putExtra("realName", "李四").putExtra("idCard", "130500199202021234").putExtra("uploadIdCard", false)).setup().get()
        assertEquals(View.VISIBLE, prefilled.findViewById<View>(R.id.realNameAutoFillHit).visibility)
        prefilled.click(R.id.realNameNextButton)
        assertEquals("李四", prefilled.next().request().userName)
    }

    /**
     * The screen fetches its OCR access token when it opens, and a side cannot be read until
     * accessToken is non-empty.
     */
    private fun openUpload(from: String, realName: String? = null) = Robolectric.buildActivity(UploadIdCardActivity::class.java,
        Intent(app, UploadIdCardActivity::class.java).putExtra("from", from).putExtra("realName", realName)).setup().get()
        .also { screen -> waitUntil("the OCR token") { screen.field<String>("accessToken").isNotEmpty() } }

    /** Takes one side "with the camera": IdCardCameraActivity's result, read and uploaded. */
    private fun UploadIdCardActivity.shoot(front: Boolean) {
        click(if (front) R.id.uploadIdCardFrontButton else R.id.uploadIdCardBackButton)
        val camera = nextForResult().intent
        assertClass(IdCardCameraActivity::class.java, camera)
        // The side code goes to the camera, is expected to be 10000 for the front and 10001 for
        // the back, and is returned unchanged with the picture.
        val side = camera.getIntExtra("idCardSide", 0)
        assertEquals(if (front) 10000 else 10001, side)
        // The camera screen opens (no camera here, so the picture comes as its result).
        assertFalse(Robolectric.buildActivity(IdCardCameraActivity::class.java, camera).setup().get().isFinishing)
        shadowOf(this).receiveResult(camera, -100, Intent().putExtra("idCardSide", side)
            .putExtra("idCardPicturePath", pictureFile("side$side.jpg").path))
        val (url, model) = if (front) "frontImageUrl" to "idCardFrontModel" else "backImageUrl" to "idCardBackModel"
        // A side counts as done only when its URL points into /files/ (uploaded) and its model is
        // set (read).
        waitUntil("the side read and uploaded") { field<String?>(url)?.contains("/files/") == true && field<Any?>(model) != null }
    }

    @Test
    fun idCardUploadReadsBothSidesAndChecksTheName() {
        signIn("13800000001")
        val screen = openUpload("UserInfoSettingActivity")
        // With no side taken, submitting shows the hint; after the front alone it still does.
        screen.click(R.id.uploadIdCardSubmitButton)
        assertEquals(screen.getString(R.string.upload_id_card_hint), toast())
        screen.shoot(front = true)
        assertEquals(View.INVISIBLE, screen.findViewById<View>(R.id.uploadIdCardFrontTip).visibility)
        screen.click(R.id.uploadIdCardSubmitButton)
        assertEquals(screen.getString(R.string.upload_id_card_hint), toast())
        screen.shoot(front = false)
        // A side taken again whose reading fails is not sent with the earlier reading.
        val token = screen.field<String>("accessToken")
        // With the token emptied, the new front picture's reading fails, and idCardFrontModel goes
        // back to null instead of keeping the earlier reading.
        screen.setField("accessToken", "")
        screen.click(R.id.uploadIdCardFrontButton)
        shadowOf(screen).receiveResult(screen.nextForResult().intent, -100, Intent().putExtra("idCardSide", 10000)
            .putExtra("idCardPicturePath", pictureFile("again.jpg").path))
        waitUntil("the failed reading") { screen.field<Any?>("idCardFrontModel") == null && !screen.field<DialogFragment>("loadingViewDialog").isAdded }
        screen.click(R.id.uploadIdCardSubmitButton)
        assertEquals(screen.getString(R.string.upload_id_card_hint), toast())
        // The token is restored before the front is taken again, so the second reading succeeds
        // and the submit goes through.
        screen.setField("accessToken", token)
        screen.shoot(front = true)
        screen.click(R.id.uploadIdCardSubmitButton)
        waitToast(screen.getString(R.string.submit_success))
        assertEquals(17, shadowOf(screen).resultCode)
        assertTrue(shadowOf(screen).resultIntent.getBooleanExtra("upload", false))
        // The back URL stored locally for the user must equal the server's cardBackPhotoUrl for
        // user 1.
        assertEquals(serverUser("1")["cardBackPhotoUrl"].asString, UserManager.getIdCardBackImageUrl(app))

        for (from in listOf("SelectUserTypeActivity", "RealNameAuthActivity")) {
            // realName 李四 is passed for the name check. From SelectUserTypeActivity a mismatch
            // only toasts; from RealNameAuthActivity it shows a dialog whose negative button
            // finishes with upload false.
            val other = openUpload(from, realName = "李四")
            other.shoot(front = true)
            other.shoot(front = false)
            other.click(R.id.uploadIdCardSubmitButton)
            if (from == "RealNameAuthActivity") {
                val dialog = ShadowAlertDialog.getLatestAlertDialog()
                assertEquals(other.getString(R.string.upload_id_card_is_not_same_dialog_hint), shadowOf(dialog).message)
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
                shadowOf(Looper.getMainLooper()).idle()
                assertFalse(shadowOf(other).resultIntent.getBooleanExtra("upload", true))
                assertTrue(other.isFinishing)
            } else {
                assertEquals(other.getString(R.string.upload_id_card_is_not_same_hint), toast())
            }
        }
    }

    /** A certificate picked through the downloads documents provider is read from its public downloads row. */
    @Test
    fun userTypeUploadsAPicturePickedFromDownloads() {
        signIn("13800000001")
        shadowOf(app as Application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val downloads = "com.android.providers.downloads.documents"
        // A downloads documents provider is registered with the package manager, and the cursor is
        // given for public_downloads row 5 alone, the only row that can yield a picture path.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(DocumentsContract.PROVIDER_INTERFACE), ResolveInfo().apply {
            providerInfo = ProviderInfo().apply { authority = downloads; packageName = app.packageName; name = "Downloads"; applicationInfo = app.applicationInfo }
        })
        shadowOf(app.contentResolver).setCursor(Uri.parse("content://downloads/public_downloads/5"), RoboCursor().apply {
            setColumnNames(listOf(MediaStore.Images.Media.DATA))
            setResults(arrayOf(arrayOf(pictureFile("download.jpg").path)))
        })
        val screen = Robolectric.buildActivity(SelectUserTypeActivity::class.java).setup().get()
        screen.click(R.id.selectUserTypeCertificateUploadButton)
        shadowOf(Looper.getMainLooper()).idle()
        (screen.supportFragmentManager.findFragmentByTag("pickUpAPicture") as DialogFragment).requireView().findViewById<View>(R.id.ppSelectButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The pick comes back as a documents-provider URI with id 5; the upload succeeds only if
        // the screen reads that row.
        shadowOf(screen).receiveResult(screen.nextForResult().intent, Activity.RESULT_OK, Intent().setData(DocumentsContract.buildDocumentUri(downloads, "5")))
        waitUntil("the upload") { screen.field<String?>("certificateUrl")?.contains("/files/") == true }
    }

    /** The rule of the ID-card upload: each bad image status has its message; the back is checked first. */
    @Test
    fun idCardImageStatusesEachHaveTheirMessage() {
        signIn("13800000001")
        val screen = openUpload("UserInfoSettingActivity")
        // Setting both URLs directly lets submit reach the status check without taking either
        // side.
        screen.setField("frontImageUrl", "front.jpg")
        screen.setField("backImageUrl", "back.jpg")
        fun submit(front: String, back: String): String? {
            screen.setField("idCardFrontModel", IdCardFrontModel().apply { imageStatus = front })
            screen.setField("idCardBackModel", IdCardBackModel().apply { imageStatus = back })
            screen.click(R.id.uploadIdCardSubmitButton)
            return toast()
        }
        // An over_dark front with a blurred back gives blurred's message, so the back's status is
        // checked before the front's.
        assertEquals("身份证模糊", submit("over_dark", "blurred"))
        val messages = mapOf("reversed_side" to "身份证正反面颠倒", "non_idcard" to "上传的图片中不包含身份证",
            "blurred" to "身份证模糊", "other_type_card" to "其他类型证照", "over_exposure" to "身份证关键字段反光或过曝",
            "over_dark" to "身份证欠曝（亮度过低）", "unknown" to screen.getString(R.string.upload_id_card_tips))
        // Each front status is paired with a normal back; unknown falls back to the general upload
        // tip.
        for ((status, message) in messages) assertEquals(message, submit(status, "normal"))
    }

    /** Runs the liveness screen on its intent; answers its result code. */
    private fun liveness(intent: Intent): Int {
        val screen = Robolectric.buildActivity(BdFaceLivenessActivity::class.java, intent).setup().get()
        // The liveness screen finishes itself, and its result code is what the caller feeds back.
        waitUntil("the face check") { screen.isFinishing }
        return shadowOf(screen).resultCode
    }

    /** FaceAuthorizeActivity on [intent]: its title, and the result its liveness check gives. */
    private fun authorize(intent: Intent, title: String): FaceAuthorizeActivity {
        val screen = Robolectric.buildActivity(FaceAuthorizeActivity::class.java, intent).setup().get()
        assertEquals(title, screen.findViewById<TextView>(R.id.tool_title).text.toString())
        screen.click(R.id.to_authorize)
        val check = screen.nextForResult()
        // Whatever the flow, the liveness check is started with request code 123 and the same
        // apiType as the request that opened the screen.
        assertEquals(123, check.requestCode)
        assertEquals(intent.request().apiType, check.intent.request().apiType)
        shadowOf(screen).receiveResult(check.intent, liveness(check.intent), null)
        return screen
    }

    @Test
    fun faceKitOpensTheRightCheckAndReportsItsResult() {
        signIn("13800000001")
        val host = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        var result: Boolean? = null
        FaceKit.login(host) { result = it }
        val login = authorize(host.next(), "身份验证")
        // After a successful login check, the callback gets true, is_authorized is set and the
        // authorize screen finishes.
        assertTrue(result == true && FaceAuthorizeActivity.is_authorized && login.isFinishing)

        signIn("13900000002", "12345678")
        FaceKit.scanVerify(host, "scan-token")
        val scan = host.next()
        assertEquals("scan-token", scan.request().authSignData)
        // The second user is refused because no face has been collected. result reads false, the
        // button offers to verify again and the screen stays open.
        val retry = authorize(scan, "身份验证")
        assertEquals("尚未采集人脸，请先进行实名认证", toast())
        assertEquals(false, result)
        assertEquals("重新验证人脸", retry.findViewById<TextView>(R.id.to_authorize).text.toString())
        assertFalse(retry.isFinishing)

        FaceKit.register(host)
        authorize(host.next().also { assertEquals(FaceVerifyApiType.Add, it.request().apiType) }, "身份认证")
        // Registering marks the server's user 3 as having a face collected, and the real-name
        // check then stores 李四 as that user's real name.
        assertEquals(1, serverUser("3")["isGatherFace"].asInt)
        FaceKit.realNameAuth(host, "李四", "130500199202021234") { result = it }
        authorize(host.next(), host.getString(R.string.real_name_auth))
        assertEquals("李四", serverUser("3")["realName"].asString)

        FaceKit.courseVideoPlayingVerify(host, "c1", "s1", 30, "p1", "set1")
        val video = host.nextForResult()
        // The course-video check skips the authorize screen and starts liveness at once with
        // request code 123, carrying the play position 30.
        assertEquals(123, video.requestCode)
        assertEquals(30, video.intent.request().playPosition)
        assertEquals(Activity.RESULT_OK, liveness(video.intent))
    }
}
