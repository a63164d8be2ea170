/*
 * Shows a titled list of speed-test results for single addresses. A caller uses start to pack a
 * type string and a copy of the results into intent extras. initData reads both back, sets up the
 * back button, picks the title from the type and then builds the list. The adapter is handed
 * addressList itself, so the extras must be copied in before setupRecyclerView runs.
 */
package com.telberix.superwifi.ui.activity

import android.content.Context
import android.content.Intent

import androidx.recyclerview.widget.LinearLayoutManager

import com.gyf.immersionbar.ImmersionBar
import com.telberix.superwifi.R
import com.telberix.superwifi.bean.SpeedResultAddressBean
import com.telberix.superwifi.databinding.ActivityAddressSpeedResultBinding
import com.telberix.superwifi.ui.adapter.AddressSpeedResultAdapter
import com.dalvano.lib_business.base.view.BaseActivity

import ext.singleClick

/**
 * 网页／短视频测速结果展示界面 用于显示具体地址的网络测速结果 根据传入的地址类型显示标题 包含标题栏和可滚动的地址列表
 */
class AddressSpeedResultActivity : BaseActivity<ActivityAddressSpeedResultBinding>() {

    companion object {
        @JvmStatic
        fun start(context: Context?, type: String, resultList: List<SpeedResultAddressBean>) {
            // The results are copied into an ArrayList because putParcelableArrayListExtra accepts
            // only that type.
            val list = ArrayList<SpeedResultAddressBean>().apply {
                addAll(resultList)
            }
            // A null context ends the call here, before any intent is built.
            val intent = Intent(context ?: return, AddressSpeedResultActivity::class.java)
                .putExtra("EXTRA_SPEED_RESULT_ADDRESS_TYPE", type)
                .putParcelableArrayListExtra("EXTRA_SPEED_RESULT_ADDRESS_LIST", list)
            context?.startActivity(intent)
        }
    }

    /**
     * This stays empty when the type extra is missing, which gives a blank title.
     */
    var addressType: String = ""
    /**
     * This list is filled only once, in initData, and the adapter holds this same object.
     */
    var addressList: MutableList<SpeedResultAddressBean> = ArrayList()

    /**
     * 地址结果列表适配器
     */
    var adapter: AddressSpeedResultAdapter? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_address_speed_result
    }

    override fun initImmersionBar() {
        ImmersionBar.with(this).transparentStatusBar().titleBar(getBinding().includeTitle.viewStatusBar).statusBarDarkFont(false).init()
    }

    override fun initData() {
        super.initData()

        // These keys must match the ones written in start.
        intent.getStringExtra("EXTRA_SPEED_RESULT_ADDRESS_TYPE")?.let {
            addressType = it
        }
        intent.getParcelableArrayListExtra<SpeedResultAddressBean>("EXTRA_SPEED_RESULT_ADDRESS_LIST")?.let {
            addressList.addAll(it)
        }
        getBinding().includeTitle.ivBack.singleClick {
            finish()
        }


        // Any type other than the two known strings, such as a missing extra, leaves the title
        // blank.
        getBinding().includeTitle.tvTitle.text = when (addressType) {
            "SPEED_RESULT_ADDRESS_TYPE_WEB" -> getString(R.string.speed_test_result_address_title_web)

            "SPEED_RESULT_ADDRESS_TYPE_VIDEO" -> getString(R.string.speed_test_result_address_title_video)

            else -> ""
        }
        // This is called last so that the adapter gets the list after it has been filled.
        setupRecyclerView()
    }

    /**
     * 配置地址列表的RecyclerView，设置适配器和布局管理器
     */
    fun setupRecyclerView() {
        adapter = AddressSpeedResultAdapter(addressList)
        getBinding().rvAddress.layoutManager = LinearLayoutManager(this)
        getBinding().rvAddress.isNestedScrollingEnabled = false
        getBinding().rvAddress.adapter = adapter
    }

}
