package com.telberix.superwifi.bean

import java.io.Serializable

/** One internet speed test (itemType 1202), or the history list's header row (itemType 1201). */
data class SpeedResultInternetBean(
    val itemType: Int,
    val networkName: String,
    val time: Long,
    val velocity: Float,
    val download: Float,
    val upload: Float,
    val delay: Float,
    val shake: Float,
    val loss: String,
) : Serializable
