package com.dalvano.lib_ad.util

import ads.AdUnit

/** The interstitial: the unit last set, before that one for the default interstitial id. */
class AdUtil {
    @Volatile
    private var ad: AdUnit? = AdUnit(AdUnitIds.INTERSTITIAL, AdUnit.Type.INTERSTITIAL)

    fun setAdUnitId(id: String): AdUnit = AdUnit(id, AdUnit.Type.INTERSTITIAL).also { ad = it }

    fun getInterstitialAd(): AdUnit? = ad

    companion object {
        val instance = AdUtil()
    }
}
