/*
 * Takes the face image from the liveness capture and sends it, with the request data from the
 * intent, to ApiUser.faceVerify. The activity finishes with RESULT_OK only when the server reports
 * success. Any other outcome shows a toast and finishes with RESULT_CANCELED.
 */
package com.ixdalio.rx.face

import android.os.Parcelable
import com.baidu.idl.face.platform.FaceStatusNewEnum
import com.baidu.idl.face.platform.ui.FaceLivenessActivity
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.user.ApiUser
import com.ixdalio.rx.utils.ToastUtils

/**
 * The liveness screen FaceLinvenessConfig starts for result 123: sends the captured face to the
 * server for the request's api type and answers RESULT_OK only when the server accepts it.
 */
class BdFaceLivenessActivity : FaceLivenessActivity() {

    override fun onLivenessCompletion(
        status: FaceStatusNewEnum,
        message: String?,
        base64ImageMap: HashMap<String, String>?
    ) {
        // The map may hold several images, and only the first one the map yields is sent.
        val image = base64ImageMap?.values?.firstOrNull()
        if (status != FaceStatusNewEnum.OK || image == null) {
            fail(message)
            return
        }
        // A missing extra, or an extra of another type, falls back to a default FaceRequestData,
        // whose api type is Verify.
        val requestData = intent.getParcelableExtra<Parcelable>(FaceKit.FACE_REQUEST_DATA) as? FaceRequestData
            ?: FaceRequestData()
        ApiUser.faceVerify(requestData, image, object : Network.OnResponseBaseListener {
            override fun onSuccess() {
                setResult(RESULT_OK)
                finish()
            }

            override fun onFailure(status: Int, message: String) {
                fail(message)
            }

            override fun onError(message: String) {
                fail(message)
            }
        })
    }

    private fun fail(message: String?) {
        ToastUtils.showToast(this, message)
        setResult(RESULT_CANCELED)
        finish()
    }
}
