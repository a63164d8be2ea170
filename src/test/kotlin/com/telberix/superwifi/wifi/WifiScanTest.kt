/*
 * Checks the wifi scan flow: WifiScanLoadingActivity reduces the shadow's scan results and hands
 * them to WifiResultActivity, and tapping a list entry leads through WifiContentDialog to
 * WifiEditDialog, whose save writes a WifiConfiguration. Result pages in the dialog tests are
 * built straight from an intent with a chosen list, so they skip scanning. tapAndConfirm idles the
 * looper between steps so each dialog is committed before it is looked up by tag.
 */
package com.telberix.superwifi.wifi

import android.content.Intent
import android.net.wifi.ScanResult
import android.net.wifi.WifiConfiguration
import android.widget.TextView
import com.telberix.superwifi.R
import com.telberix.superwifi.ui.activity.WifiResultActivity
import com.telberix.superwifi.ui.activity.WifiScanLoadingActivity
import com.telberix.superwifi.ui.dialog.WifiContentDialog
import com.telberix.superwifi.ui.dialog.WifiEditDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WifiScanTest {

    // filterUniqueSsid / updateResults: strongest per SSID, empty SSID dropped, connected first
    @Test
    fun scanOpensTheResultListWithOneEntryPerSsidAndTheConnectedOneFirst() {
        // Home is both connected and the weakest scan.
        connectTo("Home", "b3")
        wifi.setScanResults(listOf(scan("Cafe", "b1", -70), scan("Shop", "b2", -60), scan("", "b0", -10),
            scan("Cafe", "b4", -50), scan("Home", "b3", -80)))
        val scanning = Robolectric.buildActivity(WifiScanLoadingActivity::class.java).setup().get()
        val next = waitFor { shadowOf(scanning).nextStartedActivity }
        val list = next.getParcelableArrayListExtra<ScanResult>("EXTRA_WIFI_RESULT_LIST")!!
        assertEquals(WifiResultActivity::class.java.name, next.component!!.className)
        assertEquals(listOf("Home" to -80, "Cafe" to -50, "Shop" to -60), list.map { it.SSID to it.level })
        assertTrue(scanning.isFinishing)

        // Null results empty scanResults instead of failing.
        scanning.updateResults(null)
        assertTrue(scanning.scanResults.isEmpty())
    }

    private fun open(vararg results: ScanResult): WifiResultActivity {
        // The list goes under the same extra key the scanning page uses.
        val intent = Intent(app, WifiResultActivity::class.java)
            .putParcelableArrayListExtra("EXTRA_WIFI_RESULT_LIST", arrayListOf(*results))
        return Robolectric.buildActivity(WifiResultActivity::class.java, intent).setup().get()
    }

    // Tap -> content dialog -> confirm; returns the edit dialog if one opened
    private fun tapAndConfirm(activity: WifiResultActivity, position: Int): WifiEditDialog? {
        idle()
        // The row is taken after idling, once the list has laid out.
        activity.getBinding().resultList.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        idle()
        val content = activity.supportFragmentManager.findFragmentByTag("WifiContentDialog") as WifiContentDialog
        // The content dialog shows the tapped network's SSID.
        assertEquals(activity.results[position].SSID, content.getBinding().tvSsid.text.toString())
        content.getBinding().tvConfirm.performClick()
        idle()
        // Null when confirming opened no edit dialog.
        return activity.supportFragmentManager.findFragmentByTag("WifiEditDialog") as WifiEditDialog?
    }

    @Test
    fun savingAPasswordConnectsAndClosesTheListButTheConnectedNetworkOnlyToasts() {
        connectTo("Home", "b1")
        val other = open(scan("Home", "b1", -40), scan("Cafe", "b2", -70))
        // Index 1 is Cafe, which is not the connected network.
        val edit = tapAndConfirm(other, 1)!!
        edit.getBinding().etPassword.setText("secret12")
        edit.getBinding().tvSave.performClick()
        idle()
        val saved = manager.configuredNetworks.single()
        // SSID and key are stored in double quotes.
        assertEquals("\"Cafe\"" to "\"secret12\"", saved.SSID to saved.preSharedKey)
        // lastEnabledNetwork.first is the id of the network last enabled, here the one just saved.
        assertEquals(saved.networkId, wifi.lastEnabledNetwork.first)
        assertTrue(other.isFinishing)

        val connected = open(scan("Home", "b1", -40), scan("Cafe", "b2", -70))
        // Confirming the connected Home opens no edit dialog but shows the fail toast, and the
        // list stays open.
        assertNull(tapAndConfirm(connected, 0))
        val toast = ShadowToast.getLatestToast().view!!.findViewById<TextView>(android.R.id.message)
        assertEquals(app.getString(R.string.dialog_wifi_edit_toast_fail), toast.text.toString())
        assertTrue(!connected.isFinishing)
    }

    // The configuration follows the scanned security
    @Test
    fun openAndWepNetworksAreSavedWithTheirOwnKeys() {
        // An open network is saved with no password; the WEP one then gets a five-character key.
        tapAndConfirm(open(scan("Open", "b1", -40, "[ESS]")), 0)!!.getBinding().tvSave.performClick()
        val edit = tapAndConfirm(open(scan("Old", "b2", -50, "[WEP][ESS]")), 0)!!
        edit.getBinding().etPassword.setText("abcde")
        edit.getBinding().tvSave.performClick()
        // Sorted by networkId so the open network, saved first, comes first.
        val (open, wep) = manager.configuredNetworks.sortedBy { it.networkId }
        assertEquals("\"Open\"", open.SSID)
        assertTrue(open.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE))
        assertNull(open.preSharedKey)
        assertNull(open.wepKeys[0])
        // Both use KeyMgmt NONE: the open one has no key at all, while the WEP key sits quoted in
        // wepKeys[0] with no preSharedKey.
        assertTrue(wep.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE))
        assertEquals("\"abcde\"" to null, wep.wepKeys[0] to wep.preSharedKey)
    }
}
