/*
 * Fetches a user's correction factor from the API and applies it through setCorrectionFactor on
 * the main thread, while HTTP errors and thrown exceptions are only logged.
 */
package com.tordetra.streamer

import android.util.Log
import com.tordetra.streamer.network.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.runFetchCorrectionFactor(userId: Int) {
    try {
        val response = ApiClient.service.getCorrectionFactor(userId)
        if (response.isSuccessful) {
            // A successful response with no body or no factor yields 1.0.
            val serverFactor =
                response.body()?.correctionFactor ?: 1.0

            withContext(Dispatchers.Main) {
                setCorrectionFactor(serverFactor)
            }
        } else {
            Log.w("CF", "API error ${response.code()}")
        }
    } catch (e: Exception) {
        Log.e("CF", "Erro fetching factor: ${e.message}")
    }
}
