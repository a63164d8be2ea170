/*
 * Keeps one lazily made repository that builds a Retrofit client for the backend address in
 * settings, fetches the app config for the app's version, and stores the config as JSON in its own
 * preferences. Each switch getter parses the stored JSON anew on every call, so a config saved
 * through setAppConfig is seen at once.
 */
package com.dalvano.lib_business.repository

import android.content.Context
import com.android.lib_base.BaseApp
import com.android.lib_base.bean.ApiResponse
import com.dalvano.lib_business.bean.AppConfig
import com.google.gson.Gson
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * The backend client and the app config it serves. The config is kept for the next start, whose splash
 * decides on its open ad before the new config arrives; every switch is off while there is none.
 */
class BusinessRepository private constructor() {
    companion object {
        val instance by lazy { BusinessRepository() }
    }

    interface Api {
        @POST("app/config")
        suspend fun appConfig(@Body body: Map<String, String>): ApiResponse<AppConfig>
    }

    private var client: Retrofit? = null
    private val prefs get() = BaseApp.instance.getSharedPreferences("business_repository", Context.MODE_PRIVATE)

    /** The backend at the setting "backend_base_url". */
    val retrofit: Retrofit
        get() {
            val url = BaseApp.instance.setting("backend_base_url", "http://127.0.0.1:8080/")
            // The cached client is reused only while its base URL equals the setting; a changed
            // setting builds and caches a new client on the next read. Retrofit requires the base
            // URL to end in "/".
            return client?.takeIf { it.baseUrl().toString() == url } ?: Retrofit.Builder().baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create()).build().also { client = it }
        }

    suspend fun postAppConfig(versionName: String, onSuccess: (AppConfig) -> Unit, onFail: () -> Unit) {
        // Any exception from building the client or from the call, such as a network error, is
        // caught here and ends in onFail.
        val response = runCatching { retrofit.create(Api::class.java).appConfig(mapOf("version" to versionName)) }
        // A reply whose code is not 0, or whose data is null, also counts as a failure.
        val config = response.getOrNull()?.takeIf { it.isOk }?.data
        if (config != null) onSuccess(config) else onFail()
    }

    fun setAppConfig(config: AppConfig?) {
        // Gson writes a null config as the text "null", which getAppConfig reads back as null.
        prefs.edit().putString("app_config", Gson().toJson(config)).apply()
    }

    /**
     * Returns null when nothing is stored.
     */
    fun getAppConfig(): AppConfig? = Gson().fromJson(prefs.getString("app_config", null), AppConfig::class.java)

    fun isGuideOpenEnabled() = getAppConfig()?.guide_open == true

    fun isWifiInterEnabled() = getAppConfig()?.wifi_inter == true

    fun isFqConnectInterEnabled() = getAppConfig()?.fq_connect_inter == true

    fun isFqDisConnectInterEnabled() = getAppConfig()?.fq_disconnect_inter == true

    fun isFqListNativeEnabled() = getAppConfig()?.fq_list_native == true

    fun isWifiRewardedEnabled() = getAppConfig()?.wifi_rewarded == true

    /**
     * A missing config or share text gives an empty string.
     */
    fun getShareText(): String = getAppConfig()?.share_text ?: ""
}
