/*
 * Tests the wifi tool tab and the wifi detail page. Detail tests build WifiDetailActivity on a
 * faked connection and scan list, read its rows and call its format helpers directly. Tool-tab
 * tests build MainActivity with VpnStateService bound by hand, find its single WifiToolFragment
 * and click the tab's items, checking the tip dialog, the permission request and the page started
 * next. Config set by a test is reset to null after each.
 */
package com.telberix.superwifi.wifi

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS
import android.content.pm.PackageManager.PERMISSION_GRANTED
import com.dalvano.lib_business.bean.AppConfig
import com.dalvano.lib_business.repository.BusinessRepository
import com.telberix.superwifi.R
import com.telberix.superwifi.model.SpeedHistoryStore
import com.telberix.superwifi.ui.activity.MainActivity
import com.telberix.superwifi.ui.activity.SpeedTestingActivity
import com.telberix.superwifi.ui.activity.WifiDetailActivity
import com.telberix.superwifi.ui.activity.WifiScanLoadingActivity
import com.telberix.superwifi.ui.adapter.WifiContentAdapter
import com.telberix.superwifi.ui.dialog.WatchVideoTipDialog
import com.telberix.superwifi.ui.fragment.WifiToolFragment
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.strongswan.android.logic.VpnStateService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WifiToolTest {

    @After
    fun tearDown() = BusinessRepository.instance.setAppConfig(null)

    @Test
    fun detailsListTheConnectedNetwork() {
        connectTo("Home", "b1")
        wifi.setScanResults(listOf(scan("Home", "b1", -60, "[WPA2-PSK-CCMP][ESS]")))
        val activity = Robolectric.buildActivity(WifiDetailActivity::class.java).setup().get()
        val list = activity.getBinding().rvList
        // The adapter is set later, so the wait polls until it is not null.
        val adapter = waitFor { list.adapter as WifiContentAdapter? }
        // Every row is built and bound by hand, without layout.
        val values = (0 until adapter.itemCount).map { i ->
            adapter.createViewHolder(list, 0).also { adapter.bindViewHolder(it, i) }.binding.tvValue.text.toString()
        }
        val middle = activity.getString(R.string.wifi_result_strength_middle)
        // Positions 0 and 3 to 7 are SSID, channel, signal, frequency, band and security; the
        // other rows are not checked.
        assertEquals(listOf("Home", "ch#6(2437MHz)", "-60dbm/$middle", "2437MHz", "2.4GHz", "WPA"),
            values.slice(listOf(0, 3, 4, 5, 6, 7)))
    }

    // formatChannel / formatBand / formatSignalStrength at their edges; findSecurity checks WPA before WEP
    @Test
    fun detailRules() {
        // Scans are set before the page is built, so findSecurity can match these SSIDs.
        wifi.setScanResults(listOf(scan("Both", "b1", -50, "[WEP][WPA-PSK]"), scan("Wep", "b2", -50, "[WEP]"),
            scan("Open", "b3", -50, "[ESS]")))
        val a = Robolectric.buildActivity(WifiDetailActivity::class.java).setup().get()
        // 2412 maps to channel 1, 2484 to 14 and 5825 to 165; 2413 and -1 give an empty string.
        assertEquals(listOf("ch#1(2412MHz)", "ch#14(2484MHz)", "ch#165(5825MHz)", "", ""),
            listOf(2412, 2484, 5825, 2413, -1).map(a::formatChannel))
        // 2401 to 2499 is 2.4GHz and 4901 to 5899 is 5GHz; 2400, 2500, 4900 and 5900 give an empty
        // string.
        assertEquals(listOf("", "2.4GHz", "2.4GHz", "", "", "5GHz", "5GHz", ""),
            listOf(2400, 2401, 2499, 2500, 4900, 4901, 5899, 5900).map(a::formatBand))
        val (weak, middle, strong) = listOf(R.string.wifi_result_strength_weak, R.string.wifi_result_strength_middle,
            R.string.wifi_result_strength_strong).map(a::getString)
        // -101 is weak, -100 to -56 middle and -55 strong.
        assertEquals(listOf("-101dbm/$weak", "-100dbm/$middle", "-56dbm/$middle", "-55dbm/$strong"),
            listOf(-101, -100, -56, -55).map(a::formatSignalStrength))
        // findSecurity suspends, so each call runs in runBlocking; "Both" lists WEP and WPA and
        // gives WPA, and "None", not in the scan, gives an empty string.
        assertEquals(listOf("WPA", "WEP", "", ""), listOf("Both", "Wep", "Open", "None").map { runBlocking { a.findSecurity(it) } })
    }

    private fun toolTab(): Pair<MainActivity, WifiToolFragment> {
        // the host's part of binding the VPN tab's service
        val intent = Intent(app, VpnStateService::class.java)
        val service = Robolectric.buildService(VpnStateService::class.java, intent).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, VpnStateService::class.java), service.onBind(intent))
        // Built after the binding is registered, so the tab's bind receives the service.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        // Exactly one WifiToolFragment must be among the activity's fragments.
        return activity to activity.supportFragmentManager.fragments.filterIsInstance<WifiToolFragment>().single()
    }

    private fun tip(fragment: WifiToolFragment): WatchVideoTipDialog {
        // The tip is committed through a post, so the looper runs first.
        idle()
        return fragment.childFragmentManager.findFragmentByTag("WatchVideoTipDialog") as WatchVideoTipDialog
    }

    // A dismissed tip skips the action
    @Test
    fun watchingTheRewardedAdUnlocksTheItemForTheDay() {
        // wifi_rewarded = true puts the tip before the speed items.
        BusinessRepository.instance.setAppConfig(AppConfig(wifi_rewarded = true))
        val (activity, fragment) = toolTab()
        fragment.getBinding().itemWebSpeed.itemLayout.performClick()
        // Closing the tip starts nothing and opens no RewardedLoadingDialog.
        tip(fragment).getBinding().ivClose.performClick()
        idle()
        assertNull(shadowOf(activity).nextStartedActivity)
        assertNull(fragment.childFragmentManager.findFragmentByTag("RewardedLoadingDialog"))

        fragment.getBinding().itemVideoSpeed.itemLayout.performClick()
        // Watching leads to the speed test and clears the reward requirement for video only; web
        // still needs one.
        tip(fragment).getBinding().tvWatch.performClick()
        val next = waitFor { shadowOf(activity).nextStartedActivity }
        assertEquals(SpeedTestingActivity::class.java.name, next.component!!.className)
        assertFalse(SpeedHistoryStore.isVideoSpeedRewardRequired())
        assertTrue(SpeedHistoryStore.isWebSpeedRewardRequired())
    }

    @Test
    fun theWifiItemsAskForLocationFirst() {
        val (activity, fragment) = toolTab()
        // Denied after toolTab, so the item click meets missing permissions.
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        fragment.getBinding().itemNearby.itemLayout.performClick()
        idle()
        val request = shadowOf(activity).lastRequestedPermission
        // Both location permissions are asked together; Robolectric records the request as a
        // started ACTION_REQUEST_PERMISSIONS intent, and nothing else was started.
        assertEquals(listOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), request.requestedPermissions.toList())
        assertEquals(ACTION_REQUEST_PERMISSIONS, shadowOf(activity).nextStartedActivity.action)
        assertNull(shadowOf(activity).nextStartedActivity)

        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        // Permissions are granted first, then the result is replayed with the recorded request
        // code.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED))
        idle()
        assertEquals(WifiScanLoadingActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // With permissions now granted, the wifi check item opens the detail page.
        fragment.getBinding().itemWifiCheck.itemLayout.performClick()
        idle()
        assertEquals(WifiDetailActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
