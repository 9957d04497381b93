package com.ixdalio.planmodulekotlin.network

import com.google.gson.reflect.TypeToken
import com.ixdalio.planmodulekotlin.entities.CourseDetailEntity
import com.ixdalio.planmodulekotlin.entities.PlanInfoEntity
import com.ixdalio.planmodulekotlin.entities.PlanListEntity
import com.ixdalio.rx.network.Network

/** The plan module's server calls, each for the user of [loginName]. */
class ApiPlan {

    /** The user's plans. */
    fun <T> planList(loginName: String, listener: Network.OnResponseListListener<T>) {
        Network.postList("plan/list", mapOf("login_name" to loginName), null,
            object : TypeToken<List<PlanListEntity>>() {}.type, listener)
    }

    /** A plan with its chosen courses. */
    fun planInfo(loginName: String, planId: String, listener: Network.OnResponseModelListener<PlanInfoEntity>) {
        Network.postModel("plan/info", mapOf("login_name" to loginName, "plan_id" to planId),
            PlanInfoEntity::class.java, listener)
    }

    /** A plan course with its chapters and the user's progress in each. */
    fun courseInfo(loginName: String, planId: String, courseId: String, listener: Network.OnResponseModelListener<CourseDetailEntity>) {
        Network.postModel("plan/course_info", mapOf("login_name" to loginName, "plan_id" to planId, "course_id" to courseId),
            CourseDetailEntity::class.java, listener)
    }

    /** Stores the position (seconds) the user reached in a chapter. */
    fun saveProgress(loginName: String, planId: String, courseId: String, chapterId: String, location: String, listener: Network.OnResponseBaseListener) {
        Network.postBase("plan/save_progress", mapOf("login_name" to loginName, "plan_id" to planId,
            "course_id" to courseId, "chapter_id" to chapterId, "location" to location), listener)
    }
}
