/*
 * Runs the app's start path under Robolectric. The splash (GuideActivity) loads the app config
 * from a local backend started per test, then starts MainActivity; when guide_open is set it shows
 * an open ad, falling back across three ad units. Other tests cover the splash with the backend
 * unreachable or closed early, MainActivity's three tabs, recreation, restoration after process
 * death, and foreground tracking through AppLifecycle. Each test that starts a backend stops it in
 * finally, and each test that marks ad units as failing clears that set, since both outlive a
 * test.
 */
package com.telberix.superwifi

import android.content.Intent
import android.os.Bundle
import androidx.startup.InitializationProvider
import com.android.lib_base.BaseApp
import com.dalvano.lib_ad.util.AdHelper
import com.dalvano.lib_business.base.AppLifecycle
import com.dalvano.lib_business.bean.AppConfig
import com.google.android.gms.ads.MobileAds
import com.dalvano.lib_business.repository.BusinessRepository
import com.telberix.superwifi.ui.activity.GuideActivity
import com.telberix.superwifi.ui.activity.MainActivity
import com.telberix.superwifi.ui.fragment.FQFragment
import com.telberix.superwifi.ui.fragment.MineFragment
import com.telberix.superwifi.ui.fragment.WifiToolFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * A getter, so each access reads the application instance of the current test.
     */
    private val app get() = BaseApp.instance

    private fun splashOpensMain(): Intent {
        Robolectric.buildActivity(GuideActivity::class.java).setup()
        var next: Intent? = null
        // nextStartedActivity removes the intent it returns, so the intent is kept in next once
        // seen.
        idleUntil { shadowOf(app).nextStartedActivity?.also { next = it } != null }
        return next!!
    }

    @Test
    fun splashLoadsTheConfigAndOpensMain() {
        val backend = startBackend()
        try {
            val next = splashOpensMain()
            assertEquals(MainActivity::class.java.name, next.component?.className)
            // The loaded config is checked through isGuideOpenEnabled.
            assertTrue(BusinessRepository.instance.isGuideOpenEnabled())
        } finally {
            backend.stop()
        }
    }

    @Test
    fun splashFallsBackThroughThreeOpenAdUnitsAndShowsTheOneThatLoads() {
        val backend = startBackend()
        BusinessRepository.instance.setAppConfig(AppConfig(guide_open = true))
        // The first two open ad units fail, so the splash moves on to the third.
        MobileAds.failingAdUnitIds += listOf("ca-app-pub-0000000000000000/0000000001", "ca-app-pub-0000000000000000/0000000002")
        try {
            val next = splashOpensMain()
            assertEquals(MainActivity::class.java.name, next.component?.className)
            val ad = AdHelper.instance.getAd()!!
            assertEquals("ca-app-pub-0000000000000000/0000000003", ad.adUnitId)
            // isLoaded being false here shows that the loaded ad was shown and used up.
            assertFalse("the loaded ad was shown", ad.isLoaded())
        } finally {
            MobileAds.failingAdUnitIds.clear()
            backend.stop()
        }
    }

    @Test
    fun splashReloadsItsLastFailingOpenAdUnitOnce() {
        val backend = startBackend()
        BusinessRepository.instance.setAppConfig(AppConfig(guide_open = true))
        val units = (1..3).map { "ca-app-pub-0000000000000000/000000000$it" }
        MobileAds.failingAdUnitIds += units
        // Only requests made from here on are recorded.
        MobileAds.requestedAdUnitIds.clear()
        try {
            val splash = Robolectric.buildActivity(GuideActivity::class.java).setup()
            idleUntil { MobileAds.requestedAdUnitIds.size == 4 } // each failure comes 1 s after its load
            // Two and a half more seconds show that no fifth request follows.
            runLooperFor(2_500)
            // Expected order: unit 1, 2, 3, then unit 3 again.
            assertEquals(units + units.last(), MobileAds.requestedAdUnitIds)
            splash.pause().stop().destroy()
        } finally {
            MobileAds.failingAdUnitIds.clear()
            backend.stop()
        }
    }

    @Test
    fun splashClosedBeforeItsProgressEndsOpensNothing() {
        // Points the backend at a local port so the config request fails.
        saveSetting("backend_base_url", "http://127.0.0.1:9/")
        val splash = Robolectric.buildActivity(GuideActivity::class.java).setup()
        idleUntil { splash.get().configLoaded } // with no config, the progress ends after about 4 s
        // Destroyed before the progress ends, the splash must start nothing, even after six more
        // seconds.
        splash.pause().stop().destroy()
        runLooperFor(6_000)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun splashGoesOnToMainWithoutConfigWhenTheBackendIsDown() {
        saveSetting("backend_base_url", "http://127.0.0.1:9/")
        val next = splashOpensMain()
        assertEquals(MainActivity::class.java.name, next.component?.className)
        // With no answer, the repository keeps no config.
        assertNull(BusinessRepository.instance.getAppConfig())
    }

    @Test
    fun mainAddsTheThreeTabsAndSwitchesBetweenThem() {
        // Set up before MainActivity is built, as in each test here that starts it.
        registerVpnService()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(main.mainLooper).idle()
        assertTrue(main.supportFragmentManager.findFragmentByTag("FQFragment") is FQFragment)
        assertTrue(main.supportFragmentManager.findFragmentByTag("MineFragment") is MineFragment)
        assertFalse(main.fqFragment.isHidden)
        // At start the FQ tab shows and the Wi-Fi tool tab is hidden.
        assertTrue(main.wifiToolFragment.isHidden)

        main.binding.tabWifi.clContentLayout.performClick()
        shadowOf(main.mainLooper).idle()
        assertTrue(main.fqFragment.isHidden)
        assertFalse(main.wifiToolFragment.isHidden)
        assertTrue(main.supportFragmentManager.findFragmentByTag("WifiToolFragment") is WifiToolFragment)

        // Back sends the user to the home screen through an intent with CATEGORY_HOME.
        @Suppress("DEPRECATION") main.onBackPressed()
        assertTrue(shadowOf(app).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
    }

    @Test
    fun mainRecreatedInTheSameProcessStillSwitchesTabs() {
        registerVpnService()
        // recreate rebuilds the activity within the same process.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup().recreate()
        val main = controller.get()
        shadowOf(main.mainLooper).idle()
        main.binding.tabMine.clContentLayout.performClick()
        shadowOf(main.mainLooper).idle()
        val fragments = main.supportFragmentManager
        assertFalse(fragments.findFragmentByTag("MineFragment")!!.isHidden)
        assertTrue(fragments.findFragmentByTag("FQFragment")!!.isHidden)
    }

    @Test
    fun mainRestoredInANewProcessRestartsFromTheSplashThroughTheRouter() {
        // A saved pid of -1 can match no running process, so the activity treats the state as
        // coming from a new process.
        val restored = Bundle().apply { putInt("base_activity_pid", -1) }
        val main = Robolectric.buildActivity(MainActivity::class.java).create(restored).get()
        // The activity finishes at once and starts the splash instead.
        assertTrue(main.isFinishing)
        assertEquals(GuideActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun appTracksForegroundAndBackground() {
        assertNotNull(app as? App)
        Robolectric.setupContentProvider(InitializationProvider::class.java) // the phone's part: androidx.startup
        registerVpnService()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Starting an activity moves AppLifecycle to the foreground.
        assertTrue(AppLifecycle.instance.isForeground)
        main.pause().stop()
        shadowOf(app.mainLooper).idleFor(Duration.ofSeconds(1)) // ProcessLifecycleOwner's delayed stop
        assertFalse(AppLifecycle.instance.isForeground)
    }
}
