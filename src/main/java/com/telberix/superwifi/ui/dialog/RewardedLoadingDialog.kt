/*
 * Shows a loading dialog while a rewarded ad loads, then closes itself and calls the listener's
 * onConfirm with null. initView starts the load on the main dispatcher and attaches an ad listener
 * that reloads from a second ad unit on failure. It then polls once a second on the IO dispatcher
 * until the ad reports loaded, ten polls have passed or the wifi rewarded feature is off.
 * onConfirm fires in every one of these cases, so a caller cannot tell from it alone whether an ad
 * is ready.
 */
package com.telberix.superwifi.ui.dialog

import ads.AdListener
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import com.android.lib_base.util.AnimUtil
import com.telberix.superwifi.R
import com.telberix.superwifi.databinding.DialogRewardedLoadingLayoutBinding
import com.dalvano.lib_ad.util.RewardedAdManager
import com.dalvano.lib_business.base.view.BaseDialogFragment
import com.dalvano.lib_business.repository.BusinessRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RewardedLoadingDialog : BaseDialogFragment<DialogRewardedLoadingLayoutBinding>() {

    companion object {
        fun getInstance(fragmentManager: FragmentManager): RewardedLoadingDialog {
            var dialog: RewardedLoadingDialog
            if (fragmentManager.findFragmentByTag("RewardedLoadingDialog") != null) {
                dialog = fragmentManager.findFragmentByTag("RewardedLoadingDialog") as RewardedLoadingDialog
            } else {
                dialog = RewardedLoadingDialog()
            }
            dialog.setOutCancel(false).setDimBackground(true).setFullWidth(true).setBackCancel(false)
            return dialog
        }
    }

    override fun initView() {
        super.initView()
        AnimUtil.play(getBinding().ivLoading,"rewarded_loading")
        // The coroutine runs in the fragment's lifecycleScope, so destroying the dialog cancels it
        // and makes isActive false, which ends the loop without calling the listener.
        lifecycleScope.launch(){
            withContext(Dispatchers.Main) {
                RewardedAdManager.setAdUnitId("ca-app-pub-0000000000000000/1111111111").load()
                RewardedAdManager.getAd()?.setAdListener(object :
                    AdListener() {
                    override fun onLoaded() {
                    }
                    // Fall back to another ad unit when loading fails
                    override fun onLoadFailed(message: String?, code: Int?) {
                        RewardedAdManager.setAdUnitId("ca-app-pub-0000000000000000/2222222222").load()
                    }

                    override fun onClosed() {
                    }
                })
            }
            withContext(Dispatchers.IO){
                // Wait up to ten seconds for the ad to become ready
                var i = 0
                while (isActive) {
                    // If the feature is disabled, this check fails on the first pass and the
                    // dialog closes at once. Otherwise, for example, an ad that finishes loading
                    // just before the fourth check leaves i at 3, and the loop exits on that pass.
                    // An ad that never loads exits once i reaches 10, about ten seconds in.
                    if(i < 10 && BusinessRepository.instance.isWifiRewardedEnabled()) {
                        if (RewardedAdManager.getAd()?.isLoaded() != true) {
                            i++
                            delay(1000L)
                            continue
                        }
                    }
                    safeDismiss()
                    getListener()?.onConfirm(null)
                    break
                }
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.dialog_rewarded_loading_layout
    }


    fun dismissDialog() {
        safeDismiss()
    }

    fun showDialog(fragmentManager: FragmentManager) {
        show(fragmentManager, "RewardedLoadingDialog")
    }
}
