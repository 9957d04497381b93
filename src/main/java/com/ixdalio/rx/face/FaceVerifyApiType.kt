package com.ixdalio.rx.face

/**
 * What a face capture is for; BdFaceLivenessActivity sends the face to the server call of this
 * type.
 */
enum class FaceVerifyApiType {
    /** The signed-in user's face check at login. */
    Verify,
    /** A check asked for by a scanned code, signed with FaceRequestData.authSignData. */
    ScanVerify,
    /** Collects the face together with the real name and ID number. */
    RealNameAuth,
    /** Collects the face of a new account. */
    Add,
    /** The check while a course video plays. */
    VideoPlayingVerify
}
