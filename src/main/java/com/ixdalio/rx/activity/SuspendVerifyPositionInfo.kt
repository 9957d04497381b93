package com.ixdalio.rx.activity

/**
 * currentSuspendPosition starts at 0. suspendTimeList is a read-only List.
 */
data class SuspendVerifyPositionInfo(
    val suspendTimeList: List<Int>,
    var currentSuspendPosition: Int = 0
)
