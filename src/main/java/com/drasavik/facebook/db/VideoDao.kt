/*
 * Room queries on the videos table, with rows looked up by their file path.
 */
package com.drasavik.facebook.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface VideoDao {
    @Insert
    suspend fun insert(video: VideoEntity): Long

    /**
     * Null when no row matches; it is not suspend, so call it off the main thread.
     */
    @Query("SELECT * FROM  videos WHERE file_path = :filePath")
    fun findByFilePath(filePath: String): VideoEntity?

    @Delete
    suspend fun delete(video: VideoEntity)

    @Update
    fun update(video: VideoEntity): Int
}
