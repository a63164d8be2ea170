// Stand-in for the Google Mobile Ads SDK (not served): no network; every load gives a blank ad.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper

object MobileAds {
    /** Stand-in only: unit ids whose loads fail. Only tests add to it. */
    val failingAdUnitIds: MutableSet<String> = mutableSetOf()

    /** Stand-in only: the unit ids asked for, in order. Only tests read it. */
    val requestedAdUnitIds: MutableList<String> = mutableListOf()

    fun initialize(context: Context) {
        // Nothing to set up without a network.
    }

    /** Hands [ad] to [callback] on the main looper; a failing id fails after 1 s, as a network error would. */
    internal fun <T> load(adUnitId: String, ad: T, callback: AdLoadCallback<T>) {
        val handler = Handler(Looper.getMainLooper())
        requestedAdUnitIds += adUnitId
        if (adUnitId in failingAdUnitIds) {
            handler.postDelayed({ callback.onAdFailedToLoad(LoadAdError(3, "No fill.")) }, 1000L)
        } else {
            handler.post { callback.onAdLoaded(ad) }
        }
    }
}
