/*
 * Tests BannerAdView's refresh: refreshAd adds an AdView for AdUnitIds.BANNER as its first child.
 * Further calls do nothing until the previous load's callback has come back through an IO thread
 * to the main looper. The second test detaches and reattaches the banner while a refresh is
 * pending, then expects the next refresh to still replace the view.
 */
package com.dalvano.lib_ad

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.dalvano.lib_ad.admob.banner.BannerAdView
import com.dalvano.lib_ad.util.AdUnitIds
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BannerAdViewTest {
    private fun shownBanner(): BannerAdView {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val banner = BannerAdView(activity, null)
        activity.setContentView(banner)
        // Robolectric leaves the window GONE: tell the views it shows, as the system would.
        activity.window.decorView.dispatchWindowVisibilityChanged(View.VISIBLE)
        return banner
    }

    /** Calls refreshAd until it loads a new AdView; the callback hops to IO and back to the main looper first. */
    private fun refreshUntilReplaced(banner: BannerAdView, first: View) {
        val deadline = System.currentTimeMillis() + 5000
        // The loop polls for up to five seconds. Each pass idles the main looper so the callback
        // can run, then calls refreshAd again, because calls made before the callback are ignored.
        while (banner.getChildAt(0) === first && System.currentTimeMillis() < deadline) {
            // Sleeping gives the IO thread real time to finish.
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
            banner.refreshAd()
        }
        assertNotSame(first, banner.getChildAt(0))
        assertEquals(AdUnitIds.BANNER, (banner.getChildAt(0) as AdView).adUnitId)
    }

    @Test
    fun refreshLoadsTheBannerUnitAndIgnoresCallsUntilItsCallbackRan() {
        val banner = shownBanner()
        banner.refreshAd()
        val first = banner.getChildAt(0) as AdView
        assertEquals(AdUnitIds.BANNER, first.adUnitId)
        banner.refreshAd()
        // A second call before the callback ran leaves the same AdView in place.
        assertSame(first, banner.getChildAt(0))
        refreshUntilReplaced(banner, first)
    }

    @Test
    fun aBannerDetachedWhileARefreshIsPendingRefreshesAgainOnceReattached() {
        val banner = shownBanner()
        banner.refreshAd()
        val first = banner.getChildAt(0)
        val parent = banner.parent as ViewGroup
        parent.removeView(banner) // as a recycling list does
        parent.addView(banner)
        banner.rootView.dispatchWindowVisibilityChanged(View.VISIBLE)
        refreshUntilReplaced(banner, first)
    }
}
