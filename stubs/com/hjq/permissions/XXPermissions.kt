// Stand-in for the XXPermissions library (com.hjq.permissions): asks the platform for runtime permissions.
package com.hjq.permissions

import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

class XXPermissions private constructor(private val activity: FragmentActivity) {

    private var permissions: List<String> = emptyList()

    companion object {
        @JvmStatic
        fun with(activity: FragmentActivity) = XXPermissions(activity)
    }

    fun permission(permissions: List<String>): XXPermissions {
        // Replaces any list set by an earlier call, whereas XXPermissions adds these permissions
        // to the ones already given.
        this.permissions = permissions
        return this
    }

    // Already granted: reported at once. Otherwise a headless fragment asks for the missing ones.
    fun request(callback: OnPermissionCallback) {
        if (permissions.all { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }) {
            callback.onGranted(permissions, true)
            return
        }
        val fragment = PermissionFragment()
        fragment.permissions = permissions
        fragment.callback = callback
        activity.supportFragmentManager.beginTransaction().add(fragment, null).commitAllowingStateLoss()
    }
}

class PermissionFragment : Fragment() {
    var permissions: List<String> = emptyList()
    var callback: OnPermissionCallback? = null

    private val launcher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        val denied = permissions.filter { p ->
            ContextCompat.checkSelfPermission(requireContext(), p) != PackageManager.PERMISSION_GRANTED
        }
        val granted = permissions - denied.toSet()
        callback?.let { cb ->
            if (denied.isNotEmpty()) {
                cb.onDenied(denied, denied.none { shouldShowRequestPermissionRationale(it) })
            }
            if (granted.isNotEmpty()) cb.onGranted(granted, denied.isEmpty())
        }
        parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After a restore the callback is gone: nothing to report to
        if (callback == null) parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
        else launcher.launch(permissions.toTypedArray())
    }
}
