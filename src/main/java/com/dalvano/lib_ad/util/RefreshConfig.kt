package com.dalvano.lib_ad.util

/** The shared refresh config that com.dalvano.lib_ad.AdHelper hands out. */
object RefreshConfig
