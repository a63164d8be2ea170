package com.dalvano.lib_business.bean

/** The backend's app config: the ad switches, the VPN's disallowed apps ("&"-separated) and the share text. */
data class AppConfig(
    val guide_open: Boolean = false,
    val wifi_inter: Boolean = false,
    val fq_connect_inter: Boolean = false,
    val fq_disconnect_inter: Boolean = false,
    val fq_list_native: Boolean = false,
    val wifi_rewarded: Boolean = false,
    val fq_control: String? = null,
    val share_text: String? = null,
)
