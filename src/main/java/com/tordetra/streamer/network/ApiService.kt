/*
 * Declares the server calls as Retrofit suspend functions; each returns a Response, so an error
 * status comes back as a value the caller must check.
 */
package com.tordetra.streamer.network

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface ApiService {
    @POST("streamer/v1/login")
    suspend fun login(@Body req: LoginRequest): Response<LoginResponse>

    @GET("streamer/v1/correction-factor")
    suspend fun getCorrectionFactor(
        @Query("user_id") userId: Int
    ): Response<CorrectionResponse>

    /**
     * Map bodies are sent as flat JSON objects of string values; with Response<Unit> only the
     * status is read.
     */
    @POST("streamer/v1/connect")
    suspend fun connect(@Body body: Map<String, String>): Response<Unit>

    @POST("streamer/v1/disconnect")
    suspend fun disconnect(@Body body: Map<String, String>): Response<Unit>

    @POST("streamer/v1/latency")
    suspend fun sendLatency(@Body body: Map<String, String>): Response<Unit>
}
