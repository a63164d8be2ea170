package com.android.lib_base

import android.app.Application

open class BaseApp : Application() {
    companion object {
        lateinit var instance: BaseApp
            private set
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    /**
     * A setting of the app: the value saved under [key] in the "settings" preferences, else [default].
     * Runs and tests point addresses at this machine through it.
     */
    fun setting(key: String, default: String): String =
        getSharedPreferences("settings", MODE_PRIVATE).getString(key, null) ?: default
}
