/*
 * Shows a MaterialDialog with a video file's name, path, duration, size and modification time,
 * read from the VideoEntity and from the file on disk when the dialog opens.
 */
package com.drasavik.facebook.nativead

import android.annotation.SuppressLint
import android.content.Context
import androidx.appcompat.widget.AppCompatTextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.drasavik.facebook.db.VideoEntity
import com.drasavik.fb.hd.nologin.R
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

object FileDetailsDialog {
    @SuppressLint("SimpleDateFormat")
    fun showFileDetails(context: Context, videoItem: VideoEntity) {
        val materialDialog = MaterialDialog(context)
        materialDialog.title(R.string.btn_detail)
        materialDialog.customView(R.layout.layout_file_details_dialog, scrollable = true)
        materialDialog.positiveButton(R.string.ok)
        // This second call supplies only the click listener, which dismisses the dialog.
        materialDialog.positiveButton(null, null) { dialog -> dialog.dismiss() }
        // This works only after customView above has inflated the layout.
        val binding = materialDialog.getCustomView()
        val tvFileName = binding.findViewById<AppCompatTextView>(R.id.tvFileName)
        val tvPath = binding.findViewById<AppCompatTextView>(R.id.tvPath)
        val tvDuration = binding.findViewById<AppCompatTextView>(R.id.tvDuration)
        val tvSize = binding.findViewById<AppCompatTextView>(R.id.tvSize)
        val tvCreatedTime = binding.findViewById<AppCompatTextView>(R.id.tvCreatedTime)

        tvFileName.text = videoItem.title
        val videoFile = File(videoItem.filePath)
        // getVideoDuration gives seconds, or null when the metadata value is not a number, and
        // null leaves the field blank.
        videoFile.getVideoDuration(context)?.let {
            tvDuration.text = formatDuration(it)
        } ?: run {
            tvDuration.text = null
        }
        tvPath.text = videoFile.absolutePath
        // For a missing file, length() is 0 and lastModified() is 0, the epoch, which is formatted
        // in the device's default time zone.
        tvSize.text = formatFileSize(videoFile.length())
        val date = Date(videoFile.lastModified())
        val sdf = SimpleDateFormat("MM/dd/yyyy hh:mm:ss")
        tvCreatedTime.text = sdf.format(date)

        materialDialog.show()

    }


}
