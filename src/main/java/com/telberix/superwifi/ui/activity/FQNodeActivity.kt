/*
 * Lists the auto node followed by the backend's nodes. Picking one saves it as the current node,
 * posts a VPN_CONNECT_CHANGE event carrying it, and closes the screen. The list is fetched once,
 * in initData, on the activity's lifecycle scope, so the request is dropped if the activity is
 * destroyed first.
 */
package com.telberix.superwifi.ui.activity

import android.content.Context
import android.content.Intent
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.android.lib_base.event.EventInfo
import com.dalvano.lib_business.base.view.BaseActivity
import com.dalvano.lib_business.repository.BusinessRepository
import com.telberix.superwifi.R
import com.telberix.superwifi.databinding.ActivityFqNodeBinding
import com.telberix.superwifi.model.NodeApi
import com.telberix.superwifi.model.SpeedHistoryStore
import com.telberix.superwifi.ui.adapter.FQNodeAdapter
import ext.singleClick
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

class FQNodeActivity : BaseActivity<ActivityFqNodeBinding>() {

    override fun getLayoutId(): Int {
        return R.layout.activity_fq_node
    }

    override fun initView() {
        super.initView()
        binding.back.singleClick { finish() }
        binding.rvNode.layoutManager = LinearLayoutManager(this)
    }

    override fun initData() {
        super.initData()
        // The auto node first, then the backend's nodes.
        lifecycleScope.launch {
            // A thrown exception or null data leaves the auto node as the only entry; the reply's
            // code is not checked here.
            val nodes = runCatching {
                BusinessRepository.instance.retrofit.create(NodeApi::class.java).nodeList().data
            }.getOrNull().orEmpty()
            binding.rvNode.adapter = FQNodeAdapter(listOf(SpeedHistoryStore.autoNode()) + nodes) {
                // The running connection's time stays until the reconnect stamps a new one.
                it.connectTime = SpeedHistoryStore.getCurrentNode().connectTime
                SpeedHistoryStore.saveCurrentNode(it)
                // Listeners of VPN_CONNECT_CHANGE get the chosen node itself as the data.
                EventBus.getDefault().post(EventInfo("VPN_CONNECT_CHANGE", it))
                finish()
            }
        }
    }

    companion object {
        fun start(context: Context?) {
            // A null context starts nothing.
            context?.startActivity(Intent(context, FQNodeActivity::class.java))
        }
    }
}
