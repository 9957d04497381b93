package com.ixdalio.planmodulekotlin.entities

import java.io.Serializable

/** A plan of the user's plan list; handed to PlanDetailActivity as the `plan_list_entity` extra. */
class PlanListEntity : Serializable {
    var id: String = ""
    var name: String? = null
    var image_url: String? = null
    /** 0 not yet activated, 1 under way. */
    var status: Int = 0
    var end_at: String? = null
    var assess_value: String? = null
    /** Percent done; null when the server has none. */
    var plan_finish_progress: String? = null
    /** "0" not assessed; any other value: completed. */
    var assess_status: String? = null
    var user_name: String? = null
}
