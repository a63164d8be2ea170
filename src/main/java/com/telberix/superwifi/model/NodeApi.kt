/*
 * Retrofit endpoints for the VPN node list and one node's connection content, both wrapped in
 * ApiResponse.
 */
package com.telberix.superwifi.model

import com.android.lib_base.bean.ApiResponse
import com.telberix.superwifi.bean.FQNodeBean
import retrofit2.http.GET
import retrofit2.http.Query

/** The backend's VPN nodes. */
interface NodeApi {
    @GET("node/list")
    suspend fun nodeList(): ApiResponse<List<FQNodeBean>>

    /**
     * The id is sent as a query parameter, e.g. node/content?id=5.
     */
    @GET("node/content")
    suspend fun nodeContent(@Query("id") id: Long): ApiResponse<FQNodeBean>
}
