/*
 * Drives a VPN connect and disconnect screen: it binds to VpnStateService, listens for its state
 * changes and turns them into button, status and timer UI, then into a result page shown behind an
 * interstitial ad. A connect goes from startVpnConnect through VPN consent (request 1003 in
 * onActivityResult) and getFQNodeContent, which fetches the current node's credentials, to
 * connectProfile, which arms a job that disconnects if the attempt runs too long. handleVpnState
 * cancels those jobs and schedules the UI update through delayToDo, which can wait for an
 * interstitial to load. SpeedHistoryStore holds the shared connected flag and current node.
 * pendingConnect chains a disconnect into a fresh connect when the node changes.
 */
package com.telberix.superwifi.ui.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.VpnService
import android.os.Bundle
import android.os.IBinder
import android.text.TextUtils
import android.view.View
import androidx.lifecycle.lifecycleScope
import ads.AdListener
import com.android.lib_base.event.EventInfo
import com.android.lib_base.util.ImageLoader
import com.android.lib_base.util.TimeUtil
import com.gyf.immersionbar.ImmersionBar
import com.telberix.superwifi.R
import com.telberix.superwifi.bean.FQNodeBean
import com.telberix.superwifi.databinding.FragmentFqBinding
import com.telberix.superwifi.model.SpeedHistoryStore
import com.telberix.superwifi.ui.activity.FQNodeActivity
import com.telberix.superwifi.ui.activity.FQResultActivity
import com.telberix.superwifi.ui.dialog.FQLoadingDialog
import com.telberix.superwifi.util.ShareUtil
import com.dalvano.lib_ad.util.AdStateHolder
import com.dalvano.lib_ad.util.AdUtil
import com.dalvano.lib_business.base.view.BaseFragment
import com.dalvano.lib_business.repository.BusinessRepository
import ext.singleClick
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.max
import org.strongswan.android.data.VpnProfile
import org.strongswan.android.data.VpnType
import org.strongswan.android.logic.VpnStateService
import org.strongswan.android.utils.VpnManage

class FQFragment : BaseFragment<FragmentFqBinding>(),VpnStateService.VpnStateListener{
    /**
     * Set only while bound: null before onServiceConnected and after onServiceDisconnected, so
     * every ?. call on it does nothing in those windows.
     */
    private var vpnService: VpnStateService? = null
    /**
     * Assigned in bindVpnService; onDestroy checks isInitialized before unbinding.
     */
    private lateinit var fqConnection: ServiceConnection
    /**
     * Written at the end of handleVpnState, except when a CONNECTED state with an error returns
     * early.
     */
    var vpnState: VpnStateService.State? = null
    var loadingDialog: FQLoadingDialog? = null
    /**
     * Set when consent is granted; handleVpnState subtracts it so the ad wait only uses what is
     * left of timeoutSeconds.
     */
    var connectStartTime: Long = 0L
    /**
     * True when a node change arrives while connected, so the following DISABLED state reconnects
     * instead of showing the report page; every apply*Ui clears it.
     */
    var pendingConnect: Boolean = false
    /**
     * Holds connectProfile's watchdog; handleVpnState cancels it on CONNECTED and DISABLED.
     */
    var connectJob: Job? = null
    var timeoutJob: Job? = null
    var delayJob: Job? = null
    var connectTimeJob: Job? = null
    /**
     * Time budget in seconds for one connection attempt, counted from connectStartTime.
     */
    var timeoutSeconds: Long = 10L
    companion object {
        fun newInstance(): FQFragment = FQFragment()
    }
    override fun onEvent(info: EventInfo<*>?) {
        super.onEvent(info)
        info?.let {
            when (it.type) {
                "AUTO_CONNECT_VPN" -> doAutoConnect()
                "VPN_CONNECT_CHANGE" -> {
                    // With pendingConnect set, startVpnConnect sees CONNECTED and disconnects, and
                    // the DISABLED state then calls postStoppedUi(false), which starts the new
                    // connection.
                    if (SpeedHistoryStore.isConnected()) {
                        pendingConnect = true
                    }
                    doAutoConnect()
                }
            }
        }
    }

    /**
     * Hands the profile to the service before checking consent. If consent is still missing, the
     * watchdog is a 15 s delayToDo that may fire from the fifth second once the connect
     * interstitial is loaded; otherwise it is delayToTimeOut(timeoutSeconds). Either way, expiry
     * calls disconnect.
     */
    fun connectProfile(vpnProfile: VpnProfile) {
        val bundle = Bundle()
        bundle.putSerializable("profile",vpnProfile)
        bundle.putInt("b01",vpnProfile.id.toInt())
        vpnService?.connect(bundle,true)
        if (VpnService.prepare(context) != null) {
            connectJob = delayToDo(15, true) {
                vpnService?.disconnect()
            }
            return
        }
        connectJob = delayToTimeOut(timeoutSeconds) {
            vpnService?.disconnect()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_fq
    }

    override fun stateChanged() {
       handleVpnState()
    }

    /**
     * Runs when an attempt ends in DISABLED without ever connecting: it resets the UI, marks the
     * node unconnected and shows the fail page behind the disconnect interstitial; with no context
     * the page is skipped.
     */
    @SuppressLint("SetTextI18n")
    private fun applyDisconnectedUi() {
        SpeedHistoryStore.setConnected(false)
        loadingDialog?.dismissDialog()
        binding.ivConnect.setImageResource(R.drawable.icon_fq_main_btn_disconnect)
        binding.tvStatusTip.text = getString(R.string.fq_main_status_tip_disconnect)
        binding.ivStatusLogo.setImageResource(R.drawable.icon_fq_main_status_disconnect_logo)
        binding.tvConnectTime.visibility = View.GONE
        val fail = SpeedHistoryStore.getCurrentNode()
        fail.setConnect(false)
        SpeedHistoryStore.saveCurrentNode(fail)
        if (context != null) {
            runWithAd(false, ResultFailAction(fail))
        }
        pendingConnect = false
    }

    /**
     * Stamps connectTime even when restoring an existing session on bind (showResult false), so
     * the timer restarts from zero there and no result page is shown.
     */
    @SuppressLint("SetTextI18n")
    private fun applyConnectedUi(showResult: Boolean) {
        SpeedHistoryStore.setConnected(true)
        loadingDialog?.dismissDialog()
        binding.ivConnect.setImageResource(R.drawable.icon_fq_main_btn_connected)
        binding.tvStatusTip.text = getString(R.string.fq_main_status_tip_connected)
        binding.ivStatusLogo.setImageResource(R.drawable.icon_fq_main_status_connected_logo)
        binding.tvConnectTime.visibility = View.VISIBLE
        binding.tvConnectTime.text = "00 : 00 : 00"
        val success = SpeedHistoryStore.getCurrentNode()
        success.setConnectTime(System.currentTimeMillis())
        success.setConnect(true)
        SpeedHistoryStore.saveCurrentNode(success)
        if (showResult && context != null) {
            runWithAd(true, ResultSuccessAction(success))
        }
        pendingConnect = false
    }

    @SuppressLint("SetTextI18n")
    private fun applyStoppedUi(auto: Boolean) {
        SpeedHistoryStore.setConnected(false)
        if (!pendingConnect) {
            loadingDialog?.dismissDialog()
        }
        binding.ivConnect.setImageResource(R.drawable.icon_fq_main_btn_disconnect)
        binding.tvStatusTip.text = getString(R.string.fq_main_status_tip_disconnect)
        binding.ivStatusLogo.setImageResource(R.drawable.icon_fq_main_status_disconnect_logo)
        binding.tvConnectTime.visibility = View.GONE
        val report = SpeedHistoryStore.getCurrentNode()
        report.setConnect(false)
        SpeedHistoryStore.saveCurrentNode(report)
        if (pendingConnect) {
            startVpnConnect()
        } else if (auto && context != null) {
            runWithAd(false, ResultReportAction(report))
        }
        pendingConnect = false
    }

    /**
     * Each action reads context when it is invoked, which can be after an ad closes, not when it
     * is created.
     */
    private inner class ResultSuccessAction(private val bean: FQNodeBean) : () -> Unit {
        override fun invoke() {
            FQResultActivity.launch(context, "FQ_RESULT_PAGE_TYPE_SUCCESS", bean)
        }
    }

    private inner class ResultFailAction(private val bean: FQNodeBean) : () -> Unit {
        override fun invoke() {
            FQResultActivity.launch(context, "FQ_RESULT_PAGE_TYPE_FAIL", bean)
        }
    }

    private inner class ResultReportAction(private val bean: FQNodeBean) : () -> Unit {
        override fun invoke() {
            FQResultActivity.launch(context, "FQ_RESULT_PAGE_TYPE_REPORT", bean)
        }
    }


    /**
     * The delay jobs run their blocks on Dispatchers.Default, so view work is posted to the UI
     * thread; without an activity nothing runs.
     */
    fun postConnectedUi(auto: Boolean) {
        activity?.runOnUiThread { applyConnectedUi(auto) }
    }


    fun postDisconnectedUi() {
        activity?.runOnUiThread { applyDisconnectedUi() }
    }


    fun postStoppedUi(auto: Boolean) {
        activity?.runOnUiThread { applyStoppedUi(auto) }
    }

    /**
     * 展示vpn节点信息
     */
    fun showNodeInfo(nodeInfoBean: FQNodeBean){
        // A b01 of 0 selects the bundled auto logo; any other value loads the URL in b04.
        binding.tvNodeName.text = nodeInfoBean.b02
        if (nodeInfoBean.b01 == 0L){
            ImageLoader.loadResource(context, R.drawable.icon_fq_node_auto_logo, binding.ivNodeLogo)
        }else{
            ImageLoader.loadUrl(context, nodeInfoBean.b04, binding.ivNodeLogo)
        }
    }

    /**
     * VpnStateService监听的回调
     * 更新状态
     */
    fun handleVpnState(){
        when (vpnService?.state) {
            VpnStateService.State.CONNECTED -> {
                // Returns before vpnState is updated, so an errored CONNECTED state leaves the
                // previous value.
                if (vpnService?.errorState != VpnStateService.ErrorState.NO_ERROR) {
                    return
                }
                // Example: timeoutSeconds 10 and 3,500 ms elapsed gives 10 - 3 = 7 s left for the
                // ad wait; after 10 s or more it is 0 and the UI updates at once.
                val elapsed = max(0L, System.currentTimeMillis() - connectStartTime)
                val remainTimeout = max(0L, timeoutSeconds - elapsed / 1000)
                connectJob?.cancel()
                delayJob?.cancel()
                delayJob = delayToDo(remainTimeout, true) {
                    postConnectedUi(true)
                }
                AdStateHolder.instance.setVpnConnected(true)
            }

            VpnStateService.State.DISCONNECTING -> {

            }
            // Cancels every pending timer first so a stale watchdog or connected-UI job cannot
            // fire after the stop.
            VpnStateService.State.DISABLED -> {
                connectJob?.cancel()
                delayJob?.cancel()
                timeoutJob?.cancel()
                // The store still says connected, so an established session ended, not a failed
                // attempt.
                if (SpeedHistoryStore.isConnected()){
                    if (pendingConnect) {
                        postStoppedUi(false)
                    } else {
                        // Gives the disconnect interstitial preloaded in disconnectVpn up to 15 s
                        // before the report page.
                        timeoutJob = delayToDo(15, false) {
                            postStoppedUi(true)
                        }
                    }
                }else{
                    // The attempt never reached CONNECTED; the fail page follows after 3 s.
                    timeoutJob = delayToTimeOut(3) {
                        loadingDialog?.dismissDialog()
                        postDisconnectedUi()
                    }
                }
                AdStateHolder.instance.setVpnConnected(false)
            }
            else -> {

            }
        }
        vpnState = vpnService?.state
    }

    /**
     * 开始连接VPN
     */
    fun startVpnConnect(){
        // The connect button toggles: while connected it disconnects instead.
        if(vpnService?.state == VpnStateService.State.CONNECTED){
           disconnectVpn()
        }else{
            // Preloads during the attempt so delayToDo can find the interstitial loaded when
            // CONNECTED arrives.
            if (BusinessRepository.instance.isFqConnectInterEnabled()) {
                AdUtil.instance.setAdUnitId("ca-app-pub-0000000000000000/0000000001").load(activity)
                // On a failed load, retry with the next ad unit
                AdUtil.instance.getInterstitialAd()?.setAdListener(object : AdListener() {
                    override fun onLoadFailed(message: String?, code: Int?) {
                        AdUtil.instance.setAdUnitId("ca-app-pub-0000000000000000/0000000002").load(activity)
                        // If this second unit also fails, ConnectAdListener loads one more unit.
                        AdUtil.instance.getInterstitialAd()?.setAdListener(ConnectAdListener(this@FQFragment))
                    }

                    override fun onLoaded() {}

                    override fun onClosed() {}
                })
            }

            if (!TextUtils.isEmpty(BusinessRepository.instance.getAppConfig()?.fq_control)) {

                // Example: "a&&b" splits into "a", "" and "b"; the empty piece is skipped. The
                // list is cleared only when the config value is empty.
                val split =
                    BusinessRepository.instance.getAppConfig()?.fq_control?.split("&") ?: arrayListOf()
                split.forEach {
                    if(!TextUtils.isEmpty(it)) {
                        VpnManage.addDisAllowedList(it)
                    }
                }
            } else {
                VpnManage.clearDisAllowedList()
            }
            // prepare returns null once consent exists; calling onActivityResult directly sends
            // both cases down the same path.
            val intent = VpnService.prepare(context)
            if(intent != null){
                startActivityForResult(intent, 1003)
            }else{
                onActivityResult(1003, Activity.RESULT_OK, null)
            }
        }
    }

    fun disconnectVpn(){
        // Preloads the disconnect interstitial that the 15 s wait in the DISABLED branch looks
        // for; the UI itself changes only when that state arrives.
        if (BusinessRepository.instance.isFqDisConnectInterEnabled()) {
            AdUtil.instance.setAdUnitId("ca-app-pub-0000000000000000/0000000004").load(activity)
        }
        loadingDialog?.showDialog(childFragmentManager)
        vpnService?.disconnect()
    }

    /**
     * 绑定VPN后台服务
     */
    fun bindVpnService(){
        // A fresh connection object each call; onDestroy unbinds whichever was assigned last.
        fqConnection = VpnServiceConnection()
        context?.bindService(Intent(context,VpnStateService::class.java),fqConnection,Context.BIND_AUTO_CREATE)
    }

    override fun initImmersionBar() {
        ImmersionBar.with(this).transparentStatusBar().titleBar(binding.titleLayout).statusBarDarkFont(false).init()
    }

    override fun initData() {
        super.initData()
    }

    override fun initView() {
        super.initView()
        // Binding is asynchronous; onServiceConnected later restores the button and status UI from
        // the service state.
        bindVpnService()
        loadingDialog = FQLoadingDialog.getInstance(childFragmentManager)
        initConnectTimeListener()
        binding.tvShare.singleClick {
            ShareUtil.share(context,BusinessRepository.instance.getShareText())
        }
        binding.ivConnect.singleClick {
           startVpnConnect()
        }
        binding.layoutNode.singleClick {
            // Preloads before opening the node list.
            if(BusinessRepository.instance.isFqListNativeEnabled()){
                AdUtil.instance.setAdUnitId("ca-app-pub-0000000000000000/0000000004").load(activity)
            }
            FQNodeActivity.start(context)
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-read on each resume because the current node lives in SpeedHistoryStore, not in this
        // fragment.
        showNodeInfo(SpeedHistoryStore.getCurrentNode())
    }

    inner class ConnectAdListener(private val fragment: FQFragment) : AdListener() {
        override fun onLoadFailed(message: String?, code: Int?) {
            // Loads a further unit on failure; it does not attach a new listener itself.
            AdUtil.instance.setAdUnitId("ca-app-pub-0000000000000000/0000000003").load(fragment.activity)
        }

        override fun onLoaded() {}

        override fun onClosed() {}
    }


    inner class VpnServiceConnection : ServiceConnection{
        override fun onServiceConnected(componentName: ComponentName, service: IBinder) {
            // Assumes the binder is VpnStateService.LocalBinder; any other binder throws
            // ClassCastException.
            vpnService = (service as VpnStateService.LocalBinder).service
            vpnService?.registerListener(this@FQFragment)
            // Restores UI for the state found on bind, with no result page because the auto and
            // showResult flags are false.
            if(vpnService?.state == VpnStateService.State.CONNECTED){
                postConnectedUi(false)
            }else{
                postStoppedUi(false)
            }
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
           vpnService = null
        }
    }

    override fun onDestroy() {
        // The listener is removed first; the binding made in bindVpnService is released whether
        // or not the service is connected.
        vpnService?.unregisterListener(this)
        if (::fqConnection.isInitialized) context?.unbindService(fqConnection)
        // Cancels the timers so no delayed block posts UI work for this fragment after destroy.
        connectJob?.cancel()
        delayJob?.cancel()
        timeoutJob?.cancel()
        connectTimeJob?.cancel()
        super.onDestroy()
    }

    /**
     * Runs block after time seconds; from the fifth second on it runs early
     * once the interstitial is loaded or that interstitial is switched off.
     */
    fun delayToDo(
        time: Long,
        isConnect: Boolean,
        block: (() -> Unit),
    ): Job = lifecycleScope.launch {
        // Blocks run on Dispatchers.Default, not the main thread.
        withContext(Dispatchers.Default) {
            var index = 0L
            // A time of 0 or less runs the block at once.
            if (index >= time) {
                block.invoke()
                return@withContext
            }
            while (true) {
                delay(1000L)
                // Example with time 7: early checks happen after seconds 5 and 6, and the block
                // runs after second 7 at the latest. With time 3, no early check is reached.
                if(index >= 4L) {
                    if(isConnect) {
                        // Checks whichever interstitial AdUtil currently holds, including a retry
                        // unit.
                        if (!BusinessRepository.instance.isFqConnectInterEnabled() || AdUtil.instance.getInterstitialAd()?.isLoaded() == true) {
                            block.invoke()
                            return@withContext
                        }
                    }else{
                        if (!BusinessRepository.instance.isFqDisConnectInterEnabled() || AdUtil.instance.getInterstitialAd()?.isLoaded() == true) {
                            block.invoke()
                            return@withContext
                        }
                    }
                }
                index++
                if (index >= time) {
                    block.invoke()
                    return@withContext
                }
            }
        }
    }

    fun delayToTimeOut(
        time: Long,
        block: (() -> Unit),
    ): Job = lifecycleScope.launch {
        // Counts whole one-second delays: time 3 runs the block after about 3 s, and 0 or less
        // runs it immediately, on Dispatchers.Default.
        withContext(Dispatchers.Default) {
            var currentDelay = 0L
            while (currentDelay < time) {
                delay(1000L)
                currentDelay++
            }
            block.invoke()
        }
    }

    fun doAutoConnect() {
        // launchWhenResumed suspends while the fragment is not resumed, so an event received in
        // the background connects after the user returns.
        lifecycleScope.launchWhenResumed {
            withContext(Dispatchers.Main) {
                showNodeInfo(SpeedHistoryStore.getCurrentNode())
                withContext(Dispatchers.Default){
                    delay(500L)
                }
                startVpnConnect()
            }
        }
    }

    fun runWithAd(
        connect: Boolean,
        block: () -> Unit
    ) {
        // Chooses the connect or disconnect interstitial switch to match the result being shown.
        val enabled = if (connect) {
            BusinessRepository.instance.isFqConnectInterEnabled()
        } else {
            BusinessRepository.instance.isFqDisConnectInterEnabled()
        }
        // With the interstitial switched off, or no ad, the block runs directly. Otherwise it runs
        // through the ad's show callback.
        if (!enabled) {
            block()
            return
        }
        val ad = AdUtil.instance.getInterstitialAd()
        ad?.show(activity, block) ?: block()
    }

    /**
     * Fetches credentials for the current node's b01. On success it builds the profile and
     * connects; on failure it waits timeoutSeconds, then dismisses the dialog and disconnects on
     * the main thread.
     */
    fun getFQNodeContent() {
        lifecycleScope.launch {
            val id = SpeedHistoryStore.getCurrentNode().b01
            SpeedHistoryStore.requestNodeContent(id,{
                val vpnProfile = VpnProfile()
                vpnProfile.id = it.b01
                vpnProfile.name = it.b02
                vpnProfile.gateway = it.b03
                vpnProfile.username = it.b04
                vpnProfile.password = it.b05
                // Builds an IKEv2 EAP profile with an MTU of 1400 from the returned fields.
                vpnProfile.setMTU(1400)
                vpnProfile.vpnType = VpnType.fromIdentifier("ikev2-eap")
                connectProfile(vpnProfile)
            },{
                // This job is held in no field, so handleVpnState's cancels do not reach it.
                delayToTimeOut(timeoutSeconds) {
                    lifecycleScope.launch {
                        withContext(Dispatchers.Main) {
                            loadingDialog?.dismissDialog()
                            vpnService?.disconnect()
                        }
                    }
                }
            })
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A declined VPN consent (RESULT_CANCELED) starts no connection.
        if(requestCode == 1003 && resultCode == Activity.RESULT_OK){
            // The dialog stays up until an apply*Ui dismisses it or a timeout does.
            loadingDialog?.showDialog(childFragmentManager)
            connectStartTime = System.currentTimeMillis()
            getFQNodeContent()
        }
    }

    fun initConnectTimeListener() {
        // Cancels any earlier ticker so repeated calls keep a single loop.
        connectTimeJob?.cancel()
        connectTimeJob = lifecycleScope.launch {
            withContext(Dispatchers.Default) {
                while (isActive) {
                    if (SpeedHistoryStore.isConnected() && binding.tvConnectTime.visibility == View.VISIBLE){
                        // Example: a connectTime stamped 65,000 ms ago passes 65000 to
                        // formatDuration; the loop only updates while connected and the timer view
                        // is visible.
                        val connectTime = System.currentTimeMillis() - SpeedHistoryStore.getCurrentNode().connectTime
                        withContext(Dispatchers.Main){
                            binding.tvConnectTime.text = TimeUtil.formatDuration(connectTime)
                        }
                    }
                    delay(1000L)
                }
            }
        }
    }
}
