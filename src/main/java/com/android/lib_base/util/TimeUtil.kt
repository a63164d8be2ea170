/*
 * Wall-clock milliseconds and an hours : minutes : seconds formatter for durations.
 */
package com.android.lib_base.util

import java.util.Locale

object TimeUtil {
    fun currentTime(): Long = System.currentTimeMillis()

    /** 3_725_000 ms gives "01 : 02 : 05". */
    fun formatDuration(millis: Long): String {
        val seconds = millis / 1000
        // Hours do not wrap at a day: 90_000_000 ms gives "25 : 00 : 00".
        return String.format(Locale.US, "%02d : %02d : %02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
    }
}
