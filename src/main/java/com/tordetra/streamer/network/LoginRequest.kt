package com.tordetra.streamer.network

/**
 * Corpo do POST streamer/v1/login.
 */
data class LoginRequest(val username: String, val password: String)
