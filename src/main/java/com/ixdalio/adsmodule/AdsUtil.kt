package com.ixdalio.adsmodule

/** An ad: its picture and where a tap leads. */
class AdModel {
    var imageUrl: String? = null
    var linkUrl: String? = null
}

/** The ads loaded last, by place. */
object AdsUtil {

    private var planAds: List<AdModel> = emptyList()

    /** The ads of the plan list; empty until loaded. */
    fun getPlanAd(): List<AdModel> = planAds

    fun setPlanAd(ads: List<AdModel>) {
        planAds = ads
    }
}
