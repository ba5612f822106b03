package com.tordetra.streamer.network

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    /**
     * Retrofit requires a base URL ending in a slash, so relative paths like "streamer/v1/login"
     * resolve under wp-json.
     */
    private const val BASE_URL = "https://streamer-api.example/wp-json/"

    /** Endereço em uso; um teste ou uma execução local o aponta para outro servidor antes do primeiro acesso a service. */
    var baseUrl = BASE_URL

    /**
     * Built on first access only, so the Retrofit instance and its Gson converter are created once
     * and shared.
     */
    val service: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
