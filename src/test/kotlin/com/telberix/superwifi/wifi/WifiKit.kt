/*
 * Gives the wifi tests short access to the test application, its WifiManager and that manager's
 * Robolectric shadow, and builds the fake scan results and connection the shadow reports.
 */
package com.telberix.superwifi.wifi

import android.content.Context
import android.net.DhcpInfo
import android.net.wifi.WifiManager
import android.os.Looper
import com.telberix.superwifi.awaitValue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowScanResult
import org.robolectric.shadows.ShadowWifiInfo

val app get() = RuntimeEnvironment.getApplication()

val manager get() = app.getSystemService(Context.WIFI_SERVICE) as WifiManager

val wifi get() = shadowOf(manager)

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * Polls like awaitValue with a limit in seconds, 15 by default.
 */
fun <T> waitFor(seconds: Int = 15, get: () -> T?): T = awaitValue(seconds * 1000L, get)

/**
 * Every scan sits on 2437 MHz; caps defaults to a WPA2 network.
 */
fun scan(ssid: String, bssid: String, level: Int, caps: String = "[WPA2-PSK-CCMP][ESS]") =
    ShadowScanResult.newInstance(ssid, bssid, caps, level, 2437)!!

// The phone is on [ssid]
fun connectTo(ssid: String, bssid: String) {
    val info = ShadowWifiInfo.newInstance()
    shadowOf(info).apply { setSSID(ssid); setBSSID(bssid); setRssi(-60); setFrequency(2437) }
    // Both connection info and an empty DhcpInfo are set on the shadow, so code reading either
    // gets a value.
    wifi.setConnectionInfo(info)
    wifi.setDhcpInfo(DhcpInfo())
}
