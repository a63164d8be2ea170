/*
 * An event for EventBus: a type string and an optional payload, such as FQNodeActivity's chosen
 * node.
 */
package com.android.lib_base.event

data class EventInfo<T>(val type: String, val data: T?)
