/*
 * Tests ad units built by AdUtil and RewardedAdManager against a MobileAds that fails loads for
 * ids placed in its failingAdUnitIds set. One test loads a failing unit before attaching a
 * listener, then expects exactly one callback and an immediate block on show. The other loads a
 * rewarded unit, shows it, and expects the reward block to run and the ad to be used up.
 */
package com.dalvano.lib_ad

import ads.AdListener
import android.app.Activity
import android.os.Looper
import com.dalvano.lib_ad.util.AdUtil
import com.dalvano.lib_ad.util.RewardedAdManager
import com.google.android.gms.ads.MobileAds
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdUnitTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @After
    fun tearDown() {
        // The failing set outlives a test, so it is emptied to keep other tests' loads working.
        MobileAds.failingAdUnitIds.clear()
    }

    // The splash and the VPN tab call load() first and set the fallback listener after it.
    @Test
    fun aListenerSetAfterLoadHearsTheFailureAndShowRunsTheBlockAtOnce() {
        val id = "ca-app-pub-0000000000000000/0000000099"
        MobileAds.failingAdUnitIds += id
        val unit = AdUtil.instance.setAdUnitId(id)
        unit.load(activity)
        val heard = mutableListOf<String?>()
        unit.setAdListener(object : AdListener() {
            override fun onLoadFailed(message: String?, code: Int?) { heard += message }
            override fun onLoaded() { heard += "loaded" }
            override fun onClosed() {}
        })
        // Two seconds of main-looper time let the delayed failure arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(1, heard.size)
        assertFalse(unit.isLoaded())
        var ran = false
        // Showing a unit that never loaded runs the block straight away.
        unit.show(activity) { ran = true }
        assertTrue(ran)
    }

    // The rewarded unlock stores its time from the block that show runs on the reward.
    @Test
    fun showingALoadedRewardedAdRunsTheBlockAndUsesTheAdUp() {
        val unit = RewardedAdManager.setAdUnitId("ca-app-pub-0000000000000000/1111111111")
        unit.load(activity)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(unit.isLoaded())
        var rewarded = false
        unit.show(activity) { rewarded = true }
        assertTrue(rewarded)
        // Once shown, the ad no longer counts as loaded.
        assertFalse(unit.isLoaded())
    }
}
