package com.ixdalio.mediakit

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.ixdalio.planmodulekotlin.activity.PlanVideo

/** Starts the players and keeps the positions they reached. */
object MediaKit {

    const val REQUEST_PLAN_PLAYER_ACTIVITY = 0x6d6b

    internal const val RECORDS = "mediakit_progress"
    private var context: Context? = null

    /**
     * Opens the plan player on [video] from its start position; [activity] hears the position
     * reached in onActivityResult (REQUEST_PLAN_PLAYER_ACTIVITY, ARG_PLAY_PROCESS). [recordProgress]
     * keeps the position reached in the player's record.
     */
    fun playVideoByLocalPathAnsyc(activity: Activity, video: PlanVideo, recordProgress: Boolean) {
        context = activity.applicationContext
        val intent = Intent(activity, PlayerActivity::class.java)
            .putExtra(PlayerActivity.ARG_VIDEO, video)
            .putExtra(PlayerActivity.ARG_RECORD, recordProgress)
        activity.startActivityForResult(intent, REQUEST_PLAN_PLAYER_ACTIVITY)
    }

    /** Forgets the positions the player recorded (as when the user signs out). */
    fun clearProgressRecord() {
        context?.getSharedPreferences(RECORDS, Context.MODE_PRIVATE)?.edit()?.clear()?.apply()
    }
}
