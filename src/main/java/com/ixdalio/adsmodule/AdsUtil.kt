package com.ixdalio.adsmodule

import com.ixdalio.rx.network.ad.AdModel

/** The ads loaded last, by place. */
object AdsUtil {

    private var planAds: List<AdModel> = emptyList()

    /** The ads of the plan list; empty until loaded. */
    fun getPlanAd(): List<AdModel> = planAds

    fun setPlanAd(ads: List<AdModel>) {
        planAds = ads
    }
}
