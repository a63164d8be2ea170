// Stand-in for the strongSwan VPN client (org.strongswan.android): its state service, without a tunnel.
package org.strongswan.android.logic

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import org.strongswan.android.data.VpnProfile

class VpnStateService : Service() {
    enum class State { DISABLED, CONNECTING, CONNECTED, DISCONNECTING }

    /**
     * Only three error states here; strongSwan's ErrorState has more, such as UNREACHABLE and
     * GENERIC_ERROR.
     */
    enum class ErrorState { NO_ERROR, LOOKUP_FAILED, AUTH_FAILED }

    interface VpnStateListener {
        fun stateChanged()
    }

    inner class LocalBinder : Binder() {
        val service: VpnStateService get() = this@VpnStateService
    }

    private val binder = LocalBinder()
    private val handler = Handler(Looper.getMainLooper())
    private val listeners = ArrayList<VpnStateListener>()

    var state = State.DISABLED
        private set
    var errorState = ErrorState.NO_ERROR
        private set

    override fun onBind(intent: Intent?): IBinder = binder

    fun registerListener(listener: VpnStateListener) {
        listeners.add(listener)
    }

    fun unregisterListener(listener: VpnStateListener) {
        listeners.remove(listener)
    }

    /** Connects the Serializable "profile" of the bundle: CONNECTING, then CONNECTED or an error and DISABLED. */
    @Suppress("DEPRECATION")
    fun connect(bundle: Bundle?, foreground: Boolean) {
        val profile = bundle?.getSerializable("profile") as? VpnProfile
        val error = when {
            profile == null || profile.gateway.isNullOrEmpty() -> ErrorState.LOOKUP_FAILED
            profile.username.isNullOrEmpty() || profile.password.isNullOrEmpty() -> ErrorState.AUTH_FAILED
            else -> ErrorState.NO_ERROR
        }
        setState(State.CONNECTING, ErrorState.NO_ERROR)
        // The outcome is settled at once from empty fields, whereas strongSwan's service gets its
        // state and error from its charon daemon.
        setState(if (error == ErrorState.NO_ERROR) State.CONNECTED else State.DISABLED, error)
    }

    fun disconnect() {
        setState(State.DISABLED, ErrorState.NO_ERROR)
    }

    // Every change is applied and heard on the main thread, in order.
    private fun setState(newState: State, newError: ErrorState) {
        handler.post {
            state = newState
            errorState = newError
            listeners.toList().forEach { it.stateChanged() }
        }
    }
}
