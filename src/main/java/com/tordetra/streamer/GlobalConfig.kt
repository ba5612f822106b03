/*
 * Holds process-wide mutable orientation and resolution strings that the setup screen overwrites;
 * they live in memory only.
 */
package com.tordetra.streamer

class GlobalConfig {
    companion object {
        var selectedOrientation: String = "portrait"

        var portraitResolution: String = "1280x720"

        // Resolução landscape (largura: 1920, altura: 1080)
        var landscapeResolution: String = "1920x1080"
    }
}
