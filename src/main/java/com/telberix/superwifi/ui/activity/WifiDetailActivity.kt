/*
 * Shows details of the current Wi-Fi connection as a list. initView wires the back button and
 * title, gets the WifiManager, then calls initListLayout. initListLayout collects the values on
 * the IO dispatcher and then builds the adapter on the main thread. The helpers formatChannel,
 * formatSignalStrength and formatBand turn raw frequency and RSSI values into display text, and
 * findSecurity reads security from scan results. The wifiManager field must be set before
 * initListLayout runs, or every connection-based row falls back to its default.
 */
package com.telberix.superwifi.ui.activity

import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.text.TextUtils
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.blankj.utilcode.util.NetworkUtils
import com.gyf.immersionbar.ImmersionBar
import com.telberix.superwifi.R
import com.telberix.superwifi.bean.WifiContentBean
import com.telberix.superwifi.databinding.ActivityWifiDetailBinding
import com.telberix.superwifi.ui.adapter.WifiContentAdapter
import com.dalvano.lib_business.base.view.BaseActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WifiDetailActivity : BaseActivity<ActivityWifiDetailBinding>() {

    /**
     * Assigned in initView. While null, findSecurity returns "" and the connection rows use
     * fallback values.
     */
    var wifiManager: WifiManager? = null
    var adapter: WifiContentAdapter? = null

    companion object {

        @JvmStatic
        fun start(context: Context?) {
            // If context is null, the function returns without starting anything.
            val intent = Intent(context ?: return, WifiDetailActivity::class.java)
            context?.startActivity(intent)
        }
    }

    override fun initView() {
        super.initView()
        binding.layoutTitle.ivBack.setOnClickListener {
            onBackClick(it)
        }
        binding.layoutTitle.tvTitle.text = getString(R.string.wifi_detail_title)
        // Must come before initListLayout, because the background coroutine reads this field.
        wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        initListLayout()
    }

    override fun initImmersionBar() {
        ImmersionBar.with(this)
            .transparentStatusBar()
            .titleBar(binding.layoutTitle.clTitle)
            .statusBarDarkFont(false)
            .init()
    }

    private fun onBackClick(view: View) {
        finish()
    }

    /**
     * 格式化频道
     */
    fun formatChannel(frequency: Int): String {
        // Only the fourteen listed 2.4 GHz frequencies and five 5 GHz frequencies map to a
        // channel. Any other value, including the -1 fallback, leaves channel at -1 and yields "".
        // For example, 2437 gives "ch#6(2437MHz)".
        var channel = -1;
        when (frequency) {
            2412 -> channel = 1;
            2417 -> channel = 2;
            2422 -> channel = 3;
            2427 -> channel = 4;
            2432 -> channel = 5;
            2437 -> channel = 6;
            2442 -> channel = 7;
            2447 -> channel = 8;
            2452 -> channel = 9;
            2457 -> channel = 10;
            2462 -> channel = 11;
            2467 -> channel = 12;
            2472 -> channel = 13;
            2484 -> channel = 14;

            5745 -> channel = 149;
            5765 -> channel = 153;
            5785 -> channel = 157;
            5805 -> channel = 161;
            5825 -> channel = 165;
        }
        if (channel > 0) {
            return "ch#${channel}(${frequency}MHz)";
        }
        return "";
    }

    /**
     * 加密方式
     */
    suspend fun findSecurity(ssid: String): String {
        // Reads the last cached scan results and does not start a new scan. Entries with an empty
        // SSID or a different SSID are skipped.
        val scanResults = wifiManager?.scanResults ?: arrayListOf()
        for (scanResult in scanResults) {
            if (TextUtils.isEmpty(scanResult.SSID)) {
                continue
            }
            if (scanResult.SSID != ssid) {
                continue
            }
            val capabilities = scanResult.capabilities
            if (TextUtils.isEmpty(capabilities)) continue
            // Matching is by substring, so a "WPA2" entry reports "WPA". WPA is tested first, so a
            // string that holds both tokens reports WPA.
            when {
                capabilities.contains("WPA") || capabilities.contains("wpa") -> return "WPA"
                capabilities.contains("WEP") || capabilities.contains("wep") -> return "WEP"
            }
            // The first matching entry with non-empty capabilities decides the result. If it has
            // neither token, the method returns "" without looking at later entries with the same
            // SSID.
            return ""
        }
        return ""
    }

    /**
     * 信号强度
     */
    fun formatSignalStrength(rssi: Int): String {
        // Example: -60 falls in the range -100 ≤ rssi < -55, so it gives "-60dbm/" followed by the
        // middle-strength string. A value of -55 or higher is strong. The -101 fallback used by
        // initListLayout is weak.
        var str = "${rssi}dbm/%s"
        val strengthString = if (rssi < -100) {
            getString(R.string.wifi_result_strength_weak);
        } else if (rssi >= -100 && rssi < -55) {
            getString(R.string.wifi_result_strength_middle);
        } else {
            getString(R.string.wifi_result_strength_strong);
        }
        return String.format(str, strengthString)
    }


    /**
     * Both ranges are half-open. For example, 2401–2499 gives "2.4GHz", 5745 gives "5GHz", and the
     * -1 fallback gives "".
     */
    fun formatBand(frequency: Int): String {
        return when {
            (frequency >= 2401 && frequency < 2500) -> {
                "2.4GHz"
            }
            (frequency >= 4901 && frequency < 5900) -> {
                "5GHz"
            }
            else -> {
                ""
            }
        }
    }


    fun initListLayout() {
        // Runs in lifecycleScope, so the work is cancelled when the activity is destroyed.
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                // Starts with the general address from getIPAddress(true). When the device is on
                // Wi-Fi, this is replaced by the Wi-Fi interface address.
                var ip = NetworkUtils.getIPAddress(true)
                val isWiFi = NetworkUtils.isWifiConnected()
                if (isWiFi) {
                    ip = NetworkUtils.getIpAddressByWifi()
                }
                val wifiInfo = wifiManager?.connectionInfo
                // Rows appear in the list in the order they are added.
                val wifiList = arrayListOf<WifiContentBean>()
                wifiList.add(
                    WifiContentBean(
                        getString(R.string.wifi_content_name_tips),
                        NetworkUtils.getSSID().toString()
                    )
                )
                wifiList.add(WifiContentBean(getString(R.string.wifi_content_ip_title), ip))

                wifiList.add(
                    WifiContentBean(
                        getString(R.string.wifi_content_mac_title),
                        NetworkUtils.getNetMaskByWifi()
                    )
                )

                wifiList.add(
                    WifiContentBean(
                        getString(R.string.wifi_content_channel_title),
                        formatChannel(wifiInfo?.frequency ?: -1)
                    )
                )
                wifiList.add(
                    WifiContentBean(
                        getString(R.string.wifi_content_rssi_title),
                        formatSignalStrength(wifiInfo?.rssi ?: -101)
                    )
                )
                wifiList.add(
                    WifiContentBean(
                        getString(R.string.wifi_content_frequency_title),
                        "${wifiInfo?.frequency}MHz"
                    )
                )

                wifiList.add(
                    WifiContentBean(
                        getString(R.string.wifi_content_band_title),
                        formatBand(wifiInfo?.frequency ?: -1)
                    )
                )

                // findSecurity suspends but does no switching of its own, so it runs on the IO
                // dispatcher here.
                wifiList.add(
                    WifiContentBean(
                        getString(R.string.wifi_content_encryption_title),
                        findSecurity(NetworkUtils.getSSID())
                    )
                )
                // The adapter and RecyclerView must be touched on the main thread, so the finished
                // list is handed over here.
                withContext(Dispatchers.Main) {
                    adapter = WifiContentAdapter(wifiList)
                    binding.rvList.layoutManager = LinearLayoutManager(this@WifiDetailActivity)
                    binding.rvList.isNestedScrollingEnabled = false
                    binding.rvList.adapter = adapter
                }
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_wifi_detail
    }
}
