package com.galrolio.lib_power_video_playuer

/**
 * Playback commands a player implements; stop and close are separate calls.
 */
interface VideoController {
    fun play()
    fun pause()
    fun stop()
    fun close()
}
