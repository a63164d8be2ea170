/*
 * Shows stored speed-test results in a vertical list under a title bar whose back button finishes
 * the activity. initView wires the back button and then builds the list once. The list is one
 * fixed header entry followed by whatever SpeedHistoryStore.getHistoryList returns, and it is
 * handed to the adapter.
 */
package com.telberix.superwifi.ui.activity

import android.content.Context
import android.content.Intent
import androidx.recyclerview.widget.LinearLayoutManager
import com.gyf.immersionbar.ImmersionBar
import com.telberix.superwifi.R
import com.telberix.superwifi.bean.SpeedResultInternetBean
import com.telberix.superwifi.databinding.ActivitySpeedHistoryResultBinding
import com.telberix.superwifi.model.SpeedHistoryStore
import com.telberix.superwifi.ui.adapter.SpeedHistoryResultAdapter
import com.dalvano.lib_business.base.view.BaseActivity
import kotlin.jvm.JvmStatic

class SpeedHistoryResultActivity : BaseActivity<ActivitySpeedHistoryResultBinding>() {
    companion object {
        @JvmStatic
        fun launch(context: Context?) {
            val intent = Intent(context ?: return, SpeedHistoryResultActivity::class.java)
            context?.startActivity(intent)
        }
    }

    /**
     * Stays null until setupRecyclerView runs from initView.
     */
    var adapter: SpeedHistoryResultAdapter? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_speed_history_result
    }

    override fun initImmersionBar() {
        // titleBar makes ImmersionBar offset the title layout for the transparent status bar, so
        // the title does not sit under it.
        ImmersionBar.with(this).transparentStatusBar().titleBar(getBinding().titleLayout.clTitleBar).statusBarDarkFont(false).init()
    }

    override fun initView() {
        super.initView()
        getBinding().titleLayout.ivBack.setOnClickListener {
            finish()
        }
        setupRecyclerView()
    }

    fun setupRecyclerView() {
        val beanList = mutableListOf<SpeedResultInternetBean>()
        // Header entry placed before the stored history
        val headerBean = SpeedResultInternetBean(
            1201,
            "",
            0L,
            0f,
            0f,
            0f,
            0f,
            0f,
            "0"
        )
        // The header always occupies position 0, so N stored results give the adapter N + 1 items;
        // with empty history only the header is shown.
        beanList.add(headerBean)
        beanList.addAll(SpeedHistoryStore.getHistoryList())
        adapter = SpeedHistoryResultAdapter(internetBeanList = beanList)
        getBinding().rvSpeedHistory.layoutManager = LinearLayoutManager(this)
        // Nested scrolling is turned off for the RecyclerView.
        getBinding().rvSpeedHistory.isNestedScrollingEnabled = false
        getBinding().rvSpeedHistory.adapter = adapter
    }
}
