/*
 * Builds an AgreementService whose base URL comes from string resources read through App.instance:
 * agreement_base_url when type is 1, and music_base_url for any other type. Because App.instance
 * is lateinit, this can only run after App.onCreate. Each getService call builds a new Retrofit,
 * but all of them share one OkHttp client.
 */
package com.network.api

import com.hbht.music.haiqu.App
import com.hbht.music.haiqu.R
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * Type 1 talks to the agreement server, type 2 to the music server; each base URL is a setting.
 */
class AgreementServiceFactory(private val type: Int) {

    fun getService(): AgreementService {
        val baseUrl = App.instance.getString(
            if (type == 1) R.string.agreement_base_url else R.string.music_base_url
        )
        // Retrofit requires the base URL to end in a slash, and the relative paths in
        // AgreementService are appended to it.
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(AgreementService::class.java)
    }

    companion object {
        private val client = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
    }
}
