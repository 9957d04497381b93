package com.ixdalio.rx.activity

/**
 * currentSuspendPosition starts at 0. A position leaves suspendTimeList once its check-in is saved.
 */
data class SuspendVerifyPositionInfo(
    val suspendTimeList: MutableList<Int>,
    var currentSuspendPosition: Int = 0
)
