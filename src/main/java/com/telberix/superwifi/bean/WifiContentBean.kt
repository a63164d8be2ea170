/*
 * A title with its value; the value may be absent.
 */
package com.telberix.superwifi.bean

data class WifiContentBean(val title: String, val value: String?)
