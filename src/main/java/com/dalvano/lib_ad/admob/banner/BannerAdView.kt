package com.dalvano.lib_ad.admob.banner

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.dalvano.lib_ad.util.AdUnitIds
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

 class BannerAdView(mContext: Context, attrs: AttributeSet?) : FrameLayout(mContext, attrs),
    LifecycleObserver, LifecycleOwner, CoroutineScope {
    private val scope = MainScope()
    var parentView: View? = null
    private var visible = false

    var mContext: Context = mContext
    private var refreshing = false
    private var adView: AdView ?= null
    private var sequence = 0
    //当应用处于前台时刷新广告的任务
    var delayRefreshJob: Job?= null


    private val lifecycleRegistry: LifecycleRegistry = LifecycleRegistry(this)

    /**
     * Any pending refresh is cancelled first, so at most one delayed callback is outstanding.
     */
    fun delayRefreshAd(block: (Boolean) -> Unit) {
        delayRefreshJob?.cancel()
        delayRefreshJob = launch {
            withContext(Dispatchers.IO) {
                // 刷新间隔，为0时回调不再触发下一次刷新
                val refreshInterval = 0L
                delay(refreshInterval)


                withContext(Dispatchers.Main) {
                    // The callback runs only once this view's own lifecycle is RESUMED, which
                    // happens while its window is visible. Detaching drops the pending callback.
                    lifecycleScope.launchWhenResumed {
                        block(refreshInterval > 0)
                    }
                }
            }
        }
    }

    fun loadAd(adId: String) {
        visibility = VISIBLE
        // Each load destroys the previous AdView and replaces it with a new one.
        adView?.destroy()
        removeAllViews()
        adView = AdView(context)
        adView?.adUnitId = adId
        addView(adView)
        updateAdSize()
    }

    fun updateAdSize() {

        val adRequest = AdRequest.Builder().build()

        val displayMetrics = resources.displayMetrics

        // The width is in dp for the adaptive size. For example, 1080 px at density 2.75 gives
        // 392.
        val adWidth = (displayMetrics.widthPixels / displayMetrics.density).toInt()
        adView?.adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(mContext, adWidth)


        adView?.loadAd(adRequest)

    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        lifecycleRegistry.currentState = Lifecycle.State.CREATED
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The lifecycle and both scopes stay usable for a re-attach; only the pending work is
        // dropped, so refreshing is cleared with it.
        lifecycleRegistry.currentState = Lifecycle.State.CREATED
        lifecycleScope.coroutineContext.cancelChildren()
        refreshing = false
        // delayRefreshJob was launched in this scope, so cancelling the scope's children also stops it.
        coroutineContext.cancelChildren()
        delayRefreshJob?.cancel()
    }

    override val lifecycle: Lifecycle
        get() = lifecycleRegistry

    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

     override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // A follow-up refresh is chained only while this flag is true.
        this.visible = visibility == View.VISIBLE
    }

    override fun onWindowVisibilityChanged(visibility:Int){
        super.onWindowVisibilityChanged(visibility)
        when(visibility){
            View.VISIBLE -> {
                lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
                lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
            }
            View.INVISIBLE,View.GONE ->{
                lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
                lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
            }
        }
    }

    fun refreshAd() {
        // The flag stays set until the delayed callback clears it, which happens only when the
        // view is resumed, or until the view is detached. Any calls before then are ignored.
        if (refreshing) {
            return
        }
        refreshing = true

        // The delay is scheduled before the load starts, so the interval counts from the request.
        delayRefreshAd { shouldRefresh ->
            refreshing = false
            if (visible && shouldRefresh) {
                refreshAd()
            }
        }

        loadAd(AdUnitIds.BANNER)
    }

}
