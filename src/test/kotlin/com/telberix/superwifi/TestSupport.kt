package com.telberix.superwifi

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import backend.BackendServer
import com.android.lib_base.BaseApp
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.strongswan.android.logic.VpnStateService
import java.time.Duration

/** Runs the main looper until [get] gives a value; the app's coroutines and network calls run meanwhile. */
fun <T> awaitValue(timeoutMillis: Long = 20_000, get: () -> T?): T {
    val end = System.currentTimeMillis() + timeoutMillis
    while (true) {
        get()?.let { return it }
        check(System.currentTimeMillis() < end) { "nothing in $timeoutMillis ms" }
        // the main looper's clock moves on with the real one, so delayed posts run when they are due
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(20)
    }
}

fun idleUntil(timeoutMillis: Long = 20_000, condition: () -> Boolean) {
    awaitValue(timeoutMillis) { true.takeIf { condition() } }
}

/** Runs the main looper, as awaitValue does, for [millis] of real time. */
fun runLooperFor(millis: Long) {
    val end = System.currentTimeMillis() + millis
    idleUntil { System.currentTimeMillis() > end }
}

/** Saves a setting of the app (BaseApp.setting), e.g. to point an address at this machine. */
fun saveSetting(key: String, value: String) {
    BaseApp.instance.getSharedPreferences("settings", 0).edit().putString(key, value).commit()
}

/** Starts the backend stand-in and points the app at it. */
fun startBackend(): BackendServer = BackendServer.start(0).also {
    saveSetting("backend_base_url", "http://127.0.0.1:${it.port}/")
}

/** The host's part of binding VpnStateService: Robolectric creates no bound service by itself. */
fun registerVpnService(): VpnStateService {
    val app = BaseApp.instance
    val intent = Intent(app, VpnStateService::class.java)
    val service = Robolectric.buildService(VpnStateService::class.java, intent).create().get()
    shadowOf(app).setComponentNameAndServiceForBindService(
        ComponentName(app, VpnStateService::class.java), service.onBind(intent)
    )
    return service
}
