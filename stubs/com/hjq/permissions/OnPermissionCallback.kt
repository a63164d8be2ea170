// Stand-in for the XXPermissions library (com.hjq.permissions): the answer to a permission request.
package com.hjq.permissions

interface OnPermissionCallback {
    // Granted permissions; allGranted when none was denied
    fun onGranted(permissions: List<String>, allGranted: Boolean)

    // Denied permissions; doNotAskAgain when the platform will no longer ask
    fun onDenied(permissions: List<String>, doNotAskAgain: Boolean)
}
