/*
 * Formats milliseconds as a clock string, HH:MM:SS when at least an hour and MM:SS otherwise.
 */
package com.galrolio.lib_power_video_playuer

import java.util.concurrent.TimeUnit

fun Long.formatDuration(): String {
    val hours = TimeUnit.MILLISECONDS.toHours(this)
    val minutes = TimeUnit.MILLISECONDS.toMinutes(this)
    val seconds = TimeUnit.MILLISECONDS.toSeconds(this)
    // Lower units subtract whole higher units: 3,725,000 ms gives hours 1, minutes 62, seconds
    // 3725, shown as 01:02:05; 65,000 ms gives 01:05.
    return when {
        hours > 0 -> String.format(
            "%02d:%02d:%02d", hours, minutes - TimeUnit.HOURS.toMinutes(hours), seconds - TimeUnit.MINUTES.toSeconds(
                minutes
            )
        )
        else -> String.format(
            "%02d:%02d", minutes, seconds - TimeUnit.MINUTES.toSeconds(
                minutes
            )
        )
    }
}

/**
 * Seconds are converted to milliseconds first, so 90 gives 01:30.
 */
fun Long.formatDurationFromSeconds() = (this * 1_000).formatDuration()
