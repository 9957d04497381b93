package com.ixdalio.rx.network.app

/**
 * The clipboard's `{"webPlatformId": <id>}`, which preselects a platform.
 */
class ClipboardPlatformId {
    var webPlatformId: Int = -1
}
