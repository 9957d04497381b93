// Stand-in for com.baidu.idl.face.platform.FaceSDKManager (Baidu face SDK, not served by any
// registry): only the members this app calls (getInstance() and faceConfig).
package com.baidu.idl.face.platform

/** Process-wide holder of the face detection settings. */
class FaceSDKManager private constructor() {

    /** The settings the liveness screen reads when it opens. */
    @Volatile
    var faceConfig: FaceConfig = FaceConfig()

    companion object {
        private val shared = FaceSDKManager()

        @JvmStatic
        fun getInstance(): FaceSDKManager = shared
    }
}
