// Stand-in for com.baidu.idl.face.platform.LivenessTypeEnum (Baidu face SDK, not served by any
// registry): only the values this app uses.
package com.baidu.idl.face.platform

/** A liveness action the user is asked to perform. */
enum class LivenessTypeEnum {
    Eye,
    Mouth,
    HeadLeft,
    HeadRight
}
