package ads

import android.app.Activity
import android.content.Context
import com.android.lib_base.BaseApp
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.rewarded.RewardedAd

/**
 * One full-screen ad unit. A load reports to the listener on the main looper, so a listener set
 * right after load() still hears its outcome. A shown ad is used up.
 */
class AdUnit(val adUnitId: String, private val type: Type) {
    enum class Type { OPEN, INTERSTITIAL, REWARDED }

    private var listener: AdListener? = null

    // Read by background loops through isLoaded().
    @Volatile
    private var ad: Any? = null

    fun load(activity: Activity? = null) {
        val context: Context = activity ?: BaseApp.instance
        val request = AdRequest.Builder().build()
        when (type) {
            Type.OPEN -> AppOpenAd.load(context, adUnitId, request, callback())
            Type.INTERSTITIAL -> InterstitialAd.load(context, adUnitId, request, callback())
            Type.REWARDED -> RewardedAd.load(context, adUnitId, request, callback())
        }
    }

    private fun <T> callback(): AdLoadCallback<T> = object : AdLoadCallback<T>() {
        override fun onAdLoaded(ad: T) {
            this@AdUnit.ad = ad
            listener?.onLoaded()
        }

        override fun onAdFailedToLoad(error: LoadAdError) {
            listener?.onLoadFailed(error.message, error.code)
        }
    }

    fun isLoaded(): Boolean = ad != null

    fun setAdListener(l: AdListener?) {
        listener = l
    }

    /** [block] runs when the ad closes (a rewarded one: when it grants the reward), or at once with none to show. */
    fun show(activity: Activity?, block: () -> Unit) {
        val loaded = ad
        if (loaded == null || activity == null) {
            block()
            return
        }
        ad = null
        val closed = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                listener?.onClosed()
                if (type != Type.REWARDED) block()
            }
        }
        when (loaded) {
            is AppOpenAd -> { loaded.fullScreenContentCallback = closed; loaded.show(activity) }
            is InterstitialAd -> { loaded.fullScreenContentCallback = closed; loaded.show(activity) }
            is RewardedAd -> { loaded.fullScreenContentCallback = closed; loaded.show(activity) { block() } }
        }
    }
}
