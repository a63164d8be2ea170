/*
 * Shows a full-width, dimmed loading dialog that plays the "fq_loading" animation. Callers get the
 * dialog from getInstance, call showDialog to display it and call dismissDialog to close it.
 * getInstance and showDialog use the same tag string, so getInstance hands back the instance
 * already added under that tag instead of making a second one.
 */
package com.telberix.superwifi.ui.dialog

import androidx.fragment.app.FragmentManager
import com.android.lib_base.util.AnimUtil
import com.telberix.superwifi.R
import com.telberix.superwifi.databinding.DialogFqLoadingLayoutBinding
import com.dalvano.lib_business.base.view.BaseDialogFragment

class FQLoadingDialog : BaseDialogFragment<DialogFqLoadingLayoutBinding>() {

    companion object {
        fun getInstance(fragmentManager: FragmentManager): FQLoadingDialog {
            var dialog: FQLoadingDialog
            if (fragmentManager.findFragmentByTag("FQLoadingDialog") != null) {
                dialog = fragmentManager.findFragmentByTag("FQLoadingDialog") as FQLoadingDialog
            } else {
                dialog = FQLoadingDialog()
            }
            // These options are applied again on every call, even to a reused instance, so
            // outside-touch and back-key cancelling stay off.
            dialog.setOutCancel(false).setDimBackground(true).setFullWidth(true).setBackCancel(false)
            return dialog
        }
    }

    override fun initView() {
        super.initView()
        AnimUtil.play(getBinding().ivLoading,"fq_loading")
    }

    override fun getLayoutId(): Int {
        return R.layout.dialog_fq_loading_layout
    }

    fun dismissDialog() {
        safeDismiss()
    }

    fun showDialog(fragmentManager: FragmentManager) {
        show(fragmentManager, "FQLoadingDialog")
    }
}
