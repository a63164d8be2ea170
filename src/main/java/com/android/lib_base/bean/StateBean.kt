/*
 * A StateType paired with an optional message; ExceptionHandler builds the ERROR ones.
 */
package com.android.lib_base.bean

import com.dalvano.lib_business.base.StateType

data class StateBean(val state: StateType, val message: String?)
