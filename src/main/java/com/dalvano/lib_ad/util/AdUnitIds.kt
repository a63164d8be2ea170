/*
 * Constant ad unit ids; AdHelper and AdUtil start from OPEN and INTERSTITIAL.
 */
package com.dalvano.lib_ad.util

object AdUnitIds {
    const val BANNER = "ca-app-pub-0000000000000000/0000000010"
    const val OPEN = "ca-app-pub-0000000000000000/0000000012"
    const val INTERSTITIAL = "ca-app-pub-0000000000000000/0000000011"
}
