package com.telberix.superwifi.util

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * Speed numbers for display: bits per second in Mbps, or split into a number and its unit.
 */
class SpeedFormatter {

    companion object {
        val instance = SpeedFormatter()
    }

    private val number = DecimalFormat("0.##", DecimalFormatSymbols(Locale.US))

    /** The big number of the result page: bits per second in Mbps, e.g. 12500000 -> "12.5". */
    fun formatSpeed(bitsPerSecond: Float): String = number.format(bitsPerSecond / 1_000_000.0)

    /** [number, unit]: bits per second in bps..Gbps (steps of 1000), or bytes per second in B/s..GB/s (steps of 1024). */
    fun splitSize(value: Float, bits: Boolean): Array<String> {
        val units = if (bits) arrayOf("bps", "Kbps", "Mbps", "Gbps") else arrayOf("B/s", "KB/s", "MB/s", "GB/s")
        val step = if (bits) 1000.0 else 1024.0
        var size = value.toDouble()
        var unit = 0
        while (size >= step && unit < units.size - 1) {
            size /= step
            unit++
        }
        return arrayOf(number.format(size), units[unit])
    }
}
