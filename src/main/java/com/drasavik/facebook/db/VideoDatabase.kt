/*
 * Declares the Room database that holds VideoEntity rows and hands out one shared instance per
 * process. getDatabase first reads the volatile field without a lock. It then checks again inside
 * synchronized before building, so concurrent first calls create only one database.
 */
package com.drasavik.facebook.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [VideoEntity::class], version = 1)
abstract class VideoDatabase() : RoomDatabase() {
    abstract fun videoDao(): VideoDao

    companion object {
        @Volatile
        private var INSTANCE: VideoDatabase? = null

        fun getDatabase(context: Context): VideoDatabase {
            INSTANCE?.let {
                return it
            }
            synchronized(this) {
                // Another thread may have built it while this one waited.
                INSTANCE?.let { return it }
                // The application context keeps the singleton from holding on to an Activity.
                val instance =
                    Room.databaseBuilder(
                        context.applicationContext,
                        VideoDatabase::class.java,
                        "videos.db"
                    ).build()

                INSTANCE = instance
                return instance
            }
        }
    }
}
