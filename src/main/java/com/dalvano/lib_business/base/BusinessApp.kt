/*
 * Forwards process-wide start and stop events from ProcessLifecycleOwner to AppLifecycle as
 * foreground and background calls.
 */
package com.dalvano.lib_business.base

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import com.android.lib_base.BaseApp

open class BusinessApp : BaseApp(), LifecycleObserver {
    companion object {
        val TAG = BusinessApp::class.java.simpleName
    }

    override fun onCreate() {
        super.onCreate()
        // ON_START arrives when the app's first activity starts, and ON_STOP shortly after its
        // last one stops.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStart() {
        AppLifecycle.instance.onForeground()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStop() {
        AppLifecycle.instance.onBackground()
    }
}
