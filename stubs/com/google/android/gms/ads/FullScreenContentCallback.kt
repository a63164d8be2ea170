// Stand-in for the Google Mobile Ads SDK (not served): hears a full-screen ad close.
package com.google.android.gms.ads

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
}
