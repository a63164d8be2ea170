/*
 * Shows one scan result's SSID, level and a security label read from its capabilities. show(fm)
 * reuses a dialog already added under the tag or makes a new one; showResult then sets the item
 * before showing, so initView has it. Confirm dismisses the dialog and hands the item to the base
 * listener.
 */
package com.telberix.superwifi.ui.dialog

import android.net.wifi.ScanResult
import androidx.fragment.app.FragmentManager
import com.telberix.superwifi.R
import com.telberix.superwifi.databinding.DialogWifiContentBinding
import com.dalvano.lib_business.base.view.BaseDialogFragment
import ext.singleClick

class WifiContentDialog : BaseDialogFragment<DialogWifiContentBinding>() {

    private var item: ScanResult? = null

    companion object {
        fun show(fm: FragmentManager): WifiContentDialog =
            fm.findFragmentByTag("WifiContentDialog") as? WifiContentDialog ?: WifiContentDialog()
    }

    fun showResult(fm: FragmentManager, item: ScanResult) {
        this.item = item
        show(fm, "WifiContentDialog")
    }

    override fun initView() {
        super.initView()
        // Without an item the layout's own texts stay.
        val item = item ?: return
        val caps = item.capabilities ?: ""
        // WPA is tested first, so "[WPA2-PSK-CCMP][ESS]" gives WPA because the substring matches;
        // WEP applies only when no WPA appears, and anything else counts as open.
        val security = when {
            caps.contains("WPA") -> "WPA"
            caps.contains("WEP") -> "WEP"
            else -> getString(R.string.wifi_dialog_open)
        }
        getBinding().tvSsid.text = item.SSID
        getBinding().tvLevel.text = getString(R.string.wifi_item_level, item.level)
        getBinding().tvSecurity.text = getString(R.string.wifi_dialog_security, security)
    }

    override fun initListener() {
        super.initListener()
        getBinding().tvConfirm.singleClick {
            safeDismiss()
            getListener()?.onConfirm(item)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.dialog_wifi_content
    }
}
