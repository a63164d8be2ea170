/*
 * Builds the Wi-Fi tools screen: four tool tiles plus history and internet speed buttons, all
 * wired in initData. Tapping a tile first asks SpeedHistoryStore and the business repository
 * whether a reward is required. If one is, checkWatchVideoTip shows a tip dialog, whose confirm
 * opens the loading dialog, whose confirm calls showRewardedAd. Whatever Boolean then reaches the
 * tile's callback, the tool screen opens, and only true stores the current time as that tool's
 * reward time. The two dialog fields are created in initData and must exist before this chain
 * runs.
 */
package com.telberix.superwifi.ui.fragment

import androidx.lifecycle.lifecycleScope
import com.android.lib_base.util.ImageLoader
import com.android.lib_base.util.TimeUtil
import com.gyf.immersionbar.ImmersionBar
import com.telberix.superwifi.R
import com.telberix.superwifi.databinding.FragmentWifiToolBinding
import com.telberix.superwifi.model.SpeedHistoryStore
import com.telberix.superwifi.ui.activity.MainActivity
import com.telberix.superwifi.ui.activity.SpeedHistoryResultActivity
import com.telberix.superwifi.ui.activity.SpeedTestingActivity
import com.telberix.superwifi.ui.activity.WifiDetailActivity
import com.telberix.superwifi.ui.activity.WifiScanLoadingActivity
import com.telberix.superwifi.ui.dialog.RewardedLoadingDialog
import com.telberix.superwifi.ui.dialog.WatchVideoTipDialog
import com.dalvano.lib_ad.util.RewardedAdManager
import com.dalvano.lib_business.base.view.BaseDialogFragment
import com.dalvano.lib_business.base.view.BaseFragment
import com.dalvano.lib_business.repository.BusinessRepository
import ext.singleClick
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WifiToolFragment : BaseFragment<FragmentWifiToolBinding>() {

    companion object {
        fun newInstance(): WifiToolFragment {
            return WifiToolFragment()
        }
    }

    /**
     * Null until initData fills it; while null, checkWatchVideoTip with required true shows
     * nothing and never calls its block.
     */
    var watchVideoTipDialog: WatchVideoTipDialog? = null
    var rewardedLoadingDialog: RewardedLoadingDialog? = null

    /**
     * Fills the icon and label of each of the four tiles; initData calls it before attaching the
     * click handlers.
     */
    private fun setupItems() {
        ImageLoader.loadResource(context, R.drawable.icon_wifi_tool_item_nearby, binding.itemNearby.itemIcon)
        binding.itemNearby.itemName.text = getString(R.string.wifi_tool_main_item_name_nearby)

        ImageLoader.loadResource(context, R.drawable.icon_wifi_tool_item_wifi_check, binding.itemWifiCheck.itemIcon)
        binding.itemWifiCheck.itemName.text = getString(R.string.wifi_tool_main_item_name_wifi_check)

        ImageLoader.loadResource(context, R.drawable.icon_wifi_tool_item_video_speed, binding.itemVideoSpeed.itemIcon)
        binding.itemVideoSpeed.itemName.text = getString(R.string.wifi_tool_main_item_name_video_speed)

        ImageLoader.loadResource(context, R.drawable.icon_wifi_tool_item_web_speed, binding.itemWebSpeed.itemIcon)
        binding.itemWebSpeed.itemName.text = getString(R.string.wifi_tool_main_item_name_web_speed)
    }

    // Invokes block(true) once the rewarded ad grants its reward, block(false) if no ad is ready
    fun showRewardedAd(block: (Boolean) -> Unit) {
        // launchWhenResumed suspends until the fragment is resumed, so a request made while paused
        // runs only after the user returns.
        lifecycleScope.launchWhenResumed {
            withContext(Dispatchers.Main) {
                val adApi = RewardedAdManager.getAd()
                if (adApi != null && adApi.isLoaded()) {
                    // The ad is looked up again here; if this second lookup gives null, neither
                    // branch calls block.
                    RewardedAdManager.getAd()?.show(activity) {
                        // block(true) runs only from the ad's show callback, so the outcome
                        // depends on RewardedAdManager invoking it.
                        block(true)
                    }
                } else {
                    block(false)
                }
            }
        }
    }

    fun showRewardedLoadingDialog(block: (Boolean) -> Unit) {
        // The listener is set again on each call, so the block from the latest tap is the one
        // handed to showRewardedAd.
        rewardedLoadingDialog?.setOnDialogListener(object : BaseDialogFragment.OnDialogListener {
            // Dismissing leaves block uncalled, so the tool screen does not open.
            override fun onDismiss() {

            }

            override fun onConfirm(data: Any?) {
                showRewardedAd(block)
            }
        })
        rewardedLoadingDialog?.showDialog(childFragmentManager)
    }

    // When a reward is required, asks the user to watch a video first; otherwise continues unrewarded
    fun checkWatchVideoTip(required: Boolean, block: (Boolean) -> Unit) {
        if (required) {
            // As in the loading dialog, dismissing the tip dialog ends the chain without calling
            // block.
            watchVideoTipDialog?.setOnDialogListener(object : BaseDialogFragment.OnDialogListener {
                override fun onDismiss() {

                }

                override fun onConfirm(data: Any?) {
                    showRewardedLoadingDialog(block)
                }
            })
            watchVideoTipDialog?.showDialog(childFragmentManager)
        } else {
            // With no reward needed, block(false) runs at once, so the tool opens without storing
            // a reward time.
            block(false)
        }
    }

    override fun initImmersionBar() {
        super.initImmersionBar()
        // titleBar pads the title layout by the status bar height so it sits below the transparent
        // bar, and statusBarDarkFont(false) keeps the bar's icons light.
        ImmersionBar.with(this)
            .transparentStatusBar()
            .titleBar(binding.titleLayout)
            .statusBarDarkFont(false)
            .init()
    }

    override fun initData() {
        super.initData()

        setupItems()

        // Created here, before the click handlers below, which are this class's only callers of
        // checkWatchVideoTip.
        watchVideoTipDialog = WatchVideoTipDialog.getInstance(childFragmentManager)
        rewardedLoadingDialog = RewardedLoadingDialog.getInstance(childFragmentManager)

        binding.historyButton.singleClick {
            SpeedHistoryResultActivity.launch(context)
        }

        binding.speedButton.singleClick {
            // The internet speed test is never gated by a reward.
            SpeedTestingActivity.start(
                context,
                "SPEED_TESTING_TYPE_INTERNET"
            )
        }

        // The cast throws ClassCastException if the host activity is not MainActivity, and the
        // reward check runs only inside the permission callback.
        binding.itemNearby.itemLayout.singleClick {
            (activity as MainActivity).requestLocationPermission {
                // Both conditions must hold: if the store says a reward is due but rewarded ads
                // are disabled, required is false and the scan opens directly.
                val required = SpeedHistoryStore.isNearbyRewardRequired() &&
                        BusinessRepository.instance.isWifiRewardedEnabled()
                checkWatchVideoTip(required) { rewarded ->
                    if (rewarded) {
                        // Stored only when the ad granted its reward; a missing ad yields false,
                        // so the scan still opens but no time is saved.
                        SpeedHistoryStore.setNearbyRewardTime(TimeUtil.currentTime())
                    }
                    WifiScanLoadingActivity.launch(context)
                }
            }
        }
        binding.itemWifiCheck.itemLayout.singleClick {
            (activity as MainActivity).requestLocationPermission {
                val required = SpeedHistoryStore.isWifiCheckRewardRequired() &&
                        BusinessRepository.instance.isWifiRewardedEnabled()
                checkWatchVideoTip(required) { rewarded ->
                    if (rewarded) {
                        SpeedHistoryStore.setWifiCheckRewardTime(TimeUtil.currentTime())
                    }
                    WifiDetailActivity.start(context)
                }
            }
        }
        // The video and web speed tiles skip the location permission step and go straight to the
        // reward check.
        binding.itemVideoSpeed.itemLayout.singleClick {
            val required = SpeedHistoryStore.isVideoSpeedRewardRequired() &&
                    BusinessRepository.instance.isWifiRewardedEnabled()
            checkWatchVideoTip(required) { rewarded ->
                if (rewarded) {
                    SpeedHistoryStore.setVideoSpeedRewardTime(TimeUtil.currentTime())
                }
                SpeedTestingActivity.start(
                    context,
                    "SPEED_TESTING_TYPE_VIDEO"
                )
            }
        }
        // Same flow as the video tile, differing only in the store methods used and the
        // SPEED_TESTING_TYPE_WEB type passed on.
        binding.itemWebSpeed.itemLayout.singleClick {
            val required = SpeedHistoryStore.isWebSpeedRewardRequired() &&
                    BusinessRepository.instance.isWifiRewardedEnabled()
            checkWatchVideoTip(required) { rewarded ->
                if (rewarded) {
                    SpeedHistoryStore.setWebSpeedRewardTime(TimeUtil.currentTime())
                }
                SpeedTestingActivity.start(
                    context,
                    "SPEED_TESTING_TYPE_WEB"
                )
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_wifi_tool
    }
}
