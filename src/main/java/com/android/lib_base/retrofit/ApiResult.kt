/*
 * The outcome of a call: either its data or the exception that ended it.
 */
package com.android.lib_base.retrofit

sealed class ApiResult<out T> {
    data class Success<out T>(val data: T) : ApiResult<T>()
    data class Error(val exception: Throwable) : ApiResult<Nothing>()
}
