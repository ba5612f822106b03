/*
 * Holds the correction-factor reply, which Gson reads into one Double.
 */
package com.tordetra.streamer.network

import com.google.gson.annotations.SerializedName

data class CorrectionResponse(
    @SerializedName("correctionFactor") val correctionFactor: Double
)
