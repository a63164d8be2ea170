/*
 * Gives view models coroutine helpers bound to viewModelScope, and two ways to settle an ApiResult
 * that wraps an ApiResponse. async runs blocks on a private five-thread pool. launch runs on
 * viewModelScope's own dispatcher and discards failures. The with* helpers only switch dispatchers
 * inside a coroutine that is already running. handleResult hands the outcome to callbacks, while
 * request posts StateBean values to stateLiveData.
 */
package com.dalvano.lib_business.base

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.android.lib_base.bean.ApiResponse
import com.android.lib_base.bean.StateBean
import com.android.lib_base.retrofit.ApiResult
import com.android.lib_base.retrofit.ExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.Executors

open class BaseViewModel : ViewModel() {

    /**
     * Read from javaClass at runtime, so it names the concrete subclass rather than BaseViewModel.
     */
    val className = javaClass.name

    /**
     * Backs `async` with five threads, so at most five of those blocks run at once. They are shut
     * down when the model is cleared.
     */
    val scope = Executors.newFixedThreadPool(5).asCoroutineDispatcher().also { addCloseable(it) }

    /**
     * Created on first access; request posts to it from whatever thread it runs on, through
     * postValue.
     */
    val stateLiveData by lazy { MutableLiveData<StateBean>() }

    fun async(block: suspend CoroutineScope.() -> Unit): Deferred<Unit> {
        // The block is tied to viewModelScope, so clearing the model cancels it; an exception is
        // kept in the returned Deferred and rethrown by await.
        return viewModelScope.async(scope) { block() }
    }

    /**
     * crossinline is required because block is called inside the withContext lambda rather than
     * directly.
     */
    suspend inline fun withDefault(crossinline block: suspend () -> Unit) {
        return withContext(Dispatchers.Default) { block() }
    }

    suspend inline fun withIo(crossinline block: suspend CoroutineScope.() -> Unit) {
        return withContext(Dispatchers.IO) { block() }
    }

    fun launch(block: suspend () -> Unit): Job {
        return viewModelScope.launch {
            // failures are swallowed
            runCatching {
                block()
            }
        }
    }

    suspend inline fun withMain(crossinline block: suspend () -> Unit) {
        withContext(Dispatchers.Main) { block() }
    }

    // Hands the outcome to the callbacks instead of posting it to stateLiveData.
    suspend fun <T> handleResult(
        result: ApiResult<ApiResponse<T>>,
        onSuccess: (T) -> Unit,
        onError: (StateBean) -> Unit
    ) {
        when (result) {
            is ApiResult.Success -> {
                // Non-null data goes to onSuccess; isOk with null data reports EMPTY; otherwise
                // the response message is reported as ERROR.
                if (result.data.isOk) {
                    if (result.data.data == null) {
                        onError(StateBean(StateType.EMPTY, "data is null"))
                    } else {
                        onSuccess(result.data.data!!)
                    }
                } else {
                    onError(StateBean(StateType.ERROR, result.data.message))
                }
            }
            is ApiResult.Error -> onError(ExceptionHandler.toState(result.exception))
        }
    }

    suspend fun <T> request(
        result: ApiResult<ApiResponse<T>>,
        successMsg: String = "加载成功",
        emptyMsg: String = "暂时没有数据",
        onSuccess: (T) -> Unit
    ) {
        when (result) {
            is ApiResult.Success -> {
                if (result.data.isOk) {
                    // SUCCESS is posted even when data is null, so EMPTY follows it; postValue
                    // calls made before the main thread runs are merged, so observers may see only
                    // EMPTY.
                    stateLiveData.postValue(StateBean(StateType.SUCCESS, successMsg))
                    if (result.data.data == null) {
                        stateLiveData.postValue(StateBean(StateType.EMPTY, emptyMsg))
                    } else {
                        onSuccess(result.data.data!!)
                    }
                } else {
                    stateLiveData.postValue(StateBean(StateType.ERROR, result.data.message))
                }
            }
            is ApiResult.Error -> ExceptionHandler.postState(result.exception, stateLiveData)
        }
    }
}
