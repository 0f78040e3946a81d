/*
 * Two text formatters: a byte count shown in steps of 1024 with one decimal, and a count of
 * seconds shown as mm:ss or hh:mm:ss.
 */
package com.drasavik.facebook.nativead

fun formatFileSize(size: Long): String {
    if (size < 1024) {
        return "$size B"
    }
    // z is the 1024-power. For 1536 bytes, z = 1, giving "1.5 KB".
    val z = (Math.log(size.toDouble()) / Math.log(1024.0)).toInt()
    // For 2,000,000 bytes, z = 2 picks "M", and 2000000 / 1048576 ≈ 1.907 gives "1.9 MB".
    return String.format("%.1f %sB", size.toDouble() / Math.pow(1024.0, z.toDouble()), "KMGTPE"[z - 1])
}

fun formatDuration(duration: Long): String {
    val seconds = duration % 60
    val minutes = duration / 60 % 60
    // Hours wrap at 24. For 3725, the result is "01:02:05".
    val hours = duration / (60 * 60) % 24

    return if (hours > 0)
        String.format("%02d:%02d:%02d", hours, minutes, seconds)
    else
        String.format("%02d:%02d", minutes, seconds)
}
