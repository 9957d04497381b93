/*
 * Lets the user photograph both sides of an identity card, checks each photo with a recognition
 * service, uploads each photo, and then submits both image URLs together with the recognition
 * JSON. Each captured picture starts two independent asynchronous paths. compressorImage and
 * identifyIdCardInfo fill the per-side models and JSON strings, while uploadImage fills
 * frontImageUrl or backImageUrl. Recognition requests read accessToken as it stands when they are
 * sent, so they depend on the token request started in initData. submitIdCardImages reads all of
 * this shared state and validates it, then on server success caches the URLs on the stored user
 * and finishes with result code 17.
 */
package com.ixdalio.rx.activity

import android.app.AlertDialog
import android.content.Intent
import android.graphics.BitmapFactory
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.baidu.idl.face.platform.ui.utils.ImageUtils
import com.ixdalio.qx.R
import com.ixdalio.rx.base.BaseActivity
import com.ixdalio.rx.camera.IdCardCameraActivity
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.app.ApiBaiDu
import com.ixdalio.rx.network.app.BaiDuTokenModel
import com.ixdalio.rx.network.app.IdCardBackModel
import com.ixdalio.rx.network.app.IdCardFrontModel
import com.ixdalio.rx.network.user.ApiUser
import com.ixdalio.rx.utils.ToastUtils
import com.ixdalio.rx.utils.UploadUtil
import com.ixdalio.rx.utils.UserManager
import com.ixdalio.rx.view.LoadingViewDialog
import com.google.gson.Gson
import com.longsichao.app.rx.base.image.BaseImage
import okhttp3.ResponseBody
import java.io.File

class UploadIdCardActivity : BaseActivity() {
    /**
     * Registered in initSubView; pickAPicture does nothing while it is still null.
     */
    private var idCardCameraActivityResultLauncher: ActivityResultLauncher<Intent>? = null
    private var loadingViewDialog: LoadingViewDialog? = null
    /**
     * Set by the camera callback to the captured file for the front side; backImage below holds
     * the back side.
     */
    private var frontImage: File? = null
    private var backImage: File? = null
    /**
     * Preloaded from UserManager in initSubView, so previously stored URLs count as uploaded;
     * replaced on upload success and set to null on upload failure.
     */
    private var frontImageUrl: String? = null
    private var backImageUrl: String? = null
    /**
     * Compared exactly with the recognised name and number in submitIdCardImages.
     */
    private var realNameStr: String? = null
    private var idCardStr: String? = null
    /**
     * The "from" extra; the value "RealNameAuthActivity" decides both whether stored images are
     * shown read-only and how a name mismatch is reported. A null value counts as a different
     * page.
     */
    private var fromPage: String? = null
    /**
     * Sent back in the "upload" extra of every result this activity sets; it becomes true only
     * after the server accepts the submission.
     */
    var uploadSuccess: Boolean = false
    /**
     * Kept so that showing a new mismatch dialog first dismisses the previous one.
     */
    private var idCardNoSameDialog: AlertDialog? = null

    override fun initTitleBar() {
        commonTitleTv?.text = getText(R.string.upload_id_card)
    }

    private fun initLoadingDialog() {
        loadingViewDialog = LoadingViewDialog()
    }

    /**
     * The side requested by the last pickAPicture call; the camera callback passes this value, not
     * the returned idCardSide extra, to recognition and upload.
     */
    private var isFront = true

    /**
     * Parsed recognition results, null until a successful response that has an imageStatus; submit
     * refuses to continue while either one is null.
     */
    private var idCardFrontModel: IdCardFrontModel? = null
    private var idCardBackModel: IdCardBackModel? = null
    /**
     * Filled asynchronously by initBaiDuAccessToken; only a successful token response changes it.
     */
    private var accessToken = ""
    /**
     * Raw body of the latest recognition response for either side; the per-side copies below are
     * the ones sent to the server.
     */
    private var idCardInfoJsonStr = ""
    private var idCardFrontJsonStr = ""
    private var idCardBackJsonStr = ""

    // Scales the image down until its base64 form is small enough for recognition
    private fun compressorImage(base64ImageString: String?, front: Boolean) {
        // The limit is 4 * 1024 * 1000 = 4,096,000 characters. For example, a 3,000,000-character
        // string goes straight to recognition.
        if (base64ImageString != null && base64ImageString.length < (4 * 1024 * 1000)) {
            identifyIdCardInfo(base64ImageString, front)
        } else {
            // Over the limit, e.g. 5,000,000 characters: the bitmap is rescaled by a factor of
            // 0.8, re-encoded and checked again, recursing until the string fits.
            val bitmap = ImageUtils.base64ToBitmap(base64ImageString)
            val newBitmap = ImageUtils.scaleBitmap(bitmap, 0.8f)
            val newBase64ImageString = ImageUtils.bitmapToBase64(newBitmap)
            compressorImage(newBase64ImageString, front)
        }
    }

    override fun initSubView() {
        window.decorView.setBackgroundColor(ContextCompat.getColor(this, R.color.background))

        idCardCameraActivityResultLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { it ->
                if (it?.resultCode == -100) {
                    it.data?.let { data ->
                        val idCardSide = data.getIntExtra("idCardSide", IdCardCameraActivity.idCardFront)
                        data.getStringExtra("idCardPicturePath")?.let { picturePath ->
                            val bitmap =
                                BitmapFactory.decodeFile(picturePath, ImageUtils.getBitmapOption(2))
                            val image = File(picturePath)
                            if (idCardSide == IdCardCameraActivity.idCardFront) {
                                frontImage = image
                                findViewById<AppCompatTextView>(R.id.uploadIdCardFrontTip).visibility =
                                    View.INVISIBLE
                                bitmap?.let {
                                    findViewById<AppCompatImageView>(R.id.uploadIdCardFrontImage).setImageBitmap(
                                        it
                                    )
                                }
                            } else {
                                backImage = image
                                findViewById<AppCompatTextView>(R.id.uploadIdCardBackTip).visibility =
                                    View.INVISIBLE
                                bitmap?.let {
                                    findViewById<AppCompatImageView>(R.id.uploadIdCardBackImage).setImageBitmap(
                                        it
                                    )
                                }
                            }
                            // The loading dialog is shown once per picture and is dismissed only
                            // by the upload callbacks, not by recognition.
                            if (bitmap != null) loadingViewDialog?.let {
                                it.show(supportFragmentManager, "")
                            }
                            // Recognition and upload start one after the other without waiting, so
                            // either can finish first.
                            bitmap?.let { bitmapNotNull ->
                                val imgBase64String = ImageUtils.bitmapToBase64(bitmapNotNull)
                                compressorImage(imgBase64String, isFront)
                                uploadImage(image, isFront)
                            }
                        }
                    }
                }
            }

        findViewById<AppCompatImageButton>(R.id.uploadIdCardFrontButton).setOnClickListener {
            pickAPicture(true)
        }

        findViewById<AppCompatImageButton>(R.id.uploadIdCardBackButton).setOnClickListener {
            pickAPicture(false)
        }
        findViewById<AppCompatButton>(R.id.uploadIdCardSubmitButton).setOnClickListener {
            submitIdCardImages()
        }

        // Stored URLs are loaded here so that a later submit can reuse images uploaded earlier.
        frontImageUrl = UserManager.getIdCardFrontImageUrl(context)
        backImageUrl = UserManager.getIdCardBackImageUrl(context)
        fromPage = intent.getStringExtra("from")
        // When both stored URLs are non-empty and the page was not opened from
        // RealNameAuthActivity, the screen becomes view-only. It hides the pick and submit buttons
        // and the tips, then loads the stored images.
        if (UserManager.getIdCardFrontImageUrl(context).isNotEmpty() && UserManager.getIdCardBackImageUrl(
                context
            ).isNotEmpty() && !fromPage.equals("RealNameAuthActivity")
        ) {
            findViewById<AppCompatImageButton>(R.id.uploadIdCardFrontButton).visibility =
                View.INVISIBLE
            findViewById<AppCompatImageButton>(R.id.uploadIdCardBackButton).visibility =
                View.INVISIBLE
            findViewById<AppCompatButton>(R.id.uploadIdCardSubmitButton).visibility =
                View.INVISIBLE
            findViewById<AppCompatTextView>(R.id.uploadIdCardFrontTip).visibility = View.INVISIBLE
            findViewById<AppCompatTextView>(R.id.uploadIdCardBackTip).visibility = View.INVISIBLE
            BaseImage.showImage(
                UserManager.getIdCardFrontImageUrl(context),
               findViewById(R.id.uploadIdCardFrontImage)
            )
            BaseImage.showImage(
                UserManager.getIdCardBackImageUrl(context),
                findViewById(R.id.uploadIdCardBackImage)
            )
        }

        // Created last; the camera callback reaches it through a safe call.
        initLoadingDialog()
    }

    /**
     * Intent extras take priority; each value falls back to the stored user data when the extra is
     * null or blank.
     */
    private fun initIdCardNameAndNumber() {
        realNameStr = intent.getStringExtra("realName")
        idCardStr = intent.getStringExtra("idCard")

        if (realNameStr.isNullOrBlank()) {
            realNameStr = UserManager.getRealName(this)
        }
        if (idCardStr.isNullOrBlank()) {
            idCardStr = UserManager.getUser(this).idCard
        }
    }

    /**
     * Sends the base64 image with the current token and side. A failure or error clears only that
     * side's model, leaving its earlier JSON string in place.
     */
    private fun identifyIdCardInfo(imageBase64: String?, front: Boolean) {
        ApiBaiDu.identifyIdCard(
            accessToken,
            imageBase64,
            front,
            object : Network.OnResponseModelListener<ResponseBody> {
                override fun onFailure(status: Int, message: String) {
                    Log.d(this::class.simpleName, "onFailure $message")
                    if (front) idCardFrontModel = null else idCardBackModel = null
                }

                override fun onError(message: String) {
                    Log.d(this::class.simpleName, "onError $message")
                    if (front) idCardFrontModel = null else idCardBackModel = null
                }

                override fun onSuccess(model: ResponseBody?) {
                    model?.let { m ->
                        idCardInfoJsonStr = String(m.bytes())

                        val gson = Gson()
                        if (front) {
                            idCardFrontJsonStr = idCardInfoJsonStr
                            idCardFrontModel =
                                gson.fromJson(idCardInfoJsonStr, IdCardFrontModel::class.java)
                            // A response without imageStatus is shown a toast and treated like a
                            // failure: the model is cleared so that submit rejects this side.
                            if (idCardFrontModel?.imageStatus == null) {
                                Toast.makeText(this@UploadIdCardActivity, "身份证识别异常", Toast.LENGTH_SHORT)
                                    .show()
                                idCardFrontModel = null
                            }
                        } else {
                            idCardBackJsonStr = idCardInfoJsonStr
                            idCardBackModel =
                                gson.fromJson(idCardInfoJsonStr, IdCardBackModel::class.java)
                            if (idCardBackModel?.imageStatus == null) {
                                Toast.makeText(this@UploadIdCardActivity, "身份证识别异常", Toast.LENGTH_SHORT)
                                    .show()
                                idCardBackModel = null
                            }
                        }

                        Log.d(
                            this::class.simpleName,
                            "onSuccess $idCardInfoJsonStr"
                        )
                    }
                }
            })
    }

    /**
     * Failures are only logged, so accessToken keeps its previous value.
     */
    private fun initBaiDuAccessToken() {
        ApiBaiDu.requestToken(object : Network.OnResponseModelListener<BaiDuTokenModel> {
            override fun onFailure(status: Int, message: String) {
                Log.d(this::class.simpleName, "onFailure $message")
            }

            override fun onError(message: String) {
                Log.d(this::class.simpleName, "onError $message")
            }

            override fun onSuccess(model: BaiDuTokenModel?) {
                Log.d(this::class.simpleName, model?.accessToken)
                model?.run {
                    this@UploadIdCardActivity.accessToken = this.accessToken
                }
            }

        })
    }

    /**
     * The token request is started first, and the name and number are then read synchronously from
     * the intent or storage.
     */
    override fun initData() {
        initBaiDuAccessToken()
        initIdCardNameAndNumber()
    }

    /**
     * Uploads the single file path under the login name with the "idcard" category. The returned
     * string becomes the side's URL. A null file does nothing, which leaves the loading dialog
     * open.
     */
    private fun uploadImage(imageFile: File?, front: Boolean) {
        imageFile?.let {
            UploadUtil.upload(
                UserManager.getLoginName(this),
                "idcard",
                listOf(imageFile.path),
                object : UploadUtil.UploadListener {
                    override fun success(images: String) {
                        loadingViewDialog?.dismiss()
                        if (front) {
                            frontImageUrl = images
                        } else {
                            backImageUrl = images
                        }
                    }

                    override fun fail(message: String) {
                        loadingViewDialog?.dismiss()
                        if (front) frontImageUrl = null else backImageUrl = null
                        ToastUtils.showToast(context, message)
                    }
                })
        }
    }

    /**
     * The side constant is both chosen as the request code and sent as the idCardSide extra.
     * isFront is recorded before the camera opens so that the callback can read it.
     */
    private fun pickAPicture(front: Boolean) {
        val requestCode = if (front) {
            IdCardCameraActivity.idCardFront
        } else {
            IdCardCameraActivity.idCardBack
        }
        this.isFront = front
        idCardCameraActivityResultLauncher?.let {
            val intent = Intent(this, IdCardCameraActivity::class.java)
            intent.putExtra("idCardSide", requestCode);
            it.launch(intent)
        }
    }

    /**
     * The only button sets result 17 with the current uploadSuccess, which is false unless a
     * submission succeeded, and then closes the activity.
     */
    private fun showIdCardNoSameDialog() {
        idCardNoSameDialog?.let {
            it.dismiss()
        }
        idCardNoSameDialog = AlertDialog.Builder(this)
            .setTitle(R.string.tips)
            .setMessage(R.string.upload_id_card_is_not_same_dialog_hint)
            .setNegativeButton(
                R.string.modify_now,
            ) { dialog, _ ->
                dialog.dismiss()
                val intent = Intent()
                intent.putExtra("upload", this.uploadSuccess)
                this.setResult(17, intent)
                finish()
            }.show()
    }

    /**
     * Checks run in a fixed order and stop at the first failure: both URLs, both models, back
     * status, front status, then name and number. Only after all of these does the request go to
     * the server.
     */
    private fun submitIdCardImages() {
        if (frontImageUrl.isNullOrBlank() || backImageUrl.isNullOrBlank()) {
            ToastUtils.showToast(context, R.string.upload_id_card_hint)
            return
        }

        if (idCardFrontModel == null || idCardBackModel == null) {
            ToastUtils.showToast(context, R.string.upload_id_card_hint)
            return
        }

        // The back side is checked before the front, so when both are bad only the back side's
        // message appears. Each known status has its own toast, and any other value other than
        // "normal" gets the generic tip.
        if (!(idCardBackModel!!.imageStatus == "normal")) {
            if (idCardBackModel!!.imageStatus == "reversed_side") {
                ToastUtils.showToast(context, "身份证正反面颠倒")
            } else if (idCardBackModel!!.imageStatus == "non_idcard") {
                ToastUtils.showToast(context, "上传的图片中不包含身份证")
            } else if (idCardBackModel!!.imageStatus == "blurred") {
                ToastUtils.showToast(context, "身份证模糊")
            } else if (idCardBackModel!!.imageStatus == "other_type_card") {
                ToastUtils.showToast(context, "其他类型证照")
            } else if (idCardBackModel!!.imageStatus == "over_exposure") {
                ToastUtils.showToast(context, "身份证关键字段反光或过曝")
            } else if (idCardBackModel!!.imageStatus == "over_dark") {
                ToastUtils.showToast(context, "身份证欠曝（亮度过低）")
            } else {
                ToastUtils.showToast(context, R.string.upload_id_card_tips)
            }

            return
        }

        if (!(idCardFrontModel!!.imageStatus == "normal")) {
            if (idCardFrontModel!!.imageStatus == "reversed_side") {
                ToastUtils.showToast(context, "身份证正反面颠倒")
            } else if (idCardFrontModel!!.imageStatus == "non_idcard") {
                ToastUtils.showToast(context, "上传的图片中不包含身份证")
            } else if (idCardFrontModel!!.imageStatus == "blurred") {
                ToastUtils.showToast(context, "身份证模糊")
            } else if (idCardFrontModel!!.imageStatus == "other_type_card") {
                ToastUtils.showToast(context, "其他类型证照")
            } else if (idCardFrontModel!!.imageStatus == "over_exposure") {
                ToastUtils.showToast(context, "身份证关键字段反光或过曝")
            } else if (idCardFrontModel!!.imageStatus == "over_dark") {
                ToastUtils.showToast(context, "身份证欠曝（亮度过低）")
            } else {
                ToastUtils.showToast(context, R.string.upload_id_card_tips)
            }

            return
        }

        // Exact string comparison. For example, if the intent's idCard extra was blank, the stored
        // user's number must match the recognised number character for character.
        if (idCardFrontModel!!.idCardFront.name.words != realNameStr || idCardFrontModel!!.idCardFront.number.words != idCardStr) {
            // From RealNameAuthActivity a mismatch opens a dialog that leaves the page; from
            // anywhere else it only shows a toast and stays.
            if (fromPage.equals("RealNameAuthActivity")) {
                showIdCardNoSameDialog()
            } else {
                ToastUtils.showToast(context, R.string.upload_id_card_is_not_same_hint)
            }

            return
        }

        // Sends both URLs with the raw recognition JSON for each side, not the parsed models.
        ApiUser.submitIdCard(frontImageUrl, idCardFrontJsonStr, backImageUrl, idCardBackJsonStr, object :
            Network.OnResponseBaseListener {
            override fun onSuccess() {
                ToastUtils.showToast(context, R.string.submit_success)
                //实名认证 缓存认证图片地址
                UserManager.getUser(this@UploadIdCardActivity).let { user ->
                    user.cardFrontPhotoUrl = frontImageUrl
                    // The updated user is written back through UserManager so that the URLs
                    // persist beyond this screen.
                    user.cardBackPhotoUrl = backImageUrl
                    UserManager.setUser(this@UploadIdCardActivity, user)
                }
                // Set before the result intent is built so that the "upload" extra reports true.
                uploadSuccess = true
                val intent = Intent()
                intent.putExtra("upload", uploadSuccess)
                this@UploadIdCardActivity.setResult(17, intent)
                finish()
            }

            override fun onFailure(status: Int, message: String) {
                ToastUtils.showToast(context, R.string.submit_fail)
            }

            override fun onError(message: String) {
                ToastUtils.showToast(context, R.string.submit_fail)
            }

        })
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_upload_id_card
    }

    /**
     * Sets result 17 again while the activity is being destroyed, with an intent naming
     * UserInfoSettingActivity and the current uploadSuccess.
     */
    override fun onDestroy() {
        super.onDestroy()
        setResult(17, Intent(this, UserInfoSettingActivity::class.java).putExtra("upload", uploadSuccess))
    }
}
