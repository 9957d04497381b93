// Stand-in for the Baidu face SDK's detection settings (com.baidu.idl.face.platform, not served by
// any registry): only the settings this app writes. The liveness stand-in reads
// livenessTypeList, isLivenessRandom, livenessRandomCount and cropFaceValue; the rest are kept.
package com.baidu.idl.face.platform

class FaceConfig {
    /** The actions the liveness check may ask for. */
    var livenessTypeList: List<LivenessTypeEnum> = emptyList()
    /** Ask for livenessRandomCount actions picked at random instead of all, in order. */
    var isLivenessRandom: Boolean = false
    var livenessRandomCount: Int = 0
    var blurnessValue: Float = 0f
    var brightnessValue: Float = 0f
    /** Width and height in pixels of the captured face image. */
    var cropFaceValue: Int = 0
    var headPitchValue: Int = 0
    var headRollValue: Int = 0
    var headYawValue: Int = 0
    var notFaceValue: Float = 0f
    var occlusionValue: Float = 0f
    var isCheckFaceQuality: Boolean = false
    var faceDecodeNumberOfThreads: Int = 0
}
