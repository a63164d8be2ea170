/*
 * Runs the launch splash. initData optionally starts an ad load that falls back through three unit
 * ids, then starts a progress animation and a config request. The config request and the progress
 * flow share state through configLoaded and reloadEnabled. Progress moves at 120 ms a step until
 * the config has arrived and, when ads are enabled, the ad reports loaded; it then races to the
 * end. On completion it shows the ad if there is one, then opens MainActivity and finishes.
 */
package com.telberix.superwifi.ui.activity

import ads.AdListener
import ads.AdUnit
import android.content.Intent
import androidx.lifecycle.lifecycleScope
import com.alibaba.android.arouter.facade.annotation.Route
import com.blankj.utilcode.util.AppUtils
import com.gyf.immersionbar.ImmersionBar
import com.telberix.superwifi.R
import com.telberix.superwifi.databinding.ActivityGuideBinding
import com.dalvano.lib_ad.util.AdHelper
import com.dalvano.lib_business.base.view.BaseActivity
import com.dalvano.lib_business.repository.BusinessRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach

/**
 * Registered under this route path, which does not match the class name, so routing must use this
 * exact string.
 */
@Route(path = "/app/WelcomeActivity")
class GuideActivity : BaseActivity<ActivityGuideBinding>() {

    override fun getLayoutId(): Int {
        return R.layout.activity_guide
    }

    /**
     * The ad chain, the progress flow and the config request are all started here, with no waiting
     * between them; the progress flow is what later reads their results.
     */
    override fun initData() {
        super.initData()
        if (BusinessRepository.instance.isGuideOpenEnabled()) {
            // When an ad unit fails to load, fall back to the next one
            val adHelper: AdHelper = AdHelper.instance
            var ad: AdUnit? = adHelper.setAdUnitId("ca-app-pub-0000000000000000/0000000001")
            ad?.load(this)
            ad = adHelper.getAd()
            // The listener goes on the unit that getAd returns after load has already started.
            ad?.setAdListener(object : AdListener() {
                override fun onLoadFailed(message: String?, code: Int?) {
                    val adHelper: AdHelper = AdHelper.instance
                    var ad: AdUnit? = adHelper.setAdUnitId("ca-app-pub-0000000000000000/0000000002")
                    ad?.load(this@GuideActivity)
                    ad = adHelper.getAd()
                    ad?.setAdListener(object : AdListener() {
                        override fun onLoadFailed(message: String?, code: Int?) {
                            val adHelper: AdHelper = AdHelper.instance
                            var ad: AdUnit? = adHelper.setAdUnitId("ca-app-pub-0000000000000000/0000000003")
                            ad?.load(this@GuideActivity)
                            ad = adHelper.getAd()
                            ad?.setAdListener(object : AdListener() {
                                override fun onLoadFailed(message: String?, code: Int?) {
                                    // The last unit reloads once, and only while reloadEnabled is
                                    // true; the first failed config request in getAppConfig also
                                    // sets that flag to false.
                                    if (reloadEnabled) {
                                        // This reloads whatever unit the helper currently holds,
                                        // which after the chain above is the third one. Clearing
                                        // the listener first means a further failure triggers
                                        // nothing more.
                                        val ad = AdHelper.instance.getAd()
                                        ad?.setAdListener(null)
                                        ad?.load(this@GuideActivity)
                                    }
                                }

                                override fun onLoaded() {
                                }

                                override fun onClosed() {
                                }
                            })
                        }

                        override fun onLoaded() {
                        }

                        override fun onClosed() {
                        }
                    })
                }

                override fun onLoaded() {
                }

                override fun onClosed() {
                }
            })
        }
        // The skip flow must start before any config result can arrive, because it polls
        // configLoaded on each step rather than waiting on a callback.
        initSkipListener()
        getAppConfig()
    }


    /**
     * Shared by the config retry and the last ad fallback, so a single failed config request also
     * turns off the ad reload.
     */
    var reloadEnabled = true
    fun getAppConfig() {

        // The block does not start until the activity is resumed. The retry from onFail launches a
        // new block of its own.
        lifecycleScope.launchWhenResumed {
            // Reset on every attempt, including the retry, so the progress bar keeps its slow pace
            // until the retry has finished.
            configLoaded = false
            // The version name, not a numeric code, is what gets posted.
            val versionCode = AppUtils.getAppVersionName()
            BusinessRepository.instance.postAppConfig(versionCode, onSuccess = { response ->
                configLoaded = true
                BusinessRepository.instance.setAppConfig(response)
            }, onFail = {
                // Retry once, then give up and let the splash continue
                if (reloadEnabled) {
                    reloadEnabled = false
                    getAppConfig()
                } else {
                    // Setting this after a second failure lets the splash finish even without any
                    // config.
                    configLoaded = true
                }
            })
        }


    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // The default back handling runs first; the home intent then puts the launcher in front.
        // Any failure to start it is ignored.
        super.onBackPressed()
        try {
            val intent = Intent(Intent.ACTION_MAIN)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            intent.addCategory(Intent.CATEGORY_HOME)
            startActivity(intent)
        } catch (e: Exception) {

        }
    }

    override fun initImmersionBar() {
        ImmersionBar.with(this)
                .transparentStatusBar()
                .statusBarDarkFont(false)
                .init()
    }

    override fun initView() {
        super.initView()

    }

    override fun initListeners() {
    }


    /**
     * Written by the config callbacks and read by the progress flow on the IO dispatcher.
     */
    var configLoaded = false
    fun initSkipListener() {
        // The worst case, with no config and no loaded ad, is 100 steps × 120 ms = 12 s. If the
        // config and ad are ready at step 40, the splash takes about 41 × 120 ≈ 4.9 s, plus 59
        // more steps of 1 ms each.
        var delayTime = 120L
        flow {
            for (progress in 0..99) {
                // Once the config is in (and the ad is ready), finish the remaining progress quickly
                if (progress > 30 && delayTime != 1L) {
                    // Once delayTime reaches 1, the outer check stops these lookups and the fast
                    // pace is never undone.
                    if (configLoaded) {
                        if (BusinessRepository.instance.isGuideOpenEnabled()) {
                            val ad = AdHelper.instance.getAd()
                            if (ad != null && ad.isLoaded()) {
                                delayTime = 1L
                            }
                        } else {
                            // With ads off, the config alone is enough to speed up.
                            delayTime = 1L
                        }
                    }
                }
                delay(delayTime)
                emit(progress)
            }
        }.flowOn(Dispatchers.IO)
                .onEach { progress ->
                    runOnUiThread {
                        // The last value emitted is 99, because the range stops there.
                        getBinding().progressBar.progress = progress
                    }
                }.onCompletion { cause ->
                    // onCompletion also runs if the flow fails, so navigation can happen without
                    // all 100 steps. A flow cancelled with the destroyed splash navigates nowhere.
                    if (cause is CancellationException) return@onCompletion
                    runOnUiThread {
                        // With ads enabled, MainActivity starts from the ad's show callback.
                        // Otherwise, or with no ad unit, it starts right away.
                        runWithAd {
                            MainActivity.launch(this@GuideActivity)
                            this@GuideActivity.finish()
                        }
                    }
                }.launchIn(lifecycleScope)
    }

    /**
     * The block runs exactly once in each branch: from the ad's show callback, or at once when ads
     * are off or getAd returns null.
     */
    fun runWithAd(block: () -> Unit) {
        if (BusinessRepository.instance.isGuideOpenEnabled()) {
            val ad = AdHelper.instance.getAd()
            if (ad != null) {
                ad.show(this) {
                    block()
                }
            } else {
                block()
            }
        } else {
            block()
        }
    }

}
