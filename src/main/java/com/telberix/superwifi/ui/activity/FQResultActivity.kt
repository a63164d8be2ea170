/*
 * Shows the outcome of a connection attempt, or a disconnect report, for one node, picking one of
 * three layouts from a page-type string in the launching intent. The companion's launch packs the
 * page type and a parcelable FQNodeBean into the intent, and initData reads both back to fill the
 * logo, description, node row and signal icon. Only the success layout starts a coroutine that
 * redraws the elapsed connection time every second from SpeedHistoryStore, and onDestroy cancels
 * it. The failure layout's button posts an AUTO_CONNECT_VPN event on the default EventBus and
 * closes the page.
 */
package com.telberix.superwifi.ui.activity

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.android.lib_base.event.EventInfo
import com.android.lib_base.util.ImageLoader
import com.android.lib_base.util.TimeUtil
import com.gyf.immersionbar.ImmersionBar
import com.telberix.superwifi.R
import com.telberix.superwifi.bean.FQNodeBean
import com.telberix.superwifi.databinding.ActivityFqresultBinding
import com.telberix.superwifi.model.SpeedHistoryStore
import com.dalvano.lib_business.base.view.BaseActivity
import ext.singleClick
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

class FQResultActivity : BaseActivity<ActivityFqresultBinding>() {

    /**
     * Holds the page-type extra, or an empty string if it is missing; an empty or unknown value
     * matches no branch in initData, so only the back button gets wired.
     */
    var pageType: String = ""
    /**
     * Stays null if the extra is absent; every branch then skips the node row and leaves those
     * views as the layout declares them.
     */
    var nodeBean: FQNodeBean? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_fqresult
    }

    override fun initImmersionBar() {
        super.initImmersionBar()
        ImmersionBar.with(this).init()
    }

    override fun initData() {
        super.initData()

        // These keys must match the ones written by launch in the companion object.
        pageType = intent.getStringExtra("EXTRA_FQ_RESULT_PAGE_TYPE") ?: ""
        nodeBean = intent.getParcelableExtra("EXTRA_FQ_RESULT_NODE_BEAN")

        binding.includeTitle.back.setOnClickListener {
            finish()
        }

        // The branches differ in logo, text colour, which of tvConnectTime and ivAutoConnect is
        // visible, and whether layoutResult or layoutReport shows; the node-row code is identical
        // in all three.
        when (pageType) {
            "FQ_RESULT_PAGE_TYPE_SUCCESS" -> {
                binding.ivResultLogo.setImageResource(R.drawable.icon_fq_result_success_logo)
                binding.tvResultDescribe.text = getString(R.string.fq_result_describe_connected)
                binding.tvResultDescribe.setTextColor(resources.getColor(R.color.white))
                binding.tvConnectTime.visibility = View.VISIBLE
                // The loop writes its first value before its first one-second wait, so the
                // duration appears at once if SpeedHistoryStore reports a connection.
                initConnectTimeListener()
                binding.ivAutoConnect.visibility = View.GONE

                nodeBean?.let { bean ->
                    if (bean.b01 == 0L) {
                        ImageLoader.loadResource(this, R.drawable.icon_fq_node_auto_logo, binding.ivNodeLogo)
                    } else {
                        ImageLoader.loadUrl(this, bean.b04, binding.ivNodeLogo)
                    }
                    binding.tvNodeName.text = bean.b02

                    // Signal strength icon chosen by latency in ms
                    when (bean.delay) {
                        in 0..40 -> {
                            binding.ivSignal.setImageResource(R.drawable.icon_single_four)
                        }
                        in 41..60 -> {
                            binding.ivSignal.setImageResource(R.drawable.icon_single_three)
                        }
                        in 61..200 -> {
                            binding.ivSignal.setImageResource(R.drawable.icon_single_two)
                        }
                        else -> {
                            binding.ivSignal.setImageResource(R.drawable.icon_single_one)
                        }
                    }

                    // Shows the raw number with an "ms" suffix, so 57 becomes "57ms".
                    binding.tvDelay.text = bean.delay.toString() + "ms"
                }

                binding.layoutResult.visibility = View.VISIBLE
                binding.layoutReport.visibility = View.GONE
            }

            "FQ_RESULT_PAGE_TYPE_FAIL" -> {
                binding.ivResultLogo.setImageResource(R.drawable.icon_fq_result_fail_logo)
                binding.tvResultDescribe.text = getString(R.string.fq_result_describe_fail)
                binding.tvResultDescribe.setTextColor(resources.getColor(R.color.color_320))
                binding.tvConnectTime.visibility = View.GONE
                binding.ivAutoConnect.visibility = View.VISIBLE
                binding.ivAutoConnect.singleClick {
                    // The event is posted before finish, so the request goes out before the page
                    // closes; whatever reconnecting happens is up to subscribers of the default
                    // EventBus.
                    EventBus.getDefault().post(EventInfo("AUTO_CONNECT_VPN", true))
                    finish()
                }

                nodeBean?.let { bean ->
                    if (bean.b01 == 0L) {
                        ImageLoader.loadResource(this, R.drawable.icon_fq_node_auto_logo, binding.ivNodeLogo)
                    } else {
                        ImageLoader.loadUrl(this, bean.b04, binding.ivNodeLogo)
                    }
                    binding.tvNodeName.text = bean.b02

                    when (bean.delay) {
                        in 0..40 -> {
                            binding.ivSignal.setImageResource(R.drawable.icon_single_four)
                        }
                        in 41..60 -> {
                            binding.ivSignal.setImageResource(R.drawable.icon_single_three)
                        }
                        in 61..200 -> {
                            binding.ivSignal.setImageResource(R.drawable.icon_single_two)
                        }
                        else -> {
                            binding.ivSignal.setImageResource(R.drawable.icon_single_one)
                        }
                    }

                    binding.tvDelay.text = bean.delay.toString() + "ms"
                }

                binding.layoutResult.visibility = View.VISIBLE
                binding.layoutReport.visibility = View.GONE
            }

            "FQ_RESULT_PAGE_TYPE_REPORT" -> {
                binding.ivResultLogo.setImageResource(R.drawable.icon_fa_result_disconnect_logo)
                binding.tvResultDescribe.text = getString(R.string.fq_result_describe_disconnect)
                binding.tvResultDescribe.setTextColor(resources.getColor(R.color.white))
                binding.tvConnectTime.visibility = View.VISIBLE

                // Computed once from SpeedHistoryStore's current node rather than from nodeBean,
                // and never refreshed, because this branch starts no timer; a connectTime 90,000
                // ms in the past passes 90,000 to formatDuration.
                val connectTime = System.currentTimeMillis() - SpeedHistoryStore.getCurrentNode().connectTime
                binding.tvConnectTime.text = TimeUtil.formatDuration(connectTime)

                binding.ivAutoConnect.visibility = View.GONE

                nodeBean?.let { bean ->
                    if (bean.b01 == 0L) {
                        ImageLoader.loadResource(this, R.drawable.icon_fq_node_auto_logo, binding.ivNodeLogo)
                    } else {
                        ImageLoader.loadUrl(this, bean.b04, binding.ivNodeLogo)
                    }
                    binding.tvNodeName.text = bean.b02

                    when (bean.delay) {
                        in 0..40 -> {
                            binding.ivSignal.setImageResource(R.drawable.icon_single_four)
                        }
                        in 41..60 -> {
                            binding.ivSignal.setImageResource(R.drawable.icon_single_three)
                        }
                        in 61..200 -> {
                            binding.ivSignal.setImageResource(R.drawable.icon_single_two)
                        }
                        else -> {
                            binding.ivSignal.setImageResource(R.drawable.icon_single_one)
                        }
                    }

                    binding.tvDelay.text = bean.delay.toString() + "ms"
                }

                // The reverse of the other two branches: the result block is hidden and the report
                // block shown.
                binding.layoutResult.visibility = View.GONE
                binding.layoutReport.visibility = View.VISIBLE
            }
        }

    }

    /**
     * Only one ticker runs at a time, because initConnectTimeListener cancels any previous job
     * before storing the new one.
     */
    var connectTimeJob: Job? = null

    // Refreshes the shown connection duration once a second while connected
    fun initConnectTimeListener() {
        connectTimeJob?.cancel()
        connectTimeJob = lifecycleScope.launch {
            // The polling runs on Dispatchers.Default and switches to Main only to set the text,
            // since view text is updated on the main thread.
            withContext(Dispatchers.Default) {
                var time = 0L
                while (isActive) {
                    // When disconnected or when the view is hidden, the tick is skipped and the
                    // last text stays; polling continues every second until the job is cancelled.
                    if (SpeedHistoryStore.isConnected() && binding.tvConnectTime.visibility == View.VISIBLE) {
                        time = System.currentTimeMillis() - SpeedHistoryStore.getCurrentNode().connectTime
                        withContext(Dispatchers.Main) {
                            binding.tvConnectTime.text = TimeUtil.formatDuration(time)
                        }
                    }
                    // delay is a cancellation point, so a cancel from onDestroy ends the loop here
                    // or at the next isActive check.
                    delay(1_000)
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The job lives in lifecycleScope, which is also cancelled when the activity is destroyed;
        // this call cancels it explicitly as well.
        connectTimeJob?.cancel()
    }

    companion object {
        @JvmStatic
        fun launch(context: Context?, pageType: String, nodeBean: FQNodeBean) {
            // A null context returns before the intent is built, so nothing starts, and the ?. on
            // startActivity never sees null.
            val intent = Intent(context ?: return, FQResultActivity::class.java)
                .putExtra("EXTRA_FQ_RESULT_PAGE_TYPE", pageType)
                .putExtra("EXTRA_FQ_RESULT_NODE_BEAN", nodeBean)
            context?.startActivity(intent)
        }
    }

}
