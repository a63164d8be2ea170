package com.dalvano.lib_ad.util

/** Ad state shared across screens: whether the VPN is connected. */
class AdStateHolder {
    @Volatile
    private var vpnConnected = false

    fun setVpnConnected(connected: Boolean) {
        vpnConnected = connected
    }

    companion object {
        val instance = AdStateHolder()
    }
}
