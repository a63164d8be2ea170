/*
 * Looks up the WifiManager from the application context on each call, so no activity context is
 * held.
 */
package com.telberix.superwifi.util

import android.content.Context
import android.net.wifi.WifiManager
import com.android.lib_base.BaseApp

object WifiHelper {
    fun wifiManager(): WifiManager =
        BaseApp.instance.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
}
