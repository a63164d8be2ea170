/*
 * Starts the Google Mobile Ads SDK, hands out the shared jump, report and refresh config objects,
 * and reads the first slot's id from a Positions list.
 */
package com.dalvano.lib_ad

import android.content.Context
import com.dalvano.lib_ad.bean.Positions
import com.dalvano.lib_ad.util.JumpConfig
import com.dalvano.lib_ad.util.RefreshConfig
import com.dalvano.lib_ad.util.ReportConfig
import com.google.android.gms.ads.MobileAds

object AdHelper {

    //获取第一个广告位的id
    fun getFirstPositionId(positions: Positions): String {
        // A null first entry and a null pos_id both return an empty string rather than an id.
        val position = positions.position[0] ?: return ""
        return position.pos_id ?: ""
    }

    fun getJumpConfig(): JumpConfig {
        return JumpConfig
    }

    fun getReportConfig(): ReportConfig {
        return ReportConfig
    }

    fun getRefreshConfig(): RefreshConfig {
        return RefreshConfig
    }

    fun initSdk(context: Context) {
        MobileAds.initialize(context)
    }
}
