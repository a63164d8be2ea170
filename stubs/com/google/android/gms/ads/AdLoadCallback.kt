// Stand-in for the Google Mobile Ads SDK (not served): the outcome of a full-screen ad's load.
package com.google.android.gms.ads

abstract class AdLoadCallback<T> {
    open fun onAdLoaded(ad: T) {}

    open fun onAdFailedToLoad(error: LoadAdError) {}
}
