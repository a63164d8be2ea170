package com.dalvano.lib_ad.util

/** The shared report config that com.dalvano.lib_ad.AdHelper hands out. */
object ReportConfig
