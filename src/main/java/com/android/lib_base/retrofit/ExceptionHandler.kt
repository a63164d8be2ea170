/*
 * Turns any thrown exception into an ERROR StateBean carrying the exception's message, optionally
 * posting it to a LiveData.
 */
package com.android.lib_base.retrofit

import androidx.lifecycle.MutableLiveData
import com.android.lib_base.bean.StateBean
import com.dalvano.lib_business.base.StateType

object ExceptionHandler {
    fun toState(exception: Throwable): StateBean = StateBean(StateType.ERROR, exception.message)

    /**
     * postValue may be called from any thread; observers receive the state later on the main
     * thread.
     */
    fun postState(exception: Throwable, liveData: MutableLiveData<StateBean>) {
        liveData.postValue(toState(exception))
    }
}
