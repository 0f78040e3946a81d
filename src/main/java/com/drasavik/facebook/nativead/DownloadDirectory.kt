package com.drasavik.facebook.nativead

import android.os.Environment
import java.io.File

class DownloadDirectory {

    companion object {
        fun getDownloadFolder(): File {
            // Only the last folder level is created. The File is returned even if mkdir fails.
            val mediaStorageDir1 =
                File(Environment.getExternalStorageDirectory(), "/FacebookDownloader")
            if (!mediaStorageDir1.exists()) {
                mediaStorageDir1.mkdir()
            }
            return mediaStorageDir1
        }
    }
}
