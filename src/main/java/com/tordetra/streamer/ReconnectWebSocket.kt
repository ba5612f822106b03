/*
 * Waits two seconds, then calls initWebSocket again on the activity.
 */
package com.tordetra.streamer

import kotlinx.coroutines.delay

internal suspend fun MainActivity.reconnectWebSocket() {
    delay(2000)
    initWebSocket()
}
