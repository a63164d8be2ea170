package com.dalvano.lib_ad.util

/** The shared jump config that com.dalvano.lib_ad.AdHelper hands out. */
object JumpConfig
