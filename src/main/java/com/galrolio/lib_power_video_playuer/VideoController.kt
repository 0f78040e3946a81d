package com.galrolio.lib_power_video_playuer

/**
 * What PowerVideoView asks of its screen: the rotate button, the controls showing and hiding, and
 * the close button.
 */
interface VideoController {
    fun toggleFullscreen()
    fun onControlsShown()
    fun onControlsHidden()
    fun close()
}
