/*
 * Shows the Wi-Fi scan results passed in the intent, with their count in the subtitle. Tapping a
 * row opens the content dialog. Confirming it opens the edit dialog for that network, unless that
 * network is the one currently connected. A save that reports success closes this screen. Tapping
 * the title text opens the scanning screen again and closes this one, and both dialogs are created
 * once in initView and reused for every tap.
 */
package com.telberix.superwifi.ui.activity

import android.content.Context
import android.content.Intent
import android.net.wifi.ScanResult
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.blankj.utilcode.util.ToastUtils
import com.gyf.immersionbar.ImmersionBar
import com.telberix.superwifi.R
import com.telberix.superwifi.databinding.ActivityWifiResultBinding
import com.telberix.superwifi.ui.adapter.WifiResultAdapter
import com.telberix.superwifi.ui.dialog.WifiContentDialog
import com.telberix.superwifi.ui.dialog.WifiEditDialog
import com.telberix.superwifi.util.WifiHelper
import com.dalvano.lib_business.base.view.BaseActivity
import com.dalvano.lib_business.base.view.BaseDialogFragment
import ext.singleClick
import kotlin.jvm.JvmStatic

class WifiResultActivity : BaseActivity<ActivityWifiResultBinding>() {

    var results = mutableListOf<ScanResult>()
    var adapter: WifiResultAdapter? = null
    var contentDialog : WifiContentDialog ? = null
    var editDialog : WifiEditDialog? = null

    override fun initImmersionBar() {
        ImmersionBar.with(this).transparentStatusBar().titleBar(getBinding().topTitleLayout.titleBar).statusBarDarkFont(false).init()
    }

    override fun initView() {
        super.initView()

        // The key must match the one used in launch; if the extra is missing, results stays empty
        // and the subtitle shows 0.
        val list = intent.getParcelableArrayListExtra<ScanResult>("EXTRA_WIFI_RESULT_LIST")
        list?.let {
            results.addAll(it)
        }
        // Both dialogs are obtained once, before the list is built, so every item click reuses the
        // same instances.
        contentDialog = WifiContentDialog.show(supportFragmentManager)
        editDialog = WifiEditDialog.show(supportFragmentManager)
        getBinding().subtitleText.text = results.size.toString()
        setupRecyclerView()

        getBinding().topTitleLayout.closeButton.setOnClickListener { this.onCloseClick(it) }
        //再次扫描跳转到扫描页
        getBinding().titleText.singleClick {
            WifiScanLoadingActivity.launch(this)
            finish()
        }
    }

    fun setupRecyclerView() {
        // The adapter gets the same results list that was filled from the intent above.
        adapter = WifiResultAdapter(results)
        getBinding().resultList.layoutManager = LinearLayoutManager(this)
        getBinding().resultList.isNestedScrollingEnabled = false
        getBinding().resultList.adapter = adapter
        adapter?.setOnItemClickListener(object : WifiResultAdapter.ItemClickListener{
            override fun onItemClick(position: Int, item: ScanResult) {
                //显示弹窗
                contentDialog?.setOnDialogListener(object : BaseDialogFragment.OnDialogListener {
                    override fun onConfirm(data: Any?) {
                        showEditDialog(item)
                    }

                    override fun onDismiss() {}
                })
                contentDialog?.showResult(supportFragmentManager,item)
            }
        })
    }



    fun showEditDialog(item: ScanResult) {
        //如果是当前连接的网络
        if (item.BSSID ==  WifiHelper.wifiManager().connectionInfo.bssid) {
            ToastUtils.showShort(getString(R.string.dialog_wifi_edit_toast_fail))
            return
        }
        editDialog?.showEdit(supportFragmentManager,item)
        editDialog?.setSaveListener(object : WifiEditDialog.SaveListener{
            override fun onResult(saveStatus: Boolean) {
                // A failed save (false) leaves the list screen open.
                if(saveStatus) finish()
            }
        })
    }


    private fun onCloseClick(view: View) {
        finish()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_wifi_result
    }

    companion object {
        @JvmStatic
        fun launch(context: Context?, resultList: MutableList<ScanResult>) {
            // The entries are copied into an ArrayList because putParcelableArrayListExtra only
            // accepts that type.
            val mList = arrayListOf<ScanResult>()
            mList.addAll(resultList)
            // With a null context nothing is started.
            context?.startActivity(Intent(context, WifiResultActivity::class.java).putParcelableArrayListExtra(
                "EXTRA_WIFI_RESULT_LIST", mList))
        }
    }

}
