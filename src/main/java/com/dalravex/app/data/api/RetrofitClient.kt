/*
 * Builds ApiService once, on first use; a JVM system property api.base.url, when set, replaces
 * BASE_URL, and Gson decodes bodies.
 */
package com.dalravex.app.data.api

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    const val BASE_URL = "https://api.app.example/"

    val api: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(System.getProperty("api.base.url", BASE_URL))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
