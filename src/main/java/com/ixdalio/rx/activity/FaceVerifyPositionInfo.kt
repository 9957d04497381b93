package com.ixdalio.rx.activity

/**
 * The playback seconds of a section at which a face capture is due. A position is removed once
 * its capture has passed; currentCheckingPosition is the one being checked now.
 */
data class FaceVerifyPositionInfo(
    val positionList: MutableList<Int>,
    var currentCheckingPosition: Int = 0
)
