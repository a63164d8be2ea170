package com.dalvano.lib_ad.util

import ads.AdUnit

/** The splash's open ad: the unit last set, before that one for the default open-ad id. */
class AdHelper {
    @Volatile
    private var ad: AdUnit? = AdUnit(AdUnitIds.OPEN, AdUnit.Type.OPEN)

    fun setAdUnitId(id: String): AdUnit = AdUnit(id, AdUnit.Type.OPEN).also { ad = it }

    fun getAd(): AdUnit? = ad

    companion object {
        val instance = AdHelper()
    }
}
