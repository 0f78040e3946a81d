/*
 * Runs the DAO through the app's database singleton, then closes it and opens the same "videos.db"
 * file with a separate Room builder, showing that rows outlive the connection. All queries run on
 * Dispatchers.IO because Room refuses main-thread queries by default.
 */
package com.drasavik.facebook.db

import androidx.room.Room
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VideoDatabaseTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun recordsAreStoredFoundRenamedDeletedAndKeptAcrossOpens() = runBlocking(Dispatchers.IO) {
        val dao = VideoDatabase.getDatabase(context).videoDao()
        val item = VideoEntity(taskId = 7, title = "a.mp4", filePath = "/d/a.mp4", videoUrl = "http://v", imageUrl = "http://i")
        // insert returns the generated row id, and storing it back lets update and delete find
        // this row.
        item.id = dao.insert(item)

        assertEquals(item.copy(), dao.findByFilePath("/d/a.mp4"))
        assertNull(dao.findByFilePath("/d/none.mp4"))

        item.title = "b.mp4"
        item.filePath = "/d/b.mp4"
        assertEquals(1, dao.update(item))
        assertEquals("b.mp4", dao.findByFilePath("/d/b.mp4")!!.title)
        // An id with no row updates 0 rows.
        assertEquals(0, dao.update(item.copy(id = item.id + 100)))

        VideoDatabase.getDatabase(context).close()
        val reopened = Room.databaseBuilder(context, VideoDatabase::class.java, "videos.db").build()
        val again = reopened.videoDao()
        assertEquals(7, again.findByFilePath("/d/b.mp4")!!.taskId)
        again.delete(item)
        assertNull(again.findByFilePath("/d/b.mp4"))
        reopened.close()
    }
}
