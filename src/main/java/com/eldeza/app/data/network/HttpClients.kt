package com.eldeza.app.data.network

import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

object HttpClients {
    /** Names the Java system property that holds the base URL of every cloud and update endpoint. */
    const val BASE_URL_PROPERTY = "eldeza.baseUrl"

    fun baseUrl(): String = System.getProperty(BASE_URL_PROPERTY, "http://localhost:8787").trimEnd('/')

    val api: OkHttpClient by lazy { OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build() }

    private val download by lazy { api.newBuilder().readTimeout(60, TimeUnit.SECONDS).build() }

    fun downloadClient(): OkHttpClient = download
}
