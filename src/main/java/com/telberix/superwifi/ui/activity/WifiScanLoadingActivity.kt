/*
 * Runs a Wi-Fi scan behind a loading animation and then opens WifiResultActivity. initView starts
 * the animation, loads the interstitial if it is enabled, registers a receiver for
 * SCAN_RESULTS_AVAILABLE_ACTION, enables Wi-Fi, starts a once-per-second timer and then calls
 * startScan. Each scan broadcast rebuilds scanResults: one entry per SSID, with the connected
 * network first. When the timer decides to leave, skipPage runs the optional interstitial and then
 * passes whatever scanResults holds at that moment to the result screen. The back key is
 * swallowed, so the timer is the only way forward.
 */
package com.telberix.superwifi.ui.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.text.TextUtils
import android.view.KeyEvent
import androidx.lifecycle.lifecycleScope
import com.android.lib_base.util.AnimUtil
import com.blankj.utilcode.util.NetworkUtils
import com.gyf.immersionbar.ImmersionBar
import com.telberix.superwifi.R
import com.telberix.superwifi.databinding.ActivityWifiScanLoadingBinding
import com.dalvano.lib_ad.util.AdUtil
import com.dalvano.lib_business.base.view.BaseActivity
import com.dalvano.lib_business.repository.BusinessRepository
import kotlin.jvm.JvmStatic
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WifiScanLoadingActivity : BaseActivity<ActivityWifiScanLoadingBinding>() {

    var wifiManager: WifiManager? = null
    var scanResults: MutableList<ScanResult> = mutableListOf()
    /**
     * Created lazily so that the same instance is registered in registerStatusReceiver and
     * unregistered in onDestroy.
     */
    val wifiStatusReceiver: BroadcastReceiver by lazy {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                val action = intent.action
                if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION == action) {
                    // The manager's latest results may be null; updateResults then leaves
                    // scanResults empty.
                    val results = wifiManager?.scanResults
                    updateResults(results)
                }
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_wifi_scan_loading
    }

    override fun initImmersionBar() {
        ImmersionBar.with(this).transparentStatusBar().statusBarDarkFont(false).init()
    }

    override fun initView() {
        super.initView()
        AnimUtil.play(getBinding().speedTestView,"speed_testing")
//        加的广告
        showInterstitialAd()
        //注册状态广播
        registerStatusReceiver()
        //初始化wifi
        wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        //打开wifi
        wifiManager?.isWifiEnabled = true

        doSkipListener()

        //开始扫描
        wifiManager?.startScan()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Returning true consumes every back key event, both press and release.
        return if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            true
        } else super.dispatchKeyEvent(event)
    }

    /**
     * The loop ticks once per second on Default. Checks start once index exceeds 3, about 4 s in.
     * Through index 9 it keeps waiting while the interstitial is enabled but not loaded. From
     * index 10, about 10 s, it leaves regardless. For example, with ads disabled it leaves at
     * about 4 s; with ads enabled and one that never loads, it leaves at about 10 s.
     */
    fun doSkipListener() {
        lifecycleScope.launch {
            withContext (Dispatchers.Default){
                var index = 0
                while (isActive){
                    if(index>3){
                        var isShowAd = false
                        if(index<10){
                            // Here isShowAd true means "keep waiting for the ad", not that the ad
                            // is shown.
                            isShowAd = BusinessRepository.instance.isWifiInterEnabled() && AdUtil.instance.getInterstitialAd()?.isLoaded() != true
                        }
                        if(!isShowAd){
                            skipPage()
                            // The break makes sure skipPage is called at most once per loop.
                            break
                        }
                    }
                    index++
                    delay(1000)
                }
            }
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        // Pairs with registerStatusReceiver in initView.
        unregisterStatusReceiver()
    }

    //解注册
    fun unregisterStatusReceiver() {
        unregisterReceiver(wifiStatusReceiver)
    }

    //过滤相同的 ssid wifi
    fun filterUniqueSsid(original: List<ScanResult>?): List<ScanResult> {
        // Keeps one result per non-empty SSID, choosing the strongest level. The LinkedHashMap
        // keeps each SSID at the position where it first appeared, even after a stronger entry
        // replaces it. For example, A(-70), B(-60), A(-50) gives [A(-50), B(-60)]. Null input
        // gives an empty list.
        val uniqueSsidMap: MutableMap<String, ScanResult> = LinkedHashMap(original?.size?:0)
        if (original != null) {
            for (result in original) {
                if (TextUtils.isEmpty(result.SSID)) {
                    continue
                }
                // The comparison is strict, so on an equal level the earlier result stays.
                if (!uniqueSsidMap.containsKey(result.SSID) || uniqueSsidMap[result.SSID]!!.level < result.level) {
                    uniqueSsidMap[result.SSID] = result
                }
            }
        }
        return ArrayList(uniqueSsidMap.values)
    }

    fun showInterstitialAd() {
        if (BusinessRepository.instance.isWifiInterEnabled()){
            // Loading starts right away so the ad may be ready by the time the timer checks it.
            AdUtil.instance.getInterstitialAd()?.load(this)
        }
    }


    fun registerStatusReceiver() {
        val filter = IntentFilter()
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
        registerReceiver(wifiStatusReceiver, filter)
    }

    fun updateResults(newResults: MutableList<ScanResult>?) {
        // Cleared on every broadcast, so only the latest scan is kept; with null input the list
        // stays empty.
        scanResults.clear()
        newResults?.let { list ->
            //过滤相同ssid的wifi
            val distinctList = filterUniqueSsid(list)
            //获取当前连接的wifi
            var index = -1
            // SSIDs are unique after filtering, so at most one entry matches NetworkUtils.getSSID().
            // That entry is moved to the top and the rest keep their order.
            for (i in distinctList.indices) {
                if (distinctList[i].SSID == NetworkUtils.getSSID()) {
                    index = i
                } else {
                    scanResults.add(distinctList[i])
                }
            }
            // When index is -1 (no SSID matched), the filtered order is used unchanged.
            if (index >= 0) {
                scanResults.add(0, distinctList[index])
            }
        }
    }

    fun runWithAd(block: () -> Unit) {
        if (BusinessRepository.instance.isWifiInterEnabled()){
            // When the interstitial is enabled, block runs from the ad's callback, or at once with no ad.
            AdUtil.instance.getInterstitialAd()?.show(this) { block.invoke() } ?: block.invoke()
        }else{
            block.invoke()
        }
    }

    /**
     * Called from the Default dispatcher in doSkipListener, so it switches to Main before showing
     * the ad and starting the next activity.
     */
    suspend fun skipPage() = withContext(Dispatchers.Main) {
        runWithAd {
            //跳转结果页面
            WifiResultActivity.launch(this@WifiScanLoadingActivity, scanResults)
            finish()
        }
    }

    companion object {

        @JvmStatic
        fun launch(context: Context?) {
            // With a null context nothing is started.
            context?.startActivity(Intent(context, WifiScanLoadingActivity::class.java))
        }
    }

}
