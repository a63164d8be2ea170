/*
 * Drives the speed-test pages under Robolectric: each test starts SpeedTestingActivity from a
 * plain host activity, runs the main looper and real time until the page finishes itself, then
 * builds the result page from the intent that page started and checks its views against stored or
 * passed data. speedTest sets the page's timeoutMillis before setup and, once the page is
 * destroyed, checks that its probe executor is shut down. The internet test points the download,
 * upload and ping settings at a local BackendServer, the history test stores results by opening
 * result pages, and the ping test calls the page's probe methods directly.
 */
package com.telberix.superwifi.speed

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.dalvano.lib_ad.util.AdUtil
import com.dalvano.lib_business.bean.AppConfig
import com.dalvano.lib_business.repository.BusinessRepository
import com.telberix.superwifi.R
import com.telberix.superwifi.bean.SpeedResultInternetBean
import com.telberix.superwifi.model.SpeedHistoryStore
import com.telberix.superwifi.saveSetting
import com.telberix.superwifi.ui.activity.AddressSpeedResultActivity
import com.telberix.superwifi.ui.activity.InternetSpeedResultActivity
import com.telberix.superwifi.ui.activity.SpeedHistoryResultActivity
import com.telberix.superwifi.ui.activity.SpeedTestingActivity
import com.telberix.superwifi.ui.adapter.AddressSpeedResultAdapter
import com.telberix.superwifi.ui.adapter.SpeedHistoryResultAdapter
import com.telberix.superwifi.util.SpeedFormatter
import java.util.concurrent.ExecutorService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A host that answers no ping, so a delay probe aimed at it runs until its own limit.
 */
private const val UNANSWERED = "10.231.0.2" // build/test-host.sh

@RunWith(RobolectricTestRunner::class)
class SpeedTest {
    /**
     * Read anew on each use, so it is always the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** The screen the tested pages are started from. */
    private val host by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    /** No config: the interstitials around the speed test are off. */
    @Before
    fun noConfig() = BusinessRepository.instance.setAppConfig(null)

    /** The activity the app asked to start last, created. */
    private fun <T : Activity> opened(type: Class<T>, intent: Intent = shadowOf(host).nextStartedActivity): T {
        // Checks the class name before building, so a wrong screen fails here as a plain mismatch;
        // the default argument pops one intent off the host's queue on each call.
        assertEquals(type.name, intent.component?.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Runs the speed page of [type], moving on after [millis], and opens the page it starts. */
    private fun <T : Activity> speedTest(type: String, millis: Int, next: Class<T>): T {
        // start only queues an intent on the host; the page is built from that intent so it gets
        // the test type extra.
        SpeedTestingActivity.start(host, type)
        val page = Robolectric.buildActivity(SpeedTestingActivity::class.java, shadowOf(host).nextStartedActivity)
        // Set before setup, so the page's lifecycle already sees the shortened limit.
        page.get().timeoutMillis = millis
        page.setup()
        // Each turn runs the main-looper tasks that are due and sleeps 20 ms so background probes
        // can post back; the loop gives up 5 s after the page's own limit, and the assertion below
        // then fails.
        val end = System.currentTimeMillis() + millis + 5000
        while (!page.get().isFinishing && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(page.get().isFinishing)
        // The page must be destroyed before the check below, which expects its executor shut down
        // by then.
        page.pause().stop().destroy()
        assertTrue("the probe pool is shut down", (page.get().testScope.executor as ExecutorService).isShutdown)
        // The result page is started by the testing page, so its intent is read off that page's
        // shadow, not the host's.
        return opened(next, shadowOf(page.get()).nextStartedActivity)
    }

    /**
     * A 1080 by 4000 px measure and layout makes the RecyclerView bind its rows; without it
     * findViewHolderForAdapterPosition returns null.
     */
    private fun rows(list: RecyclerView): RecyclerView {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return list
    }

    @Test
    fun internetTestMeasuresTheLocalBackendStoresAndShowsItsResult() {
        // Port 0 lets the server pick a free port, read back through backend.port.
        val backend = BackendServer.start(0)
        try {
            saveSetting("speed_download_url", "http://127.0.0.1:${backend.port}/speed/download")
            saveSetting("speed_upload_url", "http://127.0.0.1:${backend.port}/speed/upload")
            saveSetting("ping_target", "127.0.0.1")
            // A 2000 ms limit keeps the run short; the result page must come next.
            val result = speedTest("SPEED_TESTING_TYPE_INTERNET", 2000, InternetSpeedResultActivity::class.java)
            // single() requires exactly one stored result after one run.
            val bean = SpeedHistoryStore.getHistoryList().single()
            assertTrue("download ${bean.download}, upload ${bean.upload}", bean.download > 0 && bean.upload > 0)
            val b = result.getBinding()
            // Expected texts come from SpeedFormatter applied to the stored bean; the download is
            // split into value and unit and joined by a space.
            assertEquals(SpeedFormatter.instance.formatSpeed(bean.velocity), b.topValue.text.toString())
            val down = SpeedFormatter.instance.splitSize(bean.download, true)
            assertEquals("${down[0]} ${down[1]}", b.downloadValue.text.toString())
            assertEquals("${bean.delay} ms", b.delayValue.text.toString())
            assertEquals("${bean.loss}%", b.lossValue.text.toString())

            // The again button finishes the result page and starts a new test of the same type,
            // carried in EXTRA_SPEED_TESTING_TYPE.
            b.againButton.performClick()
            assertTrue(result.isFinishing)
            val again = shadowOf(result).nextStartedActivity
            assertEquals(SpeedTestingActivity::class.java.name, again.component?.className)
            assertEquals("SPEED_TESTING_TYPE_INTERNET", again.getStringExtra("EXTRA_SPEED_TESTING_TYPE"))
        } finally {
            // Stopped in finally so a failed assertion does not leave the server running.
            backend.stop()
        }
    }

    @Test
    fun historyShowsTheHeaderThenTheNewestResultFirst() {
        // The two beans differ in network, in their third argument (1_000 and 2_000) and in their
        // values; the one added second is expected first.
        val older = SpeedResultInternetBean(1202, "WiFi", 1_000L, 1e6f, 1e6f, 5e5f, 20f, 3f, "0")
        val newer = SpeedResultInternetBean(1202, "4g", 2_000L, 2e6f, 2e6f, 7e5f, 30f, 4f, "10")
        for (bean in listOf(older, newer)) {
            InternetSpeedResultActivity.start(host, bean)
            // re-created, as on rotation: the result is still stored once
            Robolectric.buildActivity(InternetSpeedResultActivity::class.java, shadowOf(host).nextStartedActivity).setup().recreate()
        }
        // launch goes through the host, and opened pops that intent.
        SpeedHistoryResultActivity.launch(host)
        val page = opened(SpeedHistoryResultActivity::class.java)
        val adapter = page.adapter!!
        // One item of type 1201 comes before the two results, whose type 1202 is the beans' first
        // argument; internetBeanList holds a slot at position 0 as well, so drop(1) leaves the
        // results newest first.
        assertEquals(listOf(1201, 1202, 1202), (0 until adapter.itemCount).map { adapter.getItemViewType(it) })
        assertEquals(listOf(newer, older), adapter.internetBeanList.drop(1))
        val list = rows(page.getBinding().rvSpeedHistory)
        // Position 1 is the newer result: its 2e6f values show as "2 Mbps" and its 30f as "30 ms".
        val row = (list.findViewHolderForAdapterPosition(1) as SpeedHistoryResultAdapter.ResultHolder).binding
        assertEquals("4g", row.tvNetwork.text.toString())
        assertEquals("2 Mbps", row.tvDownload.text.toString())
        assertEquals("30 ms", row.tvDelay.text.toString())
    }

    /**
     * Runs a web or video test with a 1000 ms limit, then checks the result type, the title, the
     * host order and each laid-out row's name and time.
     */
    private fun addressTest(type: String, resultType: String, title: Int, hosts: List<String>) {
        val page = speedTest(type, 1000, AddressSpeedResultActivity::class.java)
        assertEquals(resultType, page.addressType)
        assertEquals(app.getString(title), page.getBinding().includeTitle.tvTitle.text.toString())
        assertEquals(hosts, page.addressList.map { it.address })
        val list = rows(page.getBinding().rvAddress)
        page.addressList.forEachIndexed { i, bean ->
            val row = (list.findViewHolderForAdapterPosition(i) as AddressSpeedResultAdapter.Holder).binding
            assertEquals(app.getString(bean.nameRes), row.tvName.text.toString())
            // The time is cut with toLong, so 12.7 would show as "12 ms".
            assertEquals("${bean.time.toLong()} ms", row.tvTime.text.toString())
        }
    }

    /**
     * The five hosts in the order the page lists them.
     */
    @Test
    fun webTestShowsItsFiveHosts() = addressTest(
        "SPEED_TESTING_TYPE_WEB", "SPEED_RESULT_ADDRESS_TYPE_WEB", R.string.speed_test_result_address_title_web,
        listOf("Google.com", "www.ask.com", "baidu.com", "www.yahoo.com", "yandex.com")
    )

    @Test
    fun videoTestShowsItsFiveHosts() = addressTest(
        "SPEED_TESTING_TYPE_VIDEO", "SPEED_RESULT_ADDRESS_TYPE_VIDEO", R.string.speed_test_result_address_title_video,
        listOf("youtube.com", "vimeo.com", "www.kwai.com", "myspace.com", "tiktok.com")
    )

    @Test
    fun withItsSwitchOnTheSpeedPageLeavesOnceItsInterstitialIsLoadedAndShowsIt() {
        // wifi_inter = true turns on the interstitial around the test.
        BusinessRepository.instance.setAppConfig(AppConfig(wifi_inter = true))
        val started = System.currentTimeMillis()
        // The page's limit is 10 s but it must leave within 8 s of the start, so it moves on once
        // the ad has loaded instead of at its limit.
        speedTest("SPEED_TESTING_TYPE_WEB", 10_000, AddressSpeedResultActivity::class.java)
        assertTrue("left before its 10 s", System.currentTimeMillis() - started < 8_000)
        // An ad that is no longer loaded is read as one that has been shown.
        assertFalse("the interstitial was shown", AdUtil.instance.getInterstitialAd()!!.isLoaded())
    }

    /**
     * The tests' own host that answers no ping (build/test-host.sh). Its probe takes the full 30 s; the two pings run meanwhile.
     */
    @Test
    fun pingSummaryGivesTheLossAndAnUnreachableOrUnknownHostGives9999() {
        // Built without setup: no lifecycle runs, only the probe methods called below.
        val page = Robolectric.buildActivity(SpeedTestingActivity::class.java).get()
        // Both start at -1, so a callback that never fires fails the 9999 checks.
        var time = -1L
        var unknown = -1L
        runBlocking {
            page.tryAddressDelay("unknown-host.invalid") { unknown = it }.await()
            // Not awaited yet, so both loss runs happen while this probe waits out its limit.
            val probe = page.tryAddressDelay(UNANSWERED) { time = it }
            // tryLoss reads ping_target when called, so changing the setting between calls aims
            // each run at a different host: the silent one gives "100", localhost "0".
            saveSetting("ping_target", UNANSWERED)
            page.tryLoss().await()
            assertEquals("100", page.packetLoss)
            saveSetting("ping_target", "127.0.0.1")
            page.tryLoss().await()
            assertEquals("0", page.packetLoss)
            // Awaited inside runBlocking so its callback has set time before the checks.
            probe.await()
        }
        assertEquals(9999L, time)
        assertEquals(9999L, unknown)
    }
}
