/*
 * A Room row in table "videos" for one downloaded video. It also has two @Ignore fields,
 * totalOffset and totalLength, which are never stored and so read back as 0. The -1 defaults of
 * taskId and createdAt mark values not yet set, and DownloadsTest checks that a started download
 * gets a real taskId.
 */
package com.drasavik.facebook.db

import android.content.Context
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.OkDownload
import com.liulishuo.okdownload.StatusUtil
import com.drasavik.facebook.nativead.DownloadDirectory

@Entity(tableName = "videos")
data class VideoEntity(
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0,
    @ColumnInfo(name = "task_id")
    var taskId: Int = -1,
    @ColumnInfo(name = "created_at")
    var createdAt: Long = -1,
    var title: String = "",
    @ColumnInfo(name = "file_path")
    var filePath: String = "",
    @ColumnInfo(name = "video_url")
    var videoUrl: String = "",
    @ColumnInfo(name = "image_url")
    var imageUrl: String = "",
    var status: StatusUtil.Status = StatusUtil.Status.COMPLETED,
    @Ignore
    var totalOffset: Long = 0,
    @Ignore
    var totalLength: Long = 0,
) {
    /**
     * Rebuilds the task from videoUrl, the download folder and title, so changing any of these
     * gives a different result; may return null.
     */
    fun getDownloadFile(context: Context): DownloadTask? {
        val dir = DownloadDirectory.getDownloadFolder()
        val task = DownloadTask
            .Builder(videoUrl, dir.absolutePath, title)
            .build()
        // The built task is only a lookup key: findSameTask searches the tasks the dispatcher
        // already holds, and nothing is enqueued here.
        return OkDownload
            .with()
            .downloadDispatcher()
            .findSameTask(task)
    }

}
