/*
 * Asks for a password for one scanned network and tries to add and join it. show(fm) returns the
 * dialog already under the tag or a new one, and showEdit sets the item before showing. The save
 * button runs connect, closes the dialog only when that succeeded, and reports the outcome to the
 * SaveListener either way.
 */
package com.telberix.superwifi.ui.dialog

import android.net.wifi.ScanResult
import android.net.wifi.WifiConfiguration
import androidx.fragment.app.FragmentManager
import com.telberix.superwifi.R
import com.telberix.superwifi.databinding.DialogWifiEditBinding
import com.telberix.superwifi.util.WifiHelper
import com.dalvano.lib_business.base.view.BaseDialogFragment
import ext.singleClick

class WifiEditDialog : BaseDialogFragment<DialogWifiEditBinding>() {

    interface SaveListener {
        fun onResult(saveStatus: Boolean)
    }

    private var item: ScanResult? = null
    private var saveListener: SaveListener? = null

    companion object {
        fun show(fm: FragmentManager): WifiEditDialog =
            fm.findFragmentByTag("WifiEditDialog") as? WifiEditDialog ?: WifiEditDialog()
    }

    fun showEdit(fm: FragmentManager, item: ScanResult) {
        this.item = item
        show(fm, "WifiEditDialog")
    }

    fun setSaveListener(listener: SaveListener) {
        saveListener = listener
    }

    override fun initView() {
        super.initView()
        getBinding().tvSsid.text = item?.SSID
    }

    override fun initListener() {
        super.initListener()
        getBinding().tvSave.singleClick {
            // Without an item the SSID is empty.
            val saved = connect(item?.SSID ?: "", getBinding().etPassword.text.toString())
            if (saved) safeDismiss()
            saveListener?.onResult(saved)
        }
    }

    // Adds the network, keyed by its scanned security as the list tells it, and asks the platform to join it
    private fun connect(ssid: String, password: String): Boolean {
        val config = WifiConfiguration()
        // WifiConfiguration expects a text SSID and key wrapped in double quotes.
        config.SSID = "\"$ssid\""
        val caps = item?.capabilities ?: ""
        when {
            caps.contains("WPA") -> {
                config.preSharedKey = "\"$password\""
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
            }
            caps.contains("WEP") -> {
                // The WEP key goes in slot 0, which wepTxKeyIndex then selects.
                config.wepKeys[0] = "\"$password\""
                config.wepTxKeyIndex = 0
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
            }
            else -> config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
        }
        val wifiManager = WifiHelper.wifiManager()
        val networkId = wifiManager.addNetwork(config)
        // addNetwork returns -1 when it fails, and the && then skips enableNetwork; true asks the
        // platform to connect to the network now.
        return networkId != -1 && wifiManager.enableNetwork(networkId, true)
    }

    override fun getLayoutId(): Int {
        return R.layout.dialog_wifi_edit
    }
}
