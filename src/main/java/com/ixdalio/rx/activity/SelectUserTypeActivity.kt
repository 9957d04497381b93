/*
 * Drives a screen where the user picks a user type from a spinner, attaches certificate images for
 * that type, and submits them to the server. initSubView reads the preset type from the launching
 * intent, wires every slot and the submit button to onClick, builds the spinner and registers the
 * gallery, permission and camera launchers. Tapping a slot records which of the four slots to fill
 * in certificateType and opens a picker popup; the chosen file goes through uploadPicture, whose
 * success callback stores the returned URL in the field chosen by certificateType. Switching to a
 * different type clears all four stored URLs and images. Submitting checks the slots that type
 * requires, calls ApiUser.updateInfo, and on success copies the URLs into the locally saved user
 * and closes the screen.
 */
package com.ixdalio.rx.activity

import android.Manifest
import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts.RequestPermission
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.ixdalio.qx.R
import com.ixdalio.rx.base.BaseActivity
import com.ixdalio.rx.camera.CameraActivity
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.user.ApiUser
import com.ixdalio.rx.network.user.UserModel
import com.ixdalio.rx.utils.ToastUtils
import com.ixdalio.rx.utils.UploadUtil
import com.ixdalio.rx.utils.UserManager
import com.ixdalio.rx.view.PickupPicturePopMenuNew
import com.longsichao.app.rx.base.image.BaseImage

import kotlinx.android.synthetic.main.activity_select_user_type.*

import java.io.File

class SelectUserTypeActivity : BaseActivity(), View.OnClickListener {
    /**
     * Entries of R.array.user_types; every branch of the selection callback, the preset logic and
     * submitCertificateInfo compare userType against these entries by index 0 to 6.
     */
    private lateinit var userTypes: Array<String>
    /**
     * Current type, compared by string value. It starts from the intent extra, follows the
     * spinner, and is set to an empty string after the first placeholder selection, which sends
     * submitCertificateInfo to its "choose a type" toast.
     */
    private var userType: String? = null
    /**
     * True until the first time entry 0 is handled; while true, entry 0 is treated as the
     * spinner's placeholder and not as a real choice. The preset logic clears it when the intent's
     * type is found in userTypes.
     */
    private var isSpinnerFirst: Boolean = true
    /**
     * Slot that the next successful upload fills; onClick sets it before opening the picker, and
     * the upload callback reads it when the result arrives.
     */
    private var certificateType: Int = certificate

    /**
     * Server URLs for the four slots; null or blank means that slot has nothing yet. For
     * userTypes[0] the personal field holds the graduation certificate and the non-continuation
     * field is what gets saved as the user's personal certificate; for other types the personal
     * field maps straight through.
     */
    private var certificateUrl: String? = null
    private var personalCertificateUrl: String? = null
    private var nonContinuationCertificateUrl: String? = null
    private var familyRegisterUrl: String? = null

    /**
     * Placeholder passed to BaseImage.showImage for empty slots; it is created only in
     * cleanAllCertificate, so it stays null until the first type change.
     */
    private var transparentDrawable: Drawable? = null

    /**
     * Launchers created in initSubView; each is null until then, so callers use safe calls and
     * silently do nothing if registration has not happened.
     */
    private var cameraActivityResultLauncher: ActivityResultLauncher<Intent>? = null
    private var galleryActivityResultLauncher: ActivityResultLauncher<Intent>? = null
    private var galleryPermissionActivityResultLauncher: ActivityResultLauncher<String>? = null

    /**
     * Holds at most one progress dialog at a time; showSaveProgressDialog dismisses the old one
     * before replacing it.
     */
    private var saveProgressDialog: AlertDialog? = null

    /**
     * Guards reads of the lateinit userTypes, which is only assigned inside initUserTypesAdapter.
     */
    private fun isUserTypesInitialized(): Boolean {
        return this::userTypes.isInitialized
    }

    /**
     * Resets every slot to an empty URL and a transparent image and shows the certificate slot's
     * hint again; called when the spinner reports a type different from userType, so uploads never
     * carry over between types.
     */
    private fun cleanAllCertificate() {
        certificateUrl = ""
        personalCertificateUrl = ""
        nonContinuationCertificateUrl = ""
        familyRegisterUrl = ""
        // A new transparent drawable is built on every call and also kept in the field for later
        // showImage calls in the selection branches.
        transparentDrawable = ColorDrawable(ContextCompat.getColor(this@SelectUserTypeActivity, R.color.transparent))
        selectUserTypeCertificateImageView.setImageDrawable(transparentDrawable)
        selectUserTypePersonalCertificateImageView.setImageDrawable(transparentDrawable)
        selectUserTypeNonContinuationCertificateImageView.setImageDrawable(transparentDrawable)
        selectUserTypeFamilyRegisterImageView.setImageDrawable(transparentDrawable)
        // Only the certificate hint is re-shown here; the family register hint is reset to VISIBLE
        // inside each selection branch.
        selectUserTypeCertificateUploadHint.visibility = View.VISIBLE
    }

    /**
     * Loads the type list, attaches the spinner adapter and selection listener, and, if the intent
     * supplied a type, preselects it and loads that user's saved URLs.
     */
    private fun initUserTypesAdapter() {
        userTypes = resources.getStringArray(R.array.user_types)
        val adapter = ArrayAdapter(
            this@SelectUserTypeActivity,
            R.layout.user_type_view,
            userTypes
        )
        selectUserTypeSpinner.adapter = adapter
        // Each selection sets which slot layouts are visible, the personal slot's title text, and
        // redraws stored images; a slot's upload hint is hidden whenever its URL is non-empty.
        selectUserTypeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val currentUserType = userTypes[position]
                // Only a real change clears uploads; reselecting the same type keeps them. For
                // example, a preset type that matches the selected entry keeps the URLs loaded
                // from UserManager.
                if (currentUserType != userType) {
                    cleanAllCertificate()
                }
                userType = currentUserType
                when (userType) {
                    userTypes[0] -> {
                        // The first time entry 0 is handled it acts as the placeholder: its item
                        // view is hidden, the optional slots are collapsed and userType is
                        // blanked.
                        if (isSpinnerFirst) {
                            selectUserTypeSpinner.getChildAt(0)?.visibility = View.INVISIBLE
                            selectUserTypePersonalCertificateLayout.visibility = View.GONE
                            selectUserTypeNonContinuationCertificateLayout.visibility = View.GONE
                            selectUserTypeFamilyRegisterLayout.visibility = View.GONE
                            // With userType blank, a submit at this point fails every branch
                            // comparison and only shows the prompt to choose a type.
                            userType = ""
                            isSpinnerFirst = false
                        } else {
                            selectUserTypeSpinner.getChildAt(0)?.visibility = View.VISIBLE
                            selectUserTypeDefaultDisplay.visibility = View.INVISIBLE
                            selectUserTypePersonalCertificateLayout.visibility = View.VISIBLE
                            selectUserTypeNonContinuationCertificateLayout.visibility = View.VISIBLE
                            selectUserTypeFamilyRegisterLayout.visibility = View.VISIBLE

                            // The hint is first made visible and then hidden again below if a
                            // family register URL already exists, so it matches the current URL
                            // after a type switch.
                            selectUserTypeFamilyRegisterUploadHint.visibility = View.VISIBLE
                            selectUserTypePersonalCertificateUploadTitle.text = getText(R.string.please_upload_graduation_certificate)
                            BaseImage.showImage(certificateUrl, transparentDrawable, selectUserTypeCertificateImageView)
                            BaseImage.showImage(personalCertificateUrl, transparentDrawable, selectUserTypePersonalCertificateImageView)
                            BaseImage.showImage(nonContinuationCertificateUrl, transparentDrawable, selectUserTypeNonContinuationCertificateImageView)
                            BaseImage.showImage(familyRegisterUrl, transparentDrawable, selectUserTypeFamilyRegisterImageView)
                            if (!TextUtils.isEmpty(certificateUrl)) {
                                selectUserTypeCertificateUploadHint.visibility = View.INVISIBLE
                            }
                            if (!TextUtils.isEmpty(familyRegisterUrl)) {
                                selectUserTypeFamilyRegisterUploadHint.visibility = View.INVISIBLE
                            }
                        }
                    }
                    // Types 1 through 5 share one layout: certificate, personal and family
                    // register slots, with the non-continuation slot hidden. They differ only in
                    // the personal slot's title string.
                    userTypes[1] -> {
                        selectUserTypeSpinner.getChildAt(0).visibility = View.VISIBLE
                        selectUserTypeDefaultDisplay.visibility = View.INVISIBLE
                        selectUserTypePersonalCertificateLayout.visibility = View.VISIBLE
                        selectUserTypeNonContinuationCertificateLayout.visibility = View.GONE
                        selectUserTypeFamilyRegisterLayout.visibility = View.VISIBLE
                        selectUserTypeFamilyRegisterUploadHint.visibility = View.VISIBLE
                        selectUserTypePersonalCertificateUploadTitle.text = getText(R.string.please_upload_graduation_certificate_or_proof_of_schooling)
                        BaseImage.showImage(certificateUrl, transparentDrawable, selectUserTypeCertificateImageView)
                        BaseImage.showImage(personalCertificateUrl, transparentDrawable, selectUserTypePersonalCertificateImageView)
                        BaseImage.showImage(familyRegisterUrl, transparentDrawable, selectUserTypeFamilyRegisterImageView)
                        if (!TextUtils.isEmpty(certificateUrl)) {
                            selectUserTypeCertificateUploadHint.visibility = View.INVISIBLE
                        }
                        if (!TextUtils.isEmpty(familyRegisterUrl)) {
                            selectUserTypeFamilyRegisterUploadHint.visibility = View.INVISIBLE
                        }
                    }
                    userTypes[2] -> {
                        selectUserTypeSpinner.getChildAt(0).visibility = View.VISIBLE
                        selectUserTypeDefaultDisplay.visibility = View.INVISIBLE
                        selectUserTypePersonalCertificateLayout.visibility = View.VISIBLE
                        selectUserTypeNonContinuationCertificateLayout.visibility = View.GONE
                        selectUserTypeFamilyRegisterLayout.visibility = View.VISIBLE
                        selectUserTypeFamilyRegisterUploadHint.visibility = View.VISIBLE
                        selectUserTypePersonalCertificateUploadTitle.text = getText(R.string.please_upload_employment_and_business_card)
                        BaseImage.showImage(certificateUrl, transparentDrawable, selectUserTypeCertificateImageView)
                        BaseImage.showImage(personalCertificateUrl, transparentDrawable, selectUserTypePersonalCertificateImageView)
                        BaseImage.showImage(familyRegisterUrl, transparentDrawable, selectUserTypeFamilyRegisterImageView)
                        if (!TextUtils.isEmpty(certificateUrl)) {
                            selectUserTypeCertificateUploadHint.visibility = View.INVISIBLE
                        }
                        if (!TextUtils.isEmpty(familyRegisterUrl)) {
                            selectUserTypeFamilyRegisterUploadHint.visibility = View.INVISIBLE
                        }
                    }
                    userTypes[3] -> {
                        selectUserTypeSpinner.getChildAt(0).visibility = View.VISIBLE
                        selectUserTypeDefaultDisplay.visibility = View.INVISIBLE
                        selectUserTypePersonalCertificateLayout.visibility = View.VISIBLE
                        selectUserTypeNonContinuationCertificateLayout.visibility = View.GONE
                        selectUserTypeFamilyRegisterLayout.visibility = View.VISIBLE
                        selectUserTypeFamilyRegisterUploadHint.visibility = View.VISIBLE
                        selectUserTypePersonalCertificateUploadTitle.text = getText(R.string.please_upload_discharge_Military_Certificate)
                        BaseImage.showImage(certificateUrl, transparentDrawable, selectUserTypeCertificateImageView)
                        BaseImage.showImage(personalCertificateUrl, transparentDrawable, selectUserTypePersonalCertificateImageView)
                        BaseImage.showImage(familyRegisterUrl, transparentDrawable, selectUserTypeFamilyRegisterImageView)
                        if (!TextUtils.isEmpty(certificateUrl)) {
                            selectUserTypeCertificateUploadHint.visibility = View.INVISIBLE
                        }
                        if (!TextUtils.isEmpty(familyRegisterUrl)) {
                            selectUserTypeFamilyRegisterUploadHint.visibility = View.INVISIBLE
                        }
                    }
                    userTypes[4] -> {
                        selectUserTypeSpinner.getChildAt(0).visibility = View.VISIBLE
                        selectUserTypeDefaultDisplay.visibility = View.INVISIBLE
                        selectUserTypePersonalCertificateLayout.visibility = View.VISIBLE
                        selectUserTypeNonContinuationCertificateLayout.visibility = View.GONE
                        selectUserTypeFamilyRegisterLayout.visibility = View.VISIBLE
                        selectUserTypeFamilyRegisterUploadHint.visibility = View.VISIBLE
                        selectUserTypePersonalCertificateUploadTitle.text =
                            getText(R.string.please_upload_discharge_disability_certificate)
                        BaseImage.showImage(certificateUrl, transparentDrawable, selectUserTypeCertificateImageView)
                        BaseImage.showImage(personalCertificateUrl, transparentDrawable, selectUserTypePersonalCertificateImageView)
                        BaseImage.showImage(familyRegisterUrl, transparentDrawable, selectUserTypeFamilyRegisterImageView)
                        if (!TextUtils.isEmpty(certificateUrl)) {
                            selectUserTypeCertificateUploadHint.visibility = View.INVISIBLE
                        }
                        if (!TextUtils.isEmpty(familyRegisterUrl)) {
                            selectUserTypeFamilyRegisterUploadHint.visibility = View.INVISIBLE
                        }
                    }
                    userTypes[5] -> {
                        selectUserTypeSpinner.getChildAt(0).visibility = View.VISIBLE
                        selectUserTypeDefaultDisplay.visibility = View.INVISIBLE
                        selectUserTypePersonalCertificateLayout.visibility = View.VISIBLE
                        selectUserTypeNonContinuationCertificateLayout.visibility = View.GONE
                        selectUserTypeFamilyRegisterLayout.visibility = View.VISIBLE
                        selectUserTypeFamilyRegisterUploadHint.visibility = View.VISIBLE
                        selectUserTypePersonalCertificateUploadTitle.text =
                            getText(R.string.please_upload_discharge_corporate_commitment)
                        BaseImage.showImage(certificateUrl, transparentDrawable, selectUserTypeCertificateImageView)
                        BaseImage.showImage(personalCertificateUrl, transparentDrawable, selectUserTypePersonalCertificateImageView)
                        BaseImage.showImage(familyRegisterUrl, transparentDrawable, selectUserTypeFamilyRegisterImageView)
                        if (!TextUtils.isEmpty(certificateUrl)) {
                            selectUserTypeCertificateUploadHint.visibility = View.INVISIBLE
                        }
                        if (!TextUtils.isEmpty(familyRegisterUrl)) {
                            selectUserTypeFamilyRegisterUploadHint.visibility = View.INVISIBLE
                        }
                    }
                    // Type 6 shows only the certificate and family register slots;
                    // submitCertificateInfo requires nothing but the certificate for this type.
                    userTypes[6] -> {
                        selectUserTypeSpinner.getChildAt(0).visibility = View.VISIBLE
                        selectUserTypeDefaultDisplay.visibility = View.INVISIBLE
                        selectUserTypePersonalCertificateLayout.visibility = View.GONE
                        selectUserTypeNonContinuationCertificateLayout.visibility = View.GONE
                        selectUserTypeFamilyRegisterLayout.visibility = View.VISIBLE
                        selectUserTypeFamilyRegisterUploadHint.visibility = View.VISIBLE
                        BaseImage.showImage(certificateUrl, transparentDrawable, selectUserTypeCertificateImageView)
                        BaseImage.showImage(familyRegisterUrl, transparentDrawable, selectUserTypeFamilyRegisterImageView)
                        if (!TextUtils.isEmpty(certificateUrl)) {
                            selectUserTypeCertificateUploadHint.visibility = View.INVISIBLE
                        }
                        if (!TextUtils.isEmpty(familyRegisterUrl)) {
                            selectUserTypeFamilyRegisterUploadHint.visibility = View.INVISIBLE
                        }
                    }
                    else -> {}
                }
            }

            // Only logs; the current userType and slots are left as they are.
            override fun onNothingSelected(adapterView: AdapterView<*>?) {
                Log.d(this::class.simpleName, "msg onNothingSelected")
            }
        }
        // Preset path: runs when the intent supplied a non-blank type.
        val userType = this.userType
        if (!userType.isNullOrBlank() && this.isUserTypesInitialized()) {
            var position = 0
            // Scans every entry without stopping, so the last matching index wins. If nothing
            // matches, position stays 0 and isSpinnerFirst stays true; the first callback then
            // sees entry 0, which differs from the preset, so it clears the loaded URLs and treats
            // entry 0 as the placeholder.
            for (ut in userTypes.indices) {
                if (userTypes[ut] == userType) {
                    isSpinnerFirst = false
                    position = ut
                }
            }
            // The saved URLs are loaded after setSelection. When the selection callback later
            // reports this same entry, userType is unchanged, so cleanAllCertificate is skipped
            // and these values are not reset.
            selectUserTypeSpinner.setSelection(position)
            val user = UserManager.getUser(this@SelectUserTypeActivity)
            certificateUrl = user.certificateUrl
            familyRegisterUrl = user.familyRegisterUrl
            // Reverse of the mapping in uploadListener.onSuccess: for userTypes[0] the saved
            // graduation certificate fills the personal slot and the saved personal certificate
            // fills the non-continuation slot.
            if (userType == userTypes[0]) {
                personalCertificateUrl = user.graduationCertificateUrl
                nonContinuationCertificateUrl = user.personalCertificateUrl
            } else {
                personalCertificateUrl = user.personalCertificateUrl
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_select_user_type
    }

    override fun initTitleBar() {
        commonTitleTv?.text = getText(R.string.user_type)
    }

    /**
     * Opens the system picker for external images; the result comes back in
     * galleryActivityResultLauncher's callback.
     */
    private fun goToGallery() {
        val albumIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        galleryActivityResultLauncher?.launch(albumIntent)
    }

    /**
     * The gallery opens only from the permission callback, and only when access is granted; a
     * refusal does nothing.
     */
    private fun requestGalleryPermission() {
        galleryPermissionActivityResultLauncher?.launch(Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    /**
     * Builds a spinner view padded 100 px at the top and 120 px at the bottom and shows it in a
     * non-cancelable dialog, so the dialog stays until hideSaveProgressDialog runs from an upload
     * callback.
     */
    private fun showSaveProgressDialog() {
        val mPb = ProgressBar(this)
        val rlayout = RelativeLayout(this)
        rlayout.addView(mPb)
        rlayout.setPadding(0, 100, 0, 120)
        rlayout.gravity = Gravity.CENTER
        saveProgressDialog?.dismiss()
        saveProgressDialog = AlertDialog.Builder(this).setTitle("正在上传……").setView(rlayout).setCancelable(false).show()
    }

    private fun hideSaveProgressDialog() {
        saveProgressDialog?.dismiss()
    }

    /**
     * Turns a picked image Uri into a file path for uploadPicture. It handles media-provider and
     * downloads-provider document Uris, plain content Uris and file Uris; any other document
     * authority or scheme returns null, and the caller then skips the upload.
     */
    private fun pictureUri2Path(uri: Uri): String? {
        if (DocumentsContract.isDocumentUri(this@SelectUserTypeActivity, uri)) {
            // 如果是document类型的Uri，则通过document id处理
            val docId: String? = DocumentsContract.getDocumentId(uri)
            if ("com.android.providers.media.documents" == uri.authority) {
                // 使用':'分割
                val id = docId!!.split(":").toTypedArray()[1]
                val selection: String? = MediaStore.Images.Media._ID + "=" + id
                return getImagePath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection)
            } else if ("com.android.providers.downloads.documents" == uri.authority) {
                // For the downloads provider, the whole document id is parsed as a long and
                // appended to the public downloads Uri; an id that is not numeric throws here.
                val contentUri = ContentUris.withAppendedId(
                    Uri.parse("content://downloads/public_downloads")!!,
                    java.lang.Long.valueOf(docId!!).toLong()
                )
                return getImagePath(contentUri, null)
            }
        } else if ("content".equals(uri.scheme, ignoreCase = true)) {
            // 如果是content类型的Uri
            return getImagePath(uri, null)
        } else if ("file".equals(uri.scheme, ignoreCase = true)) {
            // 如果是file类型的Uri,直接获取图片对应的路径
            return uri.path
        }
        return null
    }

    /**
     * Queries the resolver and returns the DATA column of the first row. It returns null when the
     * query yields no cursor or no rows.
     */
    private fun getImagePath(uri: Uri?, selection: String?): String? {
        var path: String? = null
        //通过Uri和selection来获取真实的图片路径
        val cursor = contentResolver?.query(uri!!, null, selection, null, null)
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA))
            }
            // The cursor is closed whether or not a row was found.
            cursor.close()
        }
        return path
    }

    /**
     * Sends one local file to UploadUtil under the current login name with the "certificate"
     * category; on success the returned string is saved in the slot that certificateType names.
     */
    private fun uploadPicture(pictureFilePath: String) {
        // A path that does not exist is ignored without a dialog or message.
        if (File(pictureFilePath).exists()) {
            showSaveProgressDialog()
            UploadUtil.upload(
                UserManager.getLoginName(this),
                "certificate", listOf(pictureFilePath), object :
                    UploadUtil.UploadListener {
                    override fun success(images: String) {
                        hideSaveProgressDialog()
                        // The slot is chosen by certificateType at callback time. For example,
                        // after tapping the family register button, certificateType is
                        // familyRegister, so the returned string goes to familyRegisterUrl and its
                        // image view.
                        when (certificateType) {
                            certificate -> {
                                certificateUrl = images
                                BaseImage.showImage(images, selectUserTypeCertificateImageView)
                                // The ID photo and family register slots hide their hints after an upload.
                                if (!TextUtils.isEmpty(certificateUrl)) {
                                    selectUserTypeCertificateUploadHint.visibility = View.INVISIBLE
                                }
                            }
                            // The personal and non-continuation slots only show the image; they
                            // have no hint view to hide.
                            personalCertificate -> {
                                personalCertificateUrl = images
                                BaseImage.showImage(images, selectUserTypePersonalCertificateImageView)
                            }
                            nonContinuationCertificate -> {
                                nonContinuationCertificateUrl = images
                                BaseImage.showImage(images, selectUserTypeNonContinuationCertificateImageView)
                            }
                            familyRegister -> {
                                familyRegisterUrl = images
                                BaseImage.showImage(images, selectUserTypeFamilyRegisterImageView)
                                if (!TextUtils.isEmpty(familyRegisterUrl)) {
                                    selectUserTypeFamilyRegisterUploadHint.visibility = View.INVISIBLE
                                }
                            }
                        }
                    }

                    // The dialog is dismissed first so it does not stay open after a failed
                    // upload; the server message is then shown as a toast.
                    override fun fail(message: String?) {
                        hideSaveProgressDialog()
                        ToastUtils.showToast(context, message)
                    }
                })
        }
    }

    /**
     * Setup entry point; the extra must be read before initUserTypesAdapter, because the preset
     * selection logic there reads userType.
     */
    override fun initSubView() {
        userType = intent.getStringExtra("userType")
        selectUserTypeCertificateUploadButton.setOnClickListener(this@SelectUserTypeActivity)
        selectUserTypeCertificateLayout.setOnClickListener(this@SelectUserTypeActivity)
        selectUserTypePersonalCertificateUploadButton.setOnClickListener(this@SelectUserTypeActivity)
        selectUserTypePersonalCertificateLayout.setOnClickListener(this@SelectUserTypeActivity)
        selectUserTypeNonContinuationCertificateUploadButton.setOnClickListener(this@SelectUserTypeActivity)
        selectUserTypeNonContinuationCertificateLayout.setOnClickListener(this@SelectUserTypeActivity)
        selectUserTypeFamilyRegisterUploadButton.setOnClickListener(this@SelectUserTypeActivity)
        selectUserTypeFamilyRegisterLayout.setOnClickListener(this@SelectUserTypeActivity)
        selectUserTypeSubmitButton.setOnClickListener(this@SelectUserTypeActivity)
        // registerForActivityResult must be called before the activity reaches STARTED, so these
        // launchers are created here during setup and not when a button is tapped.
        initUserTypesAdapter()
        galleryActivityResultLauncher = registerForActivityResult(StartActivityForResult()) {
            activityResult ->
            when (activityResult.resultCode) {
                Activity.RESULT_OK -> {
                    val uri: Uri? = activityResult.data?.data
                    if (uri != null) {
                        // A Uri the path resolver cannot handle gives null, and then nothing is
                        // uploaded.
                        val picturePath = pictureUri2Path(uri)
                        picturePath?.let {
                            uploadPicture(it)
                        }
                    }
                }
                // Only a cancelled pick shows a message; other result codes are ignored.
                Activity.RESULT_CANCELED -> {
                    ToastUtils.showToast(context, "已取消")
                }
            }
        }
        // Asks for READ_EXTERNAL_STORAGE each time the gallery option is chosen; the gallery opens
        // only after a grant.
        galleryPermissionActivityResultLauncher = registerForActivityResult(
            RequestPermission()
        ) {
            isGranted: Boolean ->
            if (isGranted) {
                goToGallery()
            }
        }
        // The camera screen is expected to return the saved file path in the "picturePath" extra;
        // a missing extra or a non-OK result uploads nothing.
        cameraActivityResultLauncher = registerForActivityResult(StartActivityForResult()) {
                activityResult ->
            if (activityResult.resultCode == Activity.RESULT_OK) {
                activityResult.data?.getStringExtra("picturePath")?.let {
                    uploadPicture(it)
                }
            }
        }
    }

    /**
     * Shows the picker popup; the slot to fill must already be set in certificateType by onClick,
     * because the popup only starts the gallery or camera flow.
     */
    private fun pickUpAPicture() {
        val pppmn = PickupPicturePopMenuNew.newInstance()
            .setOnPopClickListener { view ->
                when (view.id) {
                    // The gallery option goes through the permission request, not straight to
                    // goToGallery.
                    com.ixdalio.app.zyjnts.hebei.xingtai.R.id.ppSelectButton -> {
                        requestGalleryPermission()
                    }
                    com.ixdalio.app.zyjnts.hebei.xingtai.R.id.ppTakePictureButton -> {
                        cameraActivityResultLauncher?.launch(
                            Intent(
                                this@SelectUserTypeActivity,
                                CameraActivity::class.java
                            )
                        )
                    }
                    else -> {}
                }
            }
        pppmn.show(supportFragmentManager, "pickUpAPicture")
    }

    /**
     * Callback for ApiUser.updateInfo; failure and error only show the message, leaving the screen
     * and its stored URLs as they are so the user can submit again.
     */
    private val uploadListener = object : Network.OnResponseModelListener<UserModel.UserInfoModel> {
        override fun onFailure(status: Int, message: String) {
            Toast.makeText(this@SelectUserTypeActivity, message, Toast.LENGTH_SHORT).show()
        }

        override fun onError(message: String) {
            Toast.makeText(this@SelectUserTypeActivity, message, Toast.LENGTH_SHORT).show()
        }

        // After the server accepts the update, the same URLs are written into the locally saved
        // user so that a later preset load in initUserTypesAdapter finds them, and the screen then
        // closes.
        override fun onSuccess(model: UserModel.UserInfoModel?) {
            val user = UserManager.getUser(this@SelectUserTypeActivity)
            user.certificateUrl = certificateUrl
            user.familyRegisterUrl = familyRegisterUrl
            // Same slot mapping as the preset loader: for userTypes[0] the personal slot is saved
            // as the graduation certificate and the non-continuation slot as the personal
            // certificate.
            if (userType == userTypes[0]) {
                user.graduationCertificateUrl = personalCertificateUrl
                user.personalCertificateUrl = nonContinuationCertificateUrl
            } else {
                user.personalCertificateUrl = personalCertificateUrl
            }
            user.userType = userType
            UserManager.setUser(this@SelectUserTypeActivity, user)
            val message = getString(R.string.submit_success)
            Toast.makeText(this@SelectUserTypeActivity, message, Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    /**
     * Validates the required slots for the selected type and sends the update. The certificate is
     * required for every type, the personal slot for types 0 to 5, and the non-continuation slot
     * only for type 0; the family register URL is never checked and is sent as it is.
     */
    private fun submitCertificateInfo() {
        // Before userTypes is assigned, submit does nothing at all.
        if (isUserTypesInitialized()) {
            // Each failed check shows a toast naming the missing document and returns before any
            // network call.
            if (userType == userTypes[0]) {
                if (certificateUrl.isNullOrBlank()) {
                    Toast.makeText(this@SelectUserTypeActivity, "请上传证件照后提交", Toast.LENGTH_SHORT).show()
                    return
                }
                if (personalCertificateUrl.isNullOrBlank()) {
                    Toast.makeText(this@SelectUserTypeActivity, "请上传毕业证或学习证明后提交", Toast.LENGTH_SHORT).show()
                    return
                }
                if (nonContinuationCertificateUrl.isNullOrBlank()) {
                    Toast.makeText(this@SelectUserTypeActivity, "请上传未继续升学承诺书后提交", Toast.LENGTH_SHORT).show()
                    return
                }
                // The five leading empty strings fill the earlier parameters of updateInfo. After
                // certificateUrl, the next argument receives what is saved locally as the personal
                // certificate and the one after that what is saved as the graduation certificate,
                // so type 0 sends non-continuation then personal.
                ApiUser.updateInfo(
                    UserManager.getLoginName(this@SelectUserTypeActivity),
                    "", "", "", "", "",
                    this.certificateUrl,
                    this.nonContinuationCertificateUrl,
                    this.personalCertificateUrl,
                    familyRegisterUrl, this.userType, uploadListener
                )
            } else if (userType == userTypes[1]) {
                if (certificateUrl.isNullOrBlank()) {
                    Toast.makeText(this@SelectUserTypeActivity, "请上传证件照后提交", Toast.LENGTH_SHORT).show()
                    return
                }
                if (personalCertificateUrl.isNullOrBlank()) {
                    Toast.makeText(this@SelectUserTypeActivity, "请上传毕业证或学籍证明后提交", Toast.LENGTH_SHORT).show()
                    return
                }
                // For types 1 to 6 the personal slot takes the second position and the third is
                // sent empty, matching the local mapping where these types have no graduation
                // certificate.
                ApiUser.updateInfo(
                    UserManager.getLoginName(this@SelectUserTypeActivity),
                    "", "", "", "", "",
                    this.certificateUrl,
                    this.personalCertificateUrl,
                    "",
                    familyRegisterUrl, this.userType, uploadListener
                )
            } else if (userType == userTypes[2]) {
                if (certificateUrl.isNullOrBlank()) {
                    Toast.makeText(this@SelectUserTypeActivity, "请上传证件照后提交", Toast.LENGTH_SHORT).show()
                    return
                }
                if (personalCertificateUrl.isNullOrBlank()) {
                    Toast.makeText(this@SelectUserTypeActivity, "请上传就业创业证后提交", Toast.LENGTH_SHORT).show()
                    return
                }
                ApiUser.updateInfo(
                    UserManager.getLoginName(this@SelectUserTypeActivity),
                    "", "", "", "", "",
                    this.certificateUrl,
                    this.personalCertificateUrl,
                    "",
                    familyRegisterUrl, this.userType, uploadListener
                )
            } else if (userType == userTypes[3]) {
                if (certificateUrl.isNullOrBlank()) {
                    Toast.makeText(this@SelectUserTypeActivity, "请上传证件照后提交", Toast.LENGTH_SHORT).show()
                    return
                }
                if (personalCertificateUrl.isNullOrBlank()) {
                    Toast.makeText(this@SelectUserTypeActivity, "请上传退役（伍）证后提交", Toast.LENGTH_SHORT).show()
                    return
                }
                ApiUser.updateInfo(
                    UserManager.getLoginName(this@SelectUserTypeActivity),
                    "", "", "", "", "",
                    this.certificateUrl,
                    this.personalCertificateUrl,
                    "",
                    familyRegisterUrl, this.userType, uploadListener
                )
            } else if (userType == userTypes[4]) {
                if (certificateUrl.isNullOrBlank()) {
                    Toast.makeText(this@SelectUserTypeActivity, "请上传证件照后提交", Toast.LENGTH_SHORT).show()
                    return
                }
                if (personalCertificateUrl.isNullOrBlank()) {
                    Toast.makeText(this@SelectUserTypeActivity, "请上传残疾证后提交", Toast.LENGTH_SHORT).show()
                    return
                }
                ApiUser.updateInfo(
                    UserManager.getLoginName(this@SelectUserTypeActivity),
                    "", "", "", "", "",
                    this.certificateUrl,
                    this.personalCertificateUrl,
                    "",
                    familyRegisterUrl, this.userType, uploadListener
                )
            } else if (userType == userTypes[5]) {
                if (certificateUrl.isNullOrBlank()) {
                    Toast.makeText(this@SelectUserTypeActivity, "请上传证件照后提交", Toast.LENGTH_SHORT).show()
                    return
                }
                if (personalCertificateUrl.isNullOrBlank()) {
                    Toast.makeText(this@SelectUserTypeActivity, "请上传企业承诺书后提交", Toast.LENGTH_SHORT).show()
                    return
                }
                ApiUser.updateInfo(
                    UserManager.getLoginName(this@SelectUserTypeActivity),
                    "", "", "", "", "",
                    this.certificateUrl,
                    this.personalCertificateUrl,
                    "",
                    familyRegisterUrl, this.userType, uploadListener
                )
            } else if (userType == userTypes[6]) {
                // Type 6 checks only the certificate. The personal slot is still sent; it is
                // normally empty, because switching types clears it and this type hides that slot.
                if (certificateUrl.isNullOrBlank()) {
                    Toast.makeText(this@SelectUserTypeActivity, "请上传证件照后提交", Toast.LENGTH_SHORT).show()
                    return
                }
                ApiUser.updateInfo(
                    UserManager.getLoginName(this@SelectUserTypeActivity),
                    "", "", "", "", "",
                    this.certificateUrl,
                    this.personalCertificateUrl,
                    "",
                    familyRegisterUrl, this.userType, uploadListener
                )
            } else {
                // Reached while userType is blank or null, for example right after the placeholder
                // first selection, or when it matches none of the entries.
                Toast.makeText(this@SelectUserTypeActivity, "请选择用户类型", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun initData() {
    }

    /**
     * Each slot's upload button and its surrounding layout set the same certificateType, and
     * always before pickUpAPicture, because the upload success callback reads it to decide which
     * field to fill.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            com.ixdalio.app.zyjnts.hebei.xingtai.R.id.selectUserTypeCertificateUploadButton -> {
                certificateType = certificate
                pickUpAPicture()
            }
            com.ixdalio.app.zyjnts.hebei.xingtai.R.id.selectUserTypePersonalCertificateUploadButton -> {
                certificateType = personalCertificate
                pickUpAPicture()
            }
            com.ixdalio.app.zyjnts.hebei.xingtai.R.id.selectUserTypeNonContinuationCertificateUploadButton -> {
                certificateType = nonContinuationCertificate
                pickUpAPicture()
            }
            com.ixdalio.app.zyjnts.hebei.xingtai.R.id.selectUserTypeFamilyRegisterUploadButton -> {
                certificateType = familyRegister
                pickUpAPicture()
            }
            com.ixdalio.app.zyjnts.hebei.xingtai.R.id.selectUserTypeCertificateLayout -> {
                certificateType = certificate
                pickUpAPicture()
            }
            com.ixdalio.app.zyjnts.hebei.xingtai.R.id.selectUserTypePersonalCertificateLayout -> {
                certificateType = personalCertificate
                pickUpAPicture()
            }
            com.ixdalio.app.zyjnts.hebei.xingtai.R.id.selectUserTypeNonContinuationCertificateLayout -> {
                certificateType = nonContinuationCertificate
                pickUpAPicture()
            }
            com.ixdalio.app.zyjnts.hebei.xingtai.R.id.selectUserTypeFamilyRegisterLayout -> {
                certificateType = familyRegister
                pickUpAPicture()
            }
            // Submit uses whatever URLs are stored at this moment; an upload still in progress is
            // not waited for.
            com.ixdalio.app.zyjnts.hebei.xingtai.R.id.selectUserTypeSubmitButton -> {
                submitCertificateInfo()
            }
        }
    }

    /**
     * Distinct keys for the four slots, compared only against each other in certificateType;
     * certificate is also the default slot before any tap.
     */
    companion object {
        const val certificate = 10000
        const val personalCertificate = 10001
        const val nonContinuationCertificate = 10002
        const val familyRegister = 10003
    }
}
