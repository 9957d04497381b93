/*
 * Prepares the process-wide Baidu face SDK configuration and launches the liveness screen.
 * faceQueryAndStartActivity writes the config first, then starts BdFaceLivenessActivity for a
 * result with the caller's FaceRequestData attached. The random flag lives on the instance, but
 * the action list is rebuilt and the thresholds are fixed on each launch, and every launch
 * overwrites the shared FaceSDKManager config.
 */
package com.ixdalio.rx.face

import android.app.Activity
import android.content.Intent

import com.baidu.idl.face.platform.FaceSDKManager
import com.baidu.idl.face.platform.LivenessTypeEnum

import java.util.ArrayList
import java.util.Random

class FaceLinvenessConfig {


    /**
     * Refilled by initLivenessList on each use, so entries added from outside are discarded before
     * they reach the SDK.
     */
    var livenessList = ArrayList<LivenessTypeEnum>()
    var isLivenessRandom = true

    /**
     * 初始化设置活体动作
     */
    private fun initLivenessList() {
        // Clearing first stops repeated calls from piling up duplicates; the list always ends with
        // the same four actions.
        livenessList.clear()
        livenessList.add(LivenessTypeEnum.Eye) // 眨眼
        livenessList.add(LivenessTypeEnum.Mouth) // 张嘴
        livenessList.add(LivenessTypeEnum.HeadLeft) // 向左转头
        livenessList.add(LivenessTypeEnum.HeadRight) // 向右转头
    }

    private fun getRandomActions(num: Int): List<LivenessTypeEnum> {
        initLivenessList()
        val actions = ArrayList<LivenessTypeEnum>()
        val random = Random()
        val flag = BooleanArray(7)
        if (num > 0) {
            var i = 0
            do {
                i++
                var index: Int
                do {
                    index = random.nextInt(7)
                } while (flag[index])

                flag[index] = true
                actions.add(livenessList[index])
            } while (i < num)
        }
        return actions
    }

    private fun setFaceConfig() {
        initLivenessList()

        // Reads the singleton's config, changes it, and writes it back below, so these settings
        // apply to any later SDK use in the process.
        val config = FaceSDKManager.getInstance().faceConfig

        // 设置活体动作
        config.livenessTypeList = livenessList
        // 设置动作活体是否随机
        config.isLivenessRandom = isLivenessRandom
        // 设置模糊度阀值
        config.blurnessValue = 0.5f
        // 设置光照阀值
        config.brightnessValue = 40.0f
        // 设置裁剪图片宽高
        config.cropFaceValue = 200
        // 设置人脸姿态角阀值
        config.headPitchValue = 10
        config.headRollValue = 10
        config.headYawValue = 10
        // 设置随机活体动作个数
        config.livenessRandomCount = 2
        // 设置非人脸阀值
        config.notFaceValue = 0.6f
        // 设置人脸遮挡阀值
        config.occlusionValue = 0.5f

        // 设置是否进行质量检测
        config.isCheckFaceQuality = false
        // 人脸检测使用线程数
        config.faceDecodeNumberOfThreads = 2
        FaceSDKManager.getInstance().faceConfig = config
    }

    companion object {
        /**
         * FaceAuthorizeActivity checks for this same request code.
         */
        const val FACE_LIVENESS_REQUEST_CODE = 123
    }

    fun faceQueryAndStartActivity(activity: Activity, requestData: FaceRequestData) {
        // 配置页面需要的参数
        setFaceConfig()
        // 跳转活体的页面
        val intent = Intent(activity, BdFaceLivenessActivity::class.java)
        // The request travels on to the liveness screen under the same key FaceAuthorizeActivity
        // reads.
        intent.putExtra(FaceKit.FACE_REQUEST_DATA, requestData)
        // FaceAuthorizeActivity.onActivityResult matches this fixed request code; when launched
        // from another activity, that activity gets the result instead.
        activity.startActivityForResult(intent, FACE_LIVENESS_REQUEST_CODE)
    }

}
