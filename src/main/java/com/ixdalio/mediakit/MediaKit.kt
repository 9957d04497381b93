package com.ixdalio.mediakit

import android.app.Activity
import android.content.Intent
import com.ixdalio.planmodulekotlin.activity.PlanVideo

/** Starts the players and keeps the positions they reached. */
object MediaKit {

    const val REQUEST_PLAN_PLAYER_ACTIVITY = 0x6d6b

    /** The position (seconds) the player reached in each chapter it recorded, by chapter id. */
    internal val progressRecord = HashMap<String, Int>()

    /**
     * Opens the plan player on [video] from its start position; [activity] hears the position
     * reached in onActivityResult (REQUEST_PLAN_PLAYER_ACTIVITY, ARG_PLAY_PROCESS). [recordProgress]
     * keeps the position reached in the player's record.
     */
    fun playVideoByLocalPathAnsyc(activity: Activity, video: PlanVideo, recordProgress: Boolean) {
        val intent = Intent(activity, PlayerActivity::class.java)
            .putExtra(PlayerActivity.ARG_VIDEO, video)
            .putExtra(PlayerActivity.ARG_RECORD, recordProgress)
        activity.startActivityForResult(intent, REQUEST_PLAN_PLAYER_ACTIVITY)
    }

    /** Forgets the positions the player recorded (as when the user signs out). */
    fun clearProgressRecord() {
        progressRecord.clear()
    }
}
