/*
 * Exercises the profile settings screen and the user type screen against the server from
 * standInServer(), with a platform set through usePlatform and a user signed in through signIn.
 * The first test reads the shown profile, then changes sex, platform, avatar and nickname and
 * checks each change in UserManager; the nickname is also checked in the server's copy of the
 * user. The remaining profile rows are checked only by which screen they start. The user type
 * tests pick a type on the spinner and upload pictures for the shown slots through a popup and the
 * camera or gallery. They check the messages that block a submit until each needed slot is filled.
 * The last test checks that the first type stores two of its proofs under different server names
 * and reads them back.
 */
package com.ixdalio.rx

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.ixdalio.qx.R
import com.ixdalio.rx.activity.MobileChangeActivity
import com.ixdalio.rx.activity.SelectUserTypeActivity
import com.ixdalio.rx.activity.SwitchAccountActivity
import com.ixdalio.rx.activity.UploadIdCardActivity
import com.ixdalio.rx.activity.UserInfoChanegActivity
import com.ixdalio.rx.activity.UserInfoSettingActivity
import com.ixdalio.rx.camera.CameraActivity
import com.ixdalio.rx.utils.UserManager
import com.ixdalio.rx.view.ReSpinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Profile settings, user type and certificates. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {

    @Before
    fun setUp() {
        standInServer()
        // Spinners report their selection at layout, as on a device, not at once.
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
    }

    /**
     * Cleared so the property does not carry over into other test classes run in the same JVM.
     */
    @After
    fun tearDown() {
        System.clearProperty("robolectric.useRealSpinnerSelection")
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * The main looper is idled first so the dialog shown by the click exists; the cast fails if
     * the latest dialog is not an AlertDialog.
     */
    private fun pickInLatestDialog(position: Int) {
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, position, position.toLong())
    }

    @Test
    fun profileShowsTheUserAndSavesItsChanges() {
        usePlatform(2, userType = true)
        // Opened with no user signed in: the screen shows the empty-user toast and still gives the
        // header image a background.
        val loggedOut = Robolectric.buildActivity(UserInfoSettingActivity::class.java).setup().get()
        assertEquals(loggedOut.getString(R.string.userinfo_is_null_lable), toast())
        assertNotNull(loggedOut.findViewById<View>(R.id.user_header_image).background)

        signIn("13800000001")
        // A fresh screen built after signIn, so its labels come from the signed-in user.
        val screen = Robolectric.buildActivity(UserInfoSettingActivity::class.java).setup().get()
        assertEquals("张三", screen.text(R.id.nickname_label))
        assertEquals("13800000001", screen.text(R.id.username_label))
        assertEquals("男", screen.text(R.id.sex_label))
        assertEquals("好好学习", screen.text(R.id.signtitle_label))
        assertEquals("默认学习平台", screen.text(R.id.platform_label))
        assertEquals(screen.getString(R.string.not_upload), screen.text(R.id.sub_id_card_status))
        assertEquals(screen.getString(R.string.click_to_select), screen.text(R.id.sub_user_type_status))

        screen.click(R.id.sub_service_sex)
        // The second entry of the sex dialog must show at once and be saved as F once the server
        // answers.
        pickInLatestDialog(1)
        assertEquals("女", screen.text(R.id.sex_label))
        waitUntil("the sex saved") { UserManager.getSex(app) == "F" }

        screen.click(R.id.sub_service_platform)
        // The second platform entry shows its name and is saved as active platform 2.
        pickInLatestDialog(1)
        assertEquals("安全生产培训平台", screen.text(R.id.platform_label))
        waitUntil("the platform saved") { UserManager.getActivePlatform(app) == "2" }

        screen.click(R.id.sub_service_user)
        // The avatar row asks for a picture with ACTION_GET_CONTENT; the result handed back is a
        // file Uri to a picture from pictureFile.
        val gallery = screen.nextForResult()
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.action)
        shadowOf(screen).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(pictureFile("avatar.jpg"))))
        // The wait keys on the stored avatar address containing /files/, which the uploaded
        // picture is expected to get.
        waitUntil("the avatar saved") { UserManager.getAvatarUrl(app).contains("/files/") }
        screen.drainStarted()

        screen.click(R.id.sub_service_nickname)
        val change = screen.next()
        // The nickname row starts the edit screen with changeType 9995, and the edit screen is
        // then built from that same intent.
        assertEquals(9995, change.getIntExtra("changeType", 0))
        val edit = Robolectric.buildActivity(UserInfoChanegActivity::class.java, change).setup().get()
        edit.findViewById<EditText>(R.id.userInfoChangeEdit).setText("张老三")
        edit.click(R.id.userInfoChangeSave)
        // Finishing is the sign that the save is done, so both copies of the nickname are checked
        // only after it.
        waitUntil("the nickname saved") { edit.isFinishing }
        assertEquals("张老三", UserManager.getNickName(app))
        assertEquals("张老三", serverUser("1")["nickName"].asString)
        screen.click(R.id.sub_service_signtitle)
        // The signature row opens the same edit screen, told apart only by changeType 9992.
        assertEquals(9992, screen.next().getIntExtra("changeType", 0))

        screen.click(R.id.sub_service_mobile)
        assertClass(MobileChangeActivity::class.java, screen.next())
        screen.click(R.id.sub_service_account)
        assertClass(SwitchAccountActivity::class.java, screen.next())
        screen.click(R.id.sub_id_card)
        assertClass(UploadIdCardActivity::class.java, screen.next())
        screen.click(R.id.sub_user_type)
        assertClass(SelectUserTypeActivity::class.java, screen.next())
    }

    private fun SelectUserTypeActivity.spinner() = findViewById<ReSpinner>(R.id.selectUserTypeSpinner)

    /**
     * With real spinner selection on, setSelection is not reported at once; idling the looper lets
     * the selection callback update which slots are shown.
     */
    private fun SelectUserTypeActivity.choose(position: Int) {
        spinner().setSelection(position)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Picks a picture for a slot through the camera, or through the gallery. */
    private fun SelectUserTypeActivity.upload(button: Int, field: String, gallery: Boolean = false) {
        click(button)
        shadowOf(Looper.getMainLooper()).idle()
        // The popup is found by its tag and must be a DialogFragment; one of its buttons picks the
        // camera, the other the gallery.
        val popup = supportFragmentManager.findFragmentByTag("pickUpAPicture") as DialogFragment
        popup.requireView().findViewById<View>(if (gallery) R.id.ppSelectButton else R.id.ppTakePictureButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val picture = pictureFile("$field.jpg")
        // The picture request must be the next activity started for a result.
        val request = nextForResult()
        if (gallery) {
            assertEquals(Intent.ACTION_PICK, request.intent.action)
            shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        } else {
            assertClass(CameraActivity::class.java, request.intent)
            // The camera screen is built from the request only to check that it opens and stays
            // open; its result is then given by hand with a picturePath extra.
            assertTrue(!Robolectric.buildActivity(CameraActivity::class.java, request.intent).setup().get().isFinishing)
            shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("picturePath", picture.path))
        }
        // Waits until field(...) gives a non-empty value for that name, which happens after the
        // upload's answer arrives.
        waitUntil("the upload of $field") { !this.field<String?>(field).isNullOrEmpty() }
    }

    private fun SelectUserTypeActivity.submit(expectedToast: String) {
        click(R.id.selectUserTypeSubmitButton)
        waitToast(expectedToast)
    }

    /**
     * A null userType opens the screen with no type chosen; a type name opens it for a user who
     * already has that type, as the reopen checks use.
     */
    private fun openUserType(userType: String? = null) = Robolectric.buildActivity(SelectUserTypeActivity::class.java,
        Intent(app, SelectUserTypeActivity::class.java).putExtra("userType", userType)).setup().get()

    @Test
    fun userTypeShowsItsSlotsAndSavesTheUploadedCertificates() {
        usePlatform(2, userType = true)
        signIn("13800000001")
        // Granted before the gallery upload below reads the picture.
        shadowOf(app as Application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val types = app.resources.getStringArray(R.array.user_types)
        val screen = openUserType()
        // Submitting before any type is chosen is refused with a prompt to choose one.
        screen.submit("请选择用户类型")
        assertEquals(View.GONE, screen.findViewById<View>(R.id.selectUserTypePersonalCertificateLayout).visibility)
        // Type 6 shows the family register slot and not the personal certificate slot.
        screen.choose(6)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.selectUserTypePersonalCertificateLayout).visibility)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.selectUserTypeFamilyRegisterLayout).visibility)
        // Type 1 shows the personal certificate slot, titled for a graduation certificate or proof
        // of schooling, and hides the non-continuation slot.
        screen.choose(1)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.selectUserTypePersonalCertificateLayout).visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.selectUserTypeNonContinuationCertificateLayout).visibility)
        assertEquals(screen.getString(R.string.please_upload_graduation_certificate_or_proof_of_schooling),
            screen.text(R.id.selectUserTypePersonalCertificateUploadTitle))

        // Submit checks the slots in order, first the ID photo and then the personal certificate,
        // and each refusal names the slot that is still empty.
        screen.submit("请上传证件照后提交")
        screen.upload(R.id.selectUserTypeCertificateUploadButton, "certificateUrl")
        // After an upload the slot's hint becomes INVISIBLE, not GONE, so the layout keeps its
        // space.
        assertEquals(View.INVISIBLE, screen.findViewById<View>(R.id.selectUserTypeCertificateUploadHint).visibility)
        screen.submit("请上传毕业证或学籍证明后提交")
        screen.upload(R.id.selectUserTypePersonalCertificateUploadButton, "personalCertificateUrl", gallery = true)
        screen.submit(screen.getString(R.string.submit_success))
        assertTrue(screen.isFinishing)
        // The saved user from serverUser("1") must hold the chosen type name from
        // R.array.user_types and the same addresses the screen holds, and UserManager's copy must
        // match.
        val saved = serverUser("1")
        assertEquals(types[1], saved["userType"].asString)
        assertEquals(screen.field<String>("personalCertificateUrl"), saved["personalCertificateUrl"].asString)
        assertEquals(saved["certificateUrl"].asString, UserManager.getUser(app).certificateUrl)

        // Reopened with the saved type, the screen fills its slots from the stored user, so a
        // submit succeeds with no new uploads.
        val again = openUserType(types[1])
        assertEquals(saved["certificateUrl"].asString, again.field<String>("certificateUrl"))
        again.submit(again.getString(R.string.submit_success))
    }

    /** The rule of the user type: the first type keeps its two proofs under swapped names, both ways. */
    @Test
    fun firstUserTypeMapsItsProofSlotsBothWays() {
        usePlatform(2, userType = true)
        signIn("13800000001")
        val types = app.resources.getStringArray(R.array.user_types)
        val screen = openUserType()
        // Type 0 adds the non-continuation slot to the two others.
        screen.choose(0)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.selectUserTypeNonContinuationCertificateLayout).visibility)
        screen.upload(R.id.selectUserTypeCertificateUploadButton, "certificateUrl")
        screen.upload(R.id.selectUserTypePersonalCertificateUploadButton, "personalCertificateUrl")
        // With the first two slots filled, the refusal now names the non-continuation letter.
        screen.submit("请上传未继续升学承诺书后提交")
        screen.upload(R.id.selectUserTypeNonContinuationCertificateUploadButton, "nonContinuationCertificateUrl")
        screen.submit(screen.getString(R.string.submit_success))
        val graduation = screen.field<String>("personalCertificateUrl")
        val nonContinuation = screen.field<String>("nonContinuationCertificateUrl")
        val saved = serverUser("1")
        // For type 0, the screen's personalCertificateUrl is saved as graduationCertificateUrl and
        // its nonContinuationCertificateUrl as personalCertificateUrl, both on the server and in
        // UserManager.
        assertEquals(graduation, saved["graduationCertificateUrl"].asString)
        assertEquals(nonContinuation, saved["personalCertificateUrl"].asString)
        assertEquals(graduation, UserManager.getUser(app).graduationCertificateUrl)
        assertEquals(nonContinuation, UserManager.getUser(app).personalCertificateUrl)

        // Reopening reverses the mapping, so each screen slot gets back its own picture.
        val again = openUserType(types[0])
        assertEquals(graduation, again.field<String>("personalCertificateUrl"))
        assertEquals(nonContinuation, again.field<String>("nonContinuationCertificateUrl"))
    }
}
