/*
 * Asks the user whether to watch a video and reports the choice through the base dialog's
 * listener. Both buttons close the dialog first. The close icon then calls onDismiss, and the
 * watch button calls onConfirm with null. getInstance returns any dialog already added under the
 * same tag that showDialog uses.
 */
package com.telberix.superwifi.ui.dialog

import androidx.fragment.app.FragmentManager
import com.telberix.superwifi.R
import com.telberix.superwifi.databinding.DialogWatchVideoTipLayoutBinding
import com.dalvano.lib_business.base.view.BaseDialogFragment
import ext.singleClick

class WatchVideoTipDialog : BaseDialogFragment<DialogWatchVideoTipLayoutBinding>() {

    companion object {
        fun getInstance(fragmentManager: FragmentManager): WatchVideoTipDialog {
            var dialog: WatchVideoTipDialog
            if (fragmentManager.findFragmentByTag("WatchVideoTipDialog") != null) {
                dialog = fragmentManager.findFragmentByTag("WatchVideoTipDialog") as WatchVideoTipDialog
            } else {
                dialog = WatchVideoTipDialog()
            }
            // The margin is set again on every getInstance call, including when an existing
            // instance is reused.
            dialog.setMargin(30)
            return dialog
        }
    }

    override fun initListener() {
        super.initListener()
        getBinding().ivClose.singleClick{
            safeDismiss()
            getListener()?.onDismiss()
        }
        getBinding().tvWatch.singleClick{
            safeDismiss()
            getListener()?.onConfirm(null)
        }
    }

    override fun initView() {
        super.initView()

    }

    override fun getLayoutId(): Int {
        return R.layout.dialog_watch_video_tip_layout
    }

    fun dismissDialog() {
        safeDismiss()
    }

    fun showDialog(fragmentManager: FragmentManager) {
        show(fragmentManager, "WatchVideoTipDialog")
    }
}
