/*
 * Runs one of three network tests, chosen by an intent extra, and then opens a result page. The
 * web and video tests probe five fixed hosts in parallel on a six-thread dispatcher and write each
 * host's average reach time into addressList. The internet test first measures download and then
 * upload with two SpeedTestSocket instances, then runs a latency/jitter probe and a shell ping for
 * packet loss side by side. All results go into mutable activity fields that background threads
 * write and the main thread reads. A separate skip timer started in initData decides when to
 * leave, reads whatever those fields hold at that moment, shows the ad if it is enabled and starts
 * the matching result activity.
 */
package com.telberix.superwifi.ui.activity

import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import androidx.lifecycle.lifecycleScope
import com.android.lib_base.BaseApp
import com.android.lib_base.util.AnimUtil
import com.blankj.utilcode.util.NetworkUtils
import com.gyf.immersionbar.ImmersionBar
import com.telberix.superwifi.R
import com.telberix.superwifi.bean.SpeedResultAddressBean
import com.telberix.superwifi.bean.SpeedResultInternetBean
import com.telberix.superwifi.databinding.ActivitySpeedTestingBinding
import com.dalvano.lib_ad.util.AdUtil
import com.dalvano.lib_business.base.view.BaseActivity
import com.dalvano.lib_business.repository.BusinessRepository
import fr.bmartel.speedtest.SpeedTestReport
import fr.bmartel.speedtest.SpeedTestSocket
import fr.bmartel.speedtest.inter.ISpeedTestListener
import fr.bmartel.speedtest.model.SpeedTestError
import fr.bmartel.speedtest.model.UploadStorageType
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.InetAddress
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Des：测速 页面
 */
class SpeedTestingActivity : BaseActivity<ActivitySpeedTestingBinding>() {

    /**
     * Set once from the intent extra in initData. skipPage switches on it, and an unknown value
     * runs no test and opens no result page.
     */
    var speedTestingType: String = ""  // 界面类型
    /**
     * Kept as fields so onDestroy can force-stop any transfer still in flight.
     */
    val downloadTester = SpeedTestSocket()
    val uploadTester = SpeedTestSocket()
    /**
     * doWebTest or doVideoTest fills this with five entries whose time starts at 9999, the same
     * value used for an unreachable host. Each probe overwrites only its own entry, by index.
     */
    var addressList: MutableList<SpeedResultAddressBean> = arrayListOf()
    /**
     * pingAverage, jitter and packetLoss are written from testScope threads and read on the main
     * thread in skipPage. packetLoss holds only the text before the percent sign.
     */
    var pingAverage = 0.0f
    var jitter = 0.0f
    var packetLoss = "0"
    /**
     * Both listener callbacks set the two download fields from the same report, so they carry the
     * same rate.
     */
    var downloadSpeed = 0.0f
    var uploadSpeed = 0.0f
    var lastDownloadSpeed = 0.0f
    /**
     * One 10 s budget shared by the download and upload limits, the latency window in
     * tryInternetDelayAndShake and the longest wait in startSkipTimer.
     */
    var timeoutMillis = 10 * 1000 // 超时时间
    /**
     * Holds the running test so a restart or onDestroy can cancel it. Probes started with
     * lifecycleScope.async are children of lifecycleScope, not of this job, so cancelling it does
     * not stop them.
     */
    var testJob: Job? = null

    companion object {
        @JvmStatic
        fun start(context: Context?, type: String) {
            val intent = Intent(
                context ?: return,
                SpeedTestingActivity::class.java
            ).putExtra("EXTRA_SPEED_TESTING_TYPE", type)
            context?.startActivity(intent)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_speed_testing
    }

    /**
     * Consumes every back-key event, both press and release, so the user cannot leave mid-test.
     * The page closes only through skipPage calling finish.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // 拦截 返回键
        return if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            // 如果是返回键，直接处理
            true
        } else super.dispatchKeyEvent(event)
    }


    override fun initImmersionBar() {
        ImmersionBar.with(this).transparentStatusBar().statusBarDarkFont(false)
            .init()
    }

    override fun initData() {
        super.initData()
        // 类型
        speedTestingType = intent.getStringExtra("EXTRA_SPEED_TESTING_TYPE") ?: ""

        AnimUtil.play(binding.animView, "speed_testing")

        // The ad load starts before the timer, so that from 3 s on startSkipTimer can leave early
        // once the ad reports loaded.
        showInterstitialAd()
        startSkipTimer()
        when (speedTestingType) {
            "SPEED_TESTING_TYPE_WEB" -> doWebTest()
            "SPEED_TESTING_TYPE_VIDEO" -> doVideoTest()
            "SPEED_TESTING_TYPE_INTERNET" -> doInternetTest()
            else -> {}
        }
    }

    /**
     * Download and then upload run one after the other, since each withContext call suspends until
     * its block returns. Latency and packet loss then run concurrently on testScope, and the job
     * waits for both.
     */
    fun doInternetTest() {
        testJob?.cancel()
        testJob = lifecycleScope.launch {
            tryDownLoad()
            tryUpLoad()
            awaitAll(tryInternetDelayAndShake(), tryLoss())
        }
    }

    /**
     * Resets addressList to five video hosts and probes all of them at once. Each callback writes
     * the host's average time back into its own entry.
     */
    fun doVideoTest() {
        addressList.clear()
        addressList.add(
            SpeedResultAddressBean(
                "youtube.com", R.drawable.icon_speed_testing_youtube,
                R.string.speed_testing_video_name_youtube, 9999f
            )
        )
        addressList.add(
            SpeedResultAddressBean(
                "vimeo.com", R.drawable.icon_speed_testing_vimeo,
                R.string.speed_testing_video_name_vimeo, 9999f
            )
        )
        addressList.add(
            SpeedResultAddressBean(
                "www.kwai.com", R.drawable.icon_speed_testing_kwai,
                R.string.speed_testing_video_name_kwai, 9999f
            )
        )
        addressList.add(
            SpeedResultAddressBean(
                "myspace.com", R.drawable.icon_speed_test_myspace,
                R.string.speed_testing_video_name_myspace, 9999f
            )
        )
        addressList.add(
            SpeedResultAddressBean(
                "tiktok.com", R.drawable.icon_speed_testing_tiktok,
                R.string.speed_testing_video_name_tiktok, 9999f
            )
        )
        testJob?.cancel()
        testJob = lifecycleScope.launch {
            (0..<addressList.size).map {
                // Each tryAddressDelay call returns a Deferred right away, so map starts every
                // probe before awaitAll suspends on them.
                tryAddressDelay(addressList[it].address) { time ->
                    addressList[it].time = time.toFloat()
                }
            }.awaitAll()
        }
    }

    /**
     * Stops everything the page started: the test job, both socket transfers and the thread pool
     * behind testScope, whose threads would otherwise stay alive after the activity is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        testJob?.cancel()
        testJob = null
        downloadTester.forceStopTask()
        uploadTester.forceStopTask()
        testScope.close()
    }

    /**
     * Same flow as doVideoTest with five web hosts, whose results feed the WEB result page.
     */
    fun doWebTest() {
        addressList.clear()
        addressList.add(
            SpeedResultAddressBean(
                "Google.com", R.drawable.icon_speed_testing_google,
                R.string.speed_testing_web_name_google, 9999f
            )
        )
        addressList.add(
            SpeedResultAddressBean(
                "www.ask.com", R.drawable.icon_speed_testing_ask,
                R.string.speed_testing_web_name_ask, 9999f
            )
        )
        addressList.add(
            SpeedResultAddressBean(
                "baidu.com", R.drawable.icon_speed_testing_baidu,
                R.string.speed_testing_web_name_baidu, 9999f
            )
        )
        addressList.add(
            SpeedResultAddressBean(
                "www.yahoo.com", R.drawable.icon_speed_testing_yahoo,
                R.string.speed_testing_web_name_yahoo, 9999f
            )
        )
        addressList.add(
            SpeedResultAddressBean(
                "yandex.com", R.drawable.icon_speed_testing_yandex,
                R.string.speed_testing_web_name_yandex, 9999f
            )
        )

        testJob = lifecycleScope.launch {
            (0..<addressList.size).map {
                tryAddressDelay(addressList[it].address) { time ->
                    addressList[it].time = time.toFloat()
                }
            }.awaitAll()
        }
    }


    /**
     * Six threads cover the five parallel host probes of the web and video tests, each of which
     * blocks its thread inside isReachable. The internet test uses two of them.
     */
    val testScope = Executors.newFixedThreadPool(6).asCoroutineDispatcher()

    /**
     * 尝试 延迟
     */
    suspend fun tryAddressDelay(
        address: String,
        completeBlock: (time: Long) -> Unit
    ) = lifecycleScope.async(testScope) {
        // Keeps probing until the running average is above zero. For example, a first probe
        // measured at 0 ms gives an average of 0 and repeats, and a second at 12 ms gives 12 / 2 =
        // 6, which ends the loop. An unreachable result forces 9999 and also ends it.
        var delaySum = 0L
        var times = 0
        var averageResult = 0L
        try {
            // 重复测量，直到得到大于0的平均延迟
            do {
                // Cancellation is checked before each probe, because the blocking isReachable call
                // does not itself react to coroutine cancellation.
                if (!this.isActive) {
                    break
                }
                val start = System.currentTimeMillis()
                // Covers both the name lookup and a reachability test limited to 30 s, and the
                // elapsed time includes both. An unknown host throws into the catch below.
                val isReachable = InetAddress.getByName(address).isReachable(30 * 1000)
                delaySum += (System.currentTimeMillis() - start)
                times++
                averageResult = delaySum / times
                if (!isReachable) {
                    averageResult = 9999L
                }
            } while (averageResult <= 0)
        } catch (e: Exception) {
            e.printStackTrace()
            // A failed probe, such as an unknown host, counts as unreachable.
            averageResult = 9999L
        }
        // This is always called, even after cancellation or an exception. After cancellation the
        // value is whatever the last iteration left, which can be 0.
        completeBlock(averageResult)
    }

    /**
     * 尝试 下载
     */
    suspend fun tryDownLoad() = withContext(Dispatchers.IO) {
        // A listener is added on every call. Both callbacks store the transfer rate in bits per
        // second as a float, and errors leave the last stored values in place.
        downloadTester.addSpeedTestListener(object : ISpeedTestListener {
            override fun onCompletion(report: SpeedTestReport) {
                val latestSpeed = report.getTransferRateBit().toFloat()
                downloadSpeed = latestSpeed
                lastDownloadSpeed = latestSpeed
            }

            override fun onProgress(progress: Float, downloadReport: SpeedTestReport) {
                val latestSpeed = downloadReport.getTransferRateBit().toFloat()
                downloadSpeed = latestSpeed
                lastDownloadSpeed = latestSpeed
            }

            override fun onError(speedTestError: SpeedTestError, errorMessage: String) {

            }
        })
        // The URL is read from the app setting speed_download_url, with the given default, and the
        // download is limited to timeoutMillis.
        downloadTester.startFixedDownload(
            BaseApp.instance.setting("speed_download_url", "http://download.h2os.com/OnePlus8T/MP/OnePlus8THydrogen_15.H.19_OTA_0190_all_2011100104_d71268e8fd2942fd.zip"),
            timeoutMillis
        )
    }

    /**
     * 尝试 上传
     */
    suspend fun tryUpLoad() = withContext(Dispatchers.IO) {
        // Upload data is staged in file storage rather than in memory.
        uploadTester.setUploadStorageType(UploadStorageType.FILE_STORAGE)
        uploadTester.addSpeedTestListener(object : ISpeedTestListener {
            override fun onCompletion(report: SpeedTestReport) {
                uploadSpeed = report.getTransferRateBit().toFloat()
            }

            override fun onProgress(progress: Float, downloadReport: SpeedTestReport) {
                uploadSpeed = downloadReport.getTransferRateBit().toFloat()
            }

            override fun onError(speedTestError: SpeedTestError, errorMessage: String) {

            }
        })
        // Sends 1000000 octets to the speed_upload_url setting, with the given default, within
        // timeoutMillis. uploadSpeed follows each progress and completion report.
        uploadTester.startFixedUpload(BaseApp.instance.setting("speed_upload_url", "http://mock-server.example:3000/mock/11/v1/speed"), 1000000, timeoutMillis)
    }

    /**
     * 尝试 延迟和抖动
     */
    suspend fun tryInternetDelayAndShake() = lifecycleScope.async(testScope) {
        try {
            var delaySum = 0L
            var times = 0
            var averageResult = 0L
            // Results are reset first, so a run cancelled before its first probe reports zero ping
            // and zero jitter.
            pingAverage = 0.0f
            jitter = 0.0f
            var lowestDelay = -1L
            var highestDelay = -1L
            // 在一定时间间隔内发送一系列请求同时测量延迟...
            val endTime = System.currentTimeMillis() + timeoutMillis
            do {
                // On cancellation the coroutine returns early and keeps the values from the last
                // finished probe.
                if (!this.isActive) {
                    return@async
                }
                val start = System.currentTimeMillis()
                val isReachable = InetAddress.getByName("www.google.com").isReachable(30 * 1000)
                delaySum += (System.currentTimeMillis() - start)
                times++
                averageResult = delaySum / times

                val delay = System.currentTimeMillis() - start
                if (highestDelay < delay) highestDelay = delay
                // Jitter is the spread between the fastest and slowest probe. Delays of 40, 25 and
                // 60 ms give lowest 25, highest 60, jitter 35 and an average of 125 / 3 = 41 ms. A
                // 0 ms probe is replaced by the next one, since lowestDelay <= 0 counts as unset.
                if (lowestDelay <= 0 || lowestDelay > delay) lowestDelay = delay
                val shake = (highestDelay - lowestDelay)
                // Only the latest probe decides what is shown. An unreachable probe shows 9999
                // with no jitter, but a later reachable one restores the running average, which
                // still includes the slow probe's time.
                if (!isReachable) {
                    pingAverage = 9999.0f
                    jitter = 0.0f
                } else {
                    pingAverage = averageResult.toFloat()
                    jitter = shake.toFloat()
                }
            } while (endTime > System.currentTimeMillis())
        } catch (e: Exception) {
            e.printStackTrace()
            // A failed probe, such as an unknown host, counts as unreachable.
            pingAverage = 9999.0f
            jitter = 0.0f
        }
    }

    /**
     * 尝试 丢包
     */
    suspend fun tryLoss() = lifecycleScope.async(testScope) {
        // Reset first so that a run which finds no summary line reports 0.
        packetLoss = "0"
        var process: Process? = null
        val runtime = Runtime.getRuntime()
        // Any exception keeps the value found so far, and the finally block destroys the process
        // whether or not reading succeeded.
        try {
            // Sends 10 pings, each waiting at most 1 s for a reply, to the address from the
            // ping_target setting.
            process = runtime.exec("ping -c 10 -W 1 ${BaseApp.instance.setting("ping_target", "203.0.113.211")}")
            BufferedReader(InputStreamReader(process.inputStream)).let {
                var line: String?
                while (it.readLine().also { i -> line = i } != null) {
                    // 解析输出，获取ping结果
                    if (line!!.contains("packet loss")) {
                        // 从输出中提取丢包率数据
                        val lossRateString = line!!.split(" ").find { i -> i.contains("%") }
                        // For a line such as "10 packets transmitted, 9 received, 10% packet loss,
                        // time 9012ms" the token holding % is "10%", which gives "10". With no
                        // such token the value falls back to "0".
                        packetLoss = lossRateString?.split("%")?.firstOrNull() ?: "0"
                    }
                }
            }
        } catch (e: Exception) {
            // 异常时忽略，保留已得到的丢包率
        } finally {
            // 释放资源
            process?.destroy()
            runtime.gc()
        }
    }

    /**
     * Loads the ad only when the business switch allows it. startSkipTimer later checks whether it
     * has loaded, and runAfterAd shows it.
     */
    fun showInterstitialAd() {
        if (BusinessRepository.instance.isWifiInterEnabled()) {
            AdUtil.instance.getInterstitialAd()?.load(this@SpeedTestingActivity)
        }
    }

    /**
     * 跳过自动计时器
     */
    fun startSkipTimer() {
        // Polls every 100 ms on an IO thread. It leaves at timeoutMillis, or after 3 s if the ad
        // switch is on and the ad is loaded, then calls skipPage whether or not the tests have
        // finished. With the switch off it always waits the full 10 s.
        lifecycleScope.launch {
            // 启动协程的时间
            val startTime = System.currentTimeMillis()
            withContext(Dispatchers.IO) {
                do {
                    val currentTime = System.currentTimeMillis()
                    if (currentTime - startTime >= timeoutMillis) {
                        // 时间到
                        break
                    }
                    if (currentTime - startTime > 3 * 1000) {
                        // 超过3s且广告已加载，不再等待
                        if (BusinessRepository.instance.isWifiInterEnabled()) {
                            if (AdUtil.instance.getInterstitialAd()?.isLoaded() == true) {
                                break
                            }
                        }
                    }
                    // 每100毫秒检查一次时间
                    delay(100)
                } while (true)
                // skipPage moves to the main thread itself, so it can be called from inside this
                // IO block.
                skipPage()
            }
        }
    }

    /**
     * Every branch ends in block, which starts the next page and finishes this one. With the
     * switch off, block runs at once.
     */
    fun runAfterAd(block: () -> Unit) {
        if (BusinessRepository.instance.isWifiInterEnabled()) {
            // When ads are enabled, the block runs from the ad's show callback, or at once with no ad.
            AdUtil.instance.getInterstitialAd()
                ?.show(this@SpeedTestingActivity) {
                    block.invoke()
                } ?: block.invoke()
        } else {
            block.invoke()
        }
    }

    /**
     * Runs on the main thread because it starts activities and calls finish. Each branch leaves
     * through runAfterAd, and an unknown type does nothing, leaving the page open with back
     * blocked.
     */
    suspend fun skipPage() = withContext(Dispatchers.Main) {
        when (speedTestingType) {
            "SPEED_TESTING_TYPE_WEB" -> {
                runAfterAd {
                    // addressList is passed as it stands, so hosts whose probe has not completed
                    // still show their initial 9999.
                    AddressSpeedResultActivity.start(
                        this@SpeedTestingActivity,
                        "SPEED_RESULT_ADDRESS_TYPE_WEB",
                        addressList
                    )
                    finish()
                }
            }

            "SPEED_TESTING_TYPE_VIDEO" -> {
                runAfterAd {
                    AddressSpeedResultActivity.start(
                        this@SpeedTestingActivity,
                        "SPEED_RESULT_ADDRESS_TYPE_VIDEO",
                        addressList
                    )
                    finish()
                }
            }

            "SPEED_TESTING_TYPE_INTERNET" -> {
                // Network types other than the five listed map to an empty name.
                val networkName = when (NetworkUtils.getNetworkType()) {
                    NetworkUtils.NetworkType.NETWORK_WIFI -> "WiFi"
                    NetworkUtils.NetworkType.NETWORK_5G -> "5g"
                    NetworkUtils.NetworkType.NETWORK_4G -> "4g"
                    NetworkUtils.NetworkType.NETWORK_3G -> "3g"
                    NetworkUtils.NetworkType.NETWORK_2G -> "2g"
                    else -> ""
                }
                // The bean is built before the ad shows, so its numbers are fixed here. Later
                // writes from probes still running do not reach the result page.
                val resultBean = SpeedResultInternetBean(
                    1202,
                    networkName,
                    System.currentTimeMillis(),
                    lastDownloadSpeed,
                    downloadSpeed,
                    uploadSpeed,
                    pingAverage,
                    jitter,
                    packetLoss
                )
                runAfterAd {
                    InternetSpeedResultActivity.start(this@SpeedTestingActivity, resultBean)
                    finish()
                }
            }

            else -> {}
        }
    }


}
