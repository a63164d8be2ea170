// Stand-in for the Google Mobile Ads SDK (not served): why a load failed.
package com.google.android.gms.ads

class LoadAdError(val code: Int, val message: String)
