/*
 * Declares an observer with one callback that receives the lifecycle owner and event; extending
 * LifecycleObserver lets instances be passed to addObserver.
 */
package com.dalvano.lib_business.base

import androidx.annotation.NonNull
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner

interface LifecycleEventObserver : LifecycleObserver {
    fun onStateChanged(@NonNull source: LifecycleOwner?, @NonNull event: Lifecycle.Event?)
}
