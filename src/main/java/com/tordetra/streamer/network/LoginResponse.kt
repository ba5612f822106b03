/*
 * Holds the login reply that Gson reads from JSON, with SerializedName binding each snake_case
 * key.
 */
package com.tordetra.streamer.network

import com.google.gson.annotations.SerializedName

/**
 * Missing keys leave the nullable fields null.
 */
data class LoginResponse(
    @SerializedName("access_granted") val accessGranted: Boolean,
    @SerializedName("user_id") val userId: Int,
    @SerializedName("server_ip") val serverIp: String,
    @SerializedName("server_name") val serverName: String,
    @SerializedName("rtmp_server_ip") val rtmpServerIp: String?,
    @SerializedName("websocket_server_ip") val websocketServerIp: String?,
    @SerializedName("websocket_server_port") val websocketServerPort: Int?,
    @SerializedName("message") val message: String?
)
