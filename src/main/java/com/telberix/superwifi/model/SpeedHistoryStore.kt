package com.telberix.superwifi.model

import android.content.Context
import com.android.lib_base.BaseApp
import com.android.lib_base.util.TimeUtil
import com.dalvano.lib_business.repository.BusinessRepository
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.telberix.superwifi.R
import com.telberix.superwifi.bean.FQNodeBean
import com.telberix.superwifi.bean.SpeedResultInternetBean
import java.util.Calendar

/** The app's saved state: speed test history, the VPN's current node and state, and the reward times. */
object SpeedHistoryStore {
    private val gson = Gson()

    private val prefs
        get() = BaseApp.instance.getSharedPreferences("speed_history_store", Context.MODE_PRIVATE)

    /** The stored speed test results, newest first. */
    fun getHistoryList(): MutableList<SpeedResultInternetBean> {
        val json = prefs.getString("history", null) ?: return mutableListOf()
        return gson.fromJson(json, object : TypeToken<MutableList<SpeedResultInternetBean>>() {}.type)
    }

    fun saveAll(history: List<SpeedResultInternetBean>) {
        prefs.edit().putString("history", gson.toJson(history)).apply()
    }

    fun isConnected(): Boolean = prefs.getBoolean("connected", false)

    fun setConnected(connected: Boolean) {
        prefs.edit().putBoolean("connected", connected).apply()
    }

    /** The node chosen last, or the auto node until one is chosen. */
    fun getCurrentNode(): FQNodeBean = prefs.getString("current_node", null)?.let {
        gson.fromJson(it, FQNodeBean::class.java)
    } ?: autoNode()

    /** The node (id 0) for which the backend picks a node. */
    fun autoNode() = FQNodeBean(0L, BaseApp.instance.getString(R.string.fq_node_auto_name), null, null, null, 0)

    fun saveCurrentNode(node: FQNodeBean) {
        prefs.edit().putString("current_node", gson.toJson(node)).apply()
    }

    /** Asks the backend for node [id]'s connection content. */
    suspend fun requestNodeContent(id: Long, onSuccess: (FQNodeBean) -> Unit, onFail: () -> Unit) {
        val api = BusinessRepository.instance.retrofit.create(NodeApi::class.java)
        val node = runCatching { api.nodeContent(id) }.getOrNull()?.takeIf { it.isOk }?.data
        if (node != null) onSuccess(node) else onFail()
    }

    // A granted reward unlocks its item for the rest of that day.
    private fun isRewardRequired(key: String): Boolean {
        val day = { time: Long -> Calendar.getInstance().apply { timeInMillis = time }.let { it.get(Calendar.YEAR) * 1000 + it.get(Calendar.DAY_OF_YEAR) } }
        val rewarded = prefs.getLong(key, -1L)
        return rewarded < 0 || day(rewarded) != day(TimeUtil.currentTime())
    }

    private fun setRewardTime(key: String, time: Long) {
        prefs.edit().putLong(key, time).apply()
    }

    fun isNearbyRewardRequired() = isRewardRequired("nearby_reward_time")

    fun setNearbyRewardTime(time: Long) = setRewardTime("nearby_reward_time", time)

    fun isWifiCheckRewardRequired() = isRewardRequired("wifi_check_reward_time")

    fun setWifiCheckRewardTime(time: Long) = setRewardTime("wifi_check_reward_time", time)

    fun isVideoSpeedRewardRequired() = isRewardRequired("video_speed_reward_time")

    fun setVideoSpeedRewardTime(time: Long) = setRewardTime("video_speed_reward_time", time)

    fun isWebSpeedRewardRequired() = isRewardRequired("web_speed_reward_time")

    fun setWebSpeedRewardTime(time: Long) = setRewardTime("web_speed_reward_time", time)
}
