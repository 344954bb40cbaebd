/*
 * Retrofit interface: each suspend call sends its request and returns the body parsed by Gson,
 * with the path resolved against the base URL chosen by AgreementServiceFactory.
 */
package com.network.api

import com.models.music.ColumnSubResponse
import com.models.music.MusicListResponse
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.QueryMap

/**
 * The agreement server's calls (type 1) and the music server's calls (type 2).
 */
interface AgreementService {

    @GET("config")
    suspend fun getAgreementConfig(): AgreementConfigResponse

    @POST("click")
    suspend fun uploadClickPriAgree()

    @GET("search")
    suspend fun getSearchLbList(@QueryMap params: HashMap<String, @JvmSuppressWildcards Any>): MusicListResponse

    @GET("column/sub")
    suspend fun getColumnSub(@QueryMap params: HashMap<String, @JvmSuppressWildcards Any>): ColumnSubResponse

    @GET("column/list")
    suspend fun getColumnList(@QueryMap params: HashMap<String, @JvmSuppressWildcards Any>): MusicListResponse
}
