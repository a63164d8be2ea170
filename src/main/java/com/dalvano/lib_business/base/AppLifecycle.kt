package com.dalvano.lib_business.base

/** Whether the app is in the foreground, as BusinessApp hears it from ProcessLifecycleOwner. */
class AppLifecycle private constructor() {
    companion object {
        val instance by lazy { AppLifecycle() }
    }

    var isForeground = false
        private set

    fun onForeground() {
        isForeground = true
    }

    fun onBackground() {
        isForeground = false
    }
}
