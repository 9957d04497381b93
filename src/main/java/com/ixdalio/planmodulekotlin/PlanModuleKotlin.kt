package com.ixdalio.planmodulekotlin

import com.google.gson.reflect.TypeToken
import com.ixdalio.rx.network.ad.AdModel
import com.ixdalio.adsmodule.AdsUtil
import com.ixdalio.rx.network.Network

/** The plan module's entry: loads what its screens show besides plans. */
class PlanModuleKotlin {

    /** Loads the plan ads into [AdsUtil]; a failure keeps the ads known before. */
    fun getAdsData() {
        Network.postList("plan/ads", emptyMap(), null, object : TypeToken<List<AdModel>>() {}.type,
            object : Network.OnResponseListListener<AdModel> {
                override fun onSuccess(result: List<AdModel>?) {
                    AdsUtil.setPlanAd(result ?: emptyList())
                }

                override fun onFailure(status: Int, message: String) {}

                override fun onError(message: String) {}
            })
    }
}
