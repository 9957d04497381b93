// Stand-in for com.baidu.idl.face.platform.FaceStatusNewEnum (Baidu face SDK, not served by any
// registry): only the status the liveness stand-in reports.
package com.baidu.idl.face.platform

/** The outcome handed to FaceLivenessActivity.onLivenessCompletion. */
enum class FaceStatusNewEnum {
    /** Liveness passed and the captured images are in the map. */
    OK
}
