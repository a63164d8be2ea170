package com.android.lib_base.bean

/** The backend's envelope: code 0 is success, with [data] as the payload. */
data class ApiResponse<T>(val code: Int, val message: String?, val data: T?) {
    val isOk: Boolean
        get() = code == 0
}
