/*
 * The outcomes a StateBean can report: success, empty result or error.
 */
package com.dalvano.lib_business.base

enum class StateType {
    SUCCESS, EMPTY, ERROR
}
