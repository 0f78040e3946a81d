/*
 * Returns the FacebookDownloader folder under the external storage root, making it with mkdir,
 * which creates only that one level, when it is missing.
 */
package com.drasavik.facebook.nativead

import android.os.Environment
import java.io.File

class DownloadDirectory {

    companion object {
        fun getDownloadFolder(): File {
            val downloadFolder =
                File(Environment.getExternalStorageDirectory(), "/FacebookDownloader")
            if (!downloadFolder.exists()) {
                downloadFolder.mkdir()
            }
            return downloadFolder
        }
    }
}
