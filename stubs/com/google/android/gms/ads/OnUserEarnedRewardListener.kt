// Stand-in for the Google Mobile Ads SDK (not served): hears a rewarded ad grant its reward.
package com.google.android.gms.ads

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward()
}
