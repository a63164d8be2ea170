// Stand-in for the Google Mobile Ads SDK (not served): a banner view; a load shows a blank ad of its size.
package com.google.android.gms.ads

import android.content.Context
import android.view.View

class AdView(context: Context) : View(context) {
    var adUnitId: String? = null
    var adSize: AdSize? = null

    fun loadAd(request: AdRequest) {
        minimumHeight = ((adSize?.height ?: 0) * resources.displayMetrics.density).toInt()
    }

    /** Releases the ad: its space goes. */
    fun destroy() {
        minimumHeight = 0
    }
}
