package com.ixdalio.rx.network.user

import com.google.gson.reflect.TypeToken
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.course.CourseEntity

/**
 * The server's user calls.
 */
object ApiUser {

    /** Every platform a user may choose at the start. */
    fun platformIds(listener: Network.OnResponseModelListener<PlatformIdModel>) {
        Network.postWhole("user/platformIds", emptyMap(), PlatformIdModel::class.java, listener)
    }

    // Part 5: the Mine tab's user and my courses.

    /** The user with the counts the Mine tab shows. */
    fun <T : UserModel?> info(loginName: String?, listener: Network.OnResponseModelListener<T>) {
        Network.postModel("user/info", mapOf("loginName" to loginName), UserModel::class.java, listener)
    }

    /** Page [page] (from 1) of the user's courses. */
    fun myCourse(loginName: String, page: Int, listener: Network.OnResponseListListener<CourseEntity>) {
        Network.postList("user/myCourse", mapOf("loginName" to loginName, "page" to page), "list",
            object : TypeToken<List<CourseEntity>>() {}.type, listener)
    }
}
