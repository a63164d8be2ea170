package com.dalvano.lib_ad.util

import ads.AdUnit

/** The rewarded ad of the tool items: the unit last set. */
object RewardedAdManager {
    @Volatile
    private var ad: AdUnit? = null

    fun setAdUnitId(id: String): AdUnit = AdUnit(id, AdUnit.Type.REWARDED).also { ad = it }

    fun getAd(): AdUnit? = ad
}
