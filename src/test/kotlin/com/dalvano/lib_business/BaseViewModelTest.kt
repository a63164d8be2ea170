/*
 * Tests BaseViewModel's result handling without Android: request posts states to stateLiveData and
 * passes data to its block, while handleResult returns outcomes through its two callbacks and
 * posts nothing. The setup makes LiveData deliver each posted value at once on this thread, and
 * every posted state is recorded in order in states. The last test checks that clearing the
 * model's store shuts down the executor behind its scope.
 */
package com.dalvano.lib_business

import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.TaskExecutor
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.android.lib_base.bean.ApiResponse
import com.android.lib_base.bean.StateBean
import com.android.lib_base.retrofit.ApiResult
import com.dalvano.lib_business.base.BaseViewModel
import com.dalvano.lib_business.base.StateType
import java.io.IOException
import java.util.concurrent.ExecutorService
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class BaseViewModelTest {
    private val model = BaseViewModel()
    private val states = mutableListOf<StateBean>()

    @Before
    fun setUp() {
        // LiveData delivers each posted value at once, as if this thread were the main one
        ArchTaskExecutor.getInstance().setDelegate(object : TaskExecutor() {
            override fun executeOnDiskIO(runnable: Runnable) = runnable.run()
            override fun postToMainThread(runnable: Runnable) = runnable.run()
            override fun isMainThread() = true
        })
        model.stateLiveData.observeForever { states += it }
    }

    @After
    fun tearDown() {
        // Restores the default executor so later tests use the real main-thread checks.
        ArchTaskExecutor.getInstance().setDelegate(null)
    }

    /**
     * Runs request with "ok" as the success message and "none" as the empty message, and returns
     * the data the block received.
     */
    private fun request(result: ApiResult<ApiResponse<String>>): List<String> {
        val received = mutableListOf<String>()
        runBlocking { model.request(result, "ok", "none") { received += it } }
        return received
    }

    @Test
    fun requestPostsSuccessThenHandsOnTheData() {
        assertEquals(listOf("a"), request(ApiResult.Success(ApiResponse(0, "fine", "a"))))
        assertEquals(listOf(StateBean(StateType.SUCCESS, "ok")), states)
    }

    @Test
    fun requestPostsSuccessThenEmptyForNullData() {
        // Null data still posts SUCCESS, then EMPTY with the given message, and the block is never
        // called.
        assertEquals(emptyList<String>(), request(ApiResult.Success(ApiResponse(0, "fine", null))))
        assertEquals(listOf(StateBean(StateType.SUCCESS, "ok"), StateBean(StateType.EMPTY, "none")), states)
    }

    @Test
    fun requestPostsTheServersMessageOrTheExceptionsAsError() {
        // A non-zero code, 7 here, turns a Success into an ERROR carrying the server's message; an
        // Error carries the exception's message.
        request(ApiResult.Success(ApiResponse(7, "quota exceeded", "a")))
        request(ApiResult.Error(IOException("timeout")))
        assertEquals(listOf(StateBean(StateType.ERROR, "quota exceeded"), StateBean(StateType.ERROR, "timeout")), states)
    }

    @Test
    fun handleResultHandsOnTheDataOrTheStateOfWhatWentWrong() {
        val outcomes = mutableListOf<Any>()
        runBlocking {
            for (result in listOf<ApiResult<ApiResponse<String>>>(
                ApiResult.Success(ApiResponse(0, "fine", "a")), ApiResult.Success(ApiResponse(0, "fine", null)),
                ApiResult.Success(ApiResponse(7, "quota exceeded", "a")), ApiResult.Error(IOException("timeout"))
            )) model.handleResult(result, { outcomes += it }, { outcomes += it })
        }
        // For null data, handleResult uses its own "data is null" message.
        assertEquals(listOf("a", StateBean(StateType.EMPTY, "data is null"), StateBean(StateType.ERROR, "quota exceeded"),
            StateBean(StateType.ERROR, "timeout")), outcomes)
        assertEquals(emptyList<StateBean>(), states)
    }

    @Test
    fun clearingTheModelShutsItsPoolDown() {
        val store = ViewModelStore()
        val cleared = ViewModelProvider(store, ViewModelProvider.NewInstanceFactory())[BaseViewModel::class.java]
        // Clearing the store runs the model's onCleared.
        store.clear()
        assertTrue((cleared.scope.executor as ExecutorService).isShutdown)
    }
}
