/*
 * Drives the VPN tab, FQFragment, inside a plain FragmentActivity against a local backend and a
 * VpnStateService bound by hand, and checks which FQResultActivity page each connect, failure or
 * disconnect leads to and what it shows. setUp registers the service before adding the fragment,
 * so a bind from the fragment receives it, then shortens the fragment's timeout before any test
 * clicks. Every activity built goes into opened, so tearDown can destroy them all before stopping
 * the backend. Started pages are read off the application's queue with awaitStarted, which runs
 * the looper and real time until one shows up.
 */
package com.telberix.superwifi.vpn

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.fragment.app.FragmentActivity
import backend.BackendServer
import com.dalvano.lib_business.bean.AppConfig
import com.dalvano.lib_business.repository.BusinessRepository
import com.telberix.superwifi.R
import com.telberix.superwifi.idleUntil
import com.telberix.superwifi.runLooperFor
import com.telberix.superwifi.registerVpnService
import com.telberix.superwifi.saveSetting
import com.telberix.superwifi.startBackend
import com.telberix.superwifi.bean.FQNodeBean
import com.telberix.superwifi.model.SpeedHistoryStore
import com.telberix.superwifi.ui.activity.FQNodeActivity
import com.telberix.superwifi.ui.activity.FQResultActivity
import com.telberix.superwifi.ui.adapter.FQNodeAdapter
import com.telberix.superwifi.ui.fragment.FQFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowVpnService
import org.strongswan.android.logic.VpnStateService
import org.strongswan.android.logic.VpnStateService.State.CONNECTED
import org.strongswan.android.logic.VpnStateService.State.DISABLED
import org.strongswan.android.utils.VpnManage

@RunWith(RobolectricTestRunner::class)
class VpnTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Every controller built, in order; the first is the tab's host, which
     * choosingNodeReconnectsToIt pauses and resumes.
     */
    private val opened = mutableListOf<ActivityController<out Activity>>()
    private lateinit var backend: BackendServer
    private lateinit var service: VpnStateService
    private lateinit var fq: FQFragment

    @Before
    fun setUp() {
        backend = startBackend()
        // share_text is what the share test expects in the sheet.
        BusinessRepository.instance.setAppConfig(AppConfig(share_text = "Share me"))
        ShadowVpnService.setPrepareResult(null) // the VPN consent is held
        // Must come before the fragment is added.
        service = registerVpnService()
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().also { opened += it }
        fq = FQFragment.newInstance()
        host.get().supportFragmentManager.beginTransaction().add(android.R.id.content, fq).commitNow()
        // Set after the fragment is added but before any click, so each connect in these tests
        // runs with 1 s.
        fq.timeoutSeconds = 1
        // Runs what the add and its start posted to the main looper.
        idle()
    }

    @After
    fun tearDown() {
        opened.forEach { it.pause().stop().destroy() }
        backend.stop()
    }

    /**
     * Writes the same setting startBackend writes; port 1 is where tests want nothing listening.
     */
    private fun setBackend(port: Int) = saveSetting("backend_base_url", "http://127.0.0.1:$port/")

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Pops one started intent per call; idleUntil fails after its 20 s if none comes.
     */
    private fun awaitStarted(): Intent {
        var next: Intent? = null
        idleUntil { next = shadowOf(app).nextStartedActivity; next != null }
        return next!!
    }

    private val Intent.page get() = getStringExtra("EXTRA_FQ_RESULT_PAGE_TYPE")
    private val Intent.node get() = getParcelableExtra<FQNodeBean>("EXTRA_FQ_RESULT_NODE_BEAN")!!

    private fun <A : Activity> open(cls: Class<A>, intent: Intent): A =
        Robolectric.buildActivity(cls, intent).setup().also { opened += it }.get()

    /**
     * Brings the tab to the connected state through the same button and waits for the success
     * page.
     */
    private fun connect() {
        fq.getBinding().ivConnect.performClick()
        assertEquals("FQ_RESULT_PAGE_TYPE_SUCCESS", awaitStarted().page)
    }

    @Test
    fun connectShowsConnectedStateAndSuccessPage() {
        fq.getBinding().ivConnect.performClick()
        val intent = awaitStarted()
        assertEquals("FQ_RESULT_PAGE_TYPE_SUCCESS", intent.page)
        assertEquals(CONNECTED, service.state)
        assertTrue(SpeedHistoryStore.isConnected())
        assertEquals(View.VISIBLE, fq.getBinding().tvConnectTime.visibility)
        val page = open(FQResultActivity::class.java, intent)
        assertEquals(View.VISIBLE, page.getBinding().tvConnectTime.visibility)
        // With no node chosen, the page names the auto node.
        assertEquals(app.getString(R.string.fq_node_auto_name), page.getBinding().tvNodeName.text.toString())
    }

    @Test
    fun failedConnectShowsFailPageWhoseButtonReconnects() {
        setBackend(1) // nothing listens there: the node content can't be had
        fq.getBinding().ivConnect.performClick()
        val intent = awaitStarted()
        assertEquals("FQ_RESULT_PAGE_TYPE_FAIL", intent.page)
        // A failed connect leaves the service DISABLED.
        assertEquals(DISABLED, service.state)
        // The backend is restored before the fail page's button, so the reconnect it starts
        // succeeds.
        setBackend(backend.port)
        val page = open(FQResultActivity::class.java, intent)
        page.getBinding().ivAutoConnect.performClick()
        // The button finishes the fail page and starts a new connect.
        assertTrue(page.isFinishing)
        assertEquals("FQ_RESULT_PAGE_TYPE_SUCCESS", awaitStarted().page)
        assertEquals(CONNECTED, service.state)
    }

    @Test
    fun disconnectShowsReportPage() {
        connect()
        // A second click on the connected tab disconnects.
        fq.getBinding().ivConnect.performClick()
        val intent = awaitStarted()
        assertEquals("FQ_RESULT_PAGE_TYPE_REPORT", intent.page)
        assertEquals(DISABLED, service.state)
        val page = open(FQResultActivity::class.java, intent)
        assertEquals(View.VISIBLE, page.getBinding().layoutReport.visibility)
        // The report shows a connection time under ten seconds, as the connection only lasted this
        // test.
        assertTrue(Regex("00 : 00 : 0\\d").matches(page.getBinding().tvConnectTime.text))
    }

    @Test
    fun choosingNodeReconnectsToIt() {
        connect()
        // The node row opens FQNodeActivity, started through the application.
        fq.getBinding().layoutNode.performClick()
        val nodes = open(FQNodeActivity::class.java, shadowOf(app).nextStartedActivity)
        opened.first().pause() // the node list covers the VPN tab, as on a phone
        val list = nodes.getBinding().rvNode
        // The adapter is set only once the node list has loaded.
        idleUntil { list.adapter != null }
        val adapter = list.adapter as FQNodeAdapter
        // Four nodes, the first being the auto node checked below.
        assertEquals(4, adapter.itemCount)
        // The holder is built and bound by hand, without laying out the list.
        val holder = adapter.createViewHolder(list, 0)
        adapter.bindViewHolder(holder, 0)
        assertEquals(app.getString(R.string.fq_node_auto_name), holder.binding.tvNodeName.text.toString())
        // Binding and clicking position 2 chooses that node: the list page finishes and the
        // store's current node has b01 2.
        adapter.bindViewHolder(holder, 2)
        holder.itemView.performClick()
        assertTrue(nodes.isFinishing)
        assertEquals(2L, SpeedHistoryStore.getCurrentNode().b01)
        // until the reconnect, the tab's timer goes on counting the running connection
        runLooperFor(1_500)
        assertTrue(Regex("00 : 00 : 0\\d").matches(fq.getBinding().tvConnectTime.text))
        // The reconnect's success page only comes after the tab is resumed, and its node extra
        // carries the chosen b01.
        opened.first().resume()
        val intent = awaitStarted()
        assertEquals("FQ_RESULT_PAGE_TYPE_SUCCESS", intent.page)
        assertEquals(2L, intent.node.b01)
        assertEquals(CONNECTED, service.state)
    }

    @Test
    fun shareOpensShareSheetWithConfigText() {
        // The share sheet wraps an ACTION_SEND intent whose text is the config's share_text from
        // setUp.
        fq.getBinding().tvShare.performClick()
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertEquals("Share me", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun fqControlSplitsOnAmpersandAndEmptyValueClears() {
        setBackend(1) // no connection comes up between the two calls
        // Cleared first, so only what the two connects write is checked.
        VpnManage.clearDisAllowedList()
        // "com.a&&com.b&" splits on '&' with the empty pieces dropped, giving com.a and com.b.
        BusinessRepository.instance.setAppConfig(AppConfig(fq_control = "com.a&&com.b&"))
        fq.startVpnConnect()
        idle()
        assertEquals(listOf("com.a", "com.b"), VpnManage.getDisAllowedList())
        // An empty fq_control empties the list.
        BusinessRepository.instance.setAppConfig(AppConfig(fq_control = ""))
        fq.startVpnConnect()
        idle()
        assertEquals(emptyList<String>(), VpnManage.getDisAllowedList())
    }

    @Test
    fun resultPageSignalIconFollowsDelayBands() {
        // Delay bands: 0 to 40 gives four bars, 41 to 60 three, 61 to 200 two, and 201 or -1 one.
        val bands = mapOf(0 to R.drawable.icon_single_four, 40 to R.drawable.icon_single_four,
            41 to R.drawable.icon_single_three, 60 to R.drawable.icon_single_three,
            61 to R.drawable.icon_single_two, 200 to R.drawable.icon_single_two,
            201 to R.drawable.icon_single_one, -1 to R.drawable.icon_single_one)
        bands.forEach { (delay, icon) ->
            FQResultActivity.launch(fq.activity, "FQ_RESULT_PAGE_TYPE_FAIL", FQNodeBean(0, "n", null, null, null, delay))
            val page = open(FQResultActivity::class.java, shadowOf(app).nextStartedActivity)
            // createdFromResId tells which drawable was set on the signal icon.
            assertEquals("delay $delay", icon, shadowOf(page.getBinding().ivSignal.drawable).createdFromResId)
        }
    }
}
