package com.drasavik.facebook.nativead

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.io.File

/**
 * Returns the duration of this video file in seconds, 0 if it could not be read.
 */
fun File.getVideoDuration(context: Context): Long? {
    // Stays 0 when opening or reading the file throws. Becomes null when the duration value is not
    // a number.
    var duration: Long? = 0L
    var retriever: MediaMetadataRetriever? = null
    try {
        retriever = MediaMetadataRetriever()
        retriever.setDataSource(context, Uri.fromFile(this))
        val time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
        duration = time.toLongOrNull()

    } catch (e: Exception) {
        e.printStackTrace()
    } finally {
        // Released in every path, including after a failed setDataSource.
        retriever?.release()
    }
    // Milliseconds to whole seconds, rounded down: 90500 becomes 90.
    return duration?.let { it / 1000 }
}
