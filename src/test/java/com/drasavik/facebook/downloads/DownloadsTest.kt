/*
 * Drives the downloads tab of HomeActivity using downloads served by LocalServer, video files
 * written straight into the download folder and rows stored through the DAO. The row tag,
 * notifications, prefs and files are checked as results. Each test picks the third pager page,
 * waits for the first file list and reaches rows through the RecyclerView, so the asserts see what
 * the adapter bound.
 */
package com.drasavik.facebook.downloads

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.view.View
import android.widget.PopupMenu
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.customview.getCustomView
import com.afollestad.materialdialogs.input.getInputField
import com.drasavik.facebook.LocalServer
import com.drasavik.facebook.NotificationHelper
import com.drasavik.facebook.ResourceIds
import com.drasavik.facebook.db.VideoDatabase
import com.drasavik.facebook.db.VideoEntity
import com.drasavik.facebook.idleFor
import com.drasavik.facebook.launchHome
import com.drasavik.facebook.nativead.DownloadDirectory
import com.drasavik.facebook.nativead.formatFileSize
import com.drasavik.facebook.prefs
import com.drasavik.facebook.ui.home.HomeActivity
import com.drasavik.facebook.viewModel
import com.drasavik.facebook.waitUntil
import com.drasavik.fb.hd.nologin.R
import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.StatusUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DownloadsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val folder = DownloadDirectory.getDownloadFolder()
    /**
     * A getter, so each use calls getDatabase again and gets whatever instance exists after
     * TestApp cleared the old one.
     */
    private val dao get() = VideoDatabase.getDatabase(app).videoDao()
    private lateinit var home: HomeActivity

    @Before
    fun setUp() {
        // With is_free_user false, ad calls go straight to their callback, as AdsAndStartTest
        // shows.
        prefs().edit().putBoolean("is_free_user", false).commit()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    private fun open() {
        home = launchHome()
        // Page 2 must hold the one DownloadsFragment, because list() uses single(), which throws
        // for none or several.
        home.findViewById<ViewPager>(R.id.viewpager).currentItem = 2
        waitUntil { home.viewModel().videoFilesLiveData.value != null }
    }

    private fun list() = home.supportFragmentManager.fragments.filterIsInstance<DownloadsFragment>().single()
        .requireView().findViewById<RecyclerView>(ResourceIds.recyclerView)

    private fun row(position: Int): DownloadAdapter.DownloadViewHolder {
        // A holder exists only once layout binds the row, so the looper is run until it does.
        waitUntil { list().findViewHolderForAdapterPosition(position) != null }
        return list().findViewHolderForAdapterPosition(position) as DownloadAdapter.DownloadViewHolder
    }

    private fun rowAction(position: Int) = row(position).itemView.findViewById<View>(ResourceIds.ivAction)

    /**
     * Room refuses main-thread queries by default, hence the IO dispatcher.
     */
    private fun record(path: String) = runBlocking(Dispatchers.IO) { dao.findByFilePath(path) }

    private fun popupItem(position: Int, item: Int) {
        row(position).itemView.findViewById<View>(ResourceIds.btnMore).performClick()
        val popup: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
        // Calls the popup's listener directly, as a tap on that item would.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
    }

    /**
     * The contents are zeros, and the modification time sets the list order.
     */
    private fun video(name: String, modified: Long, size: Int = 10) =
        File(folder, name).apply { writeBytes(ByteArray(size)); setLastModified(modified) }

    @Test
    fun aStartedDownloadCompletesWithItsRecordANotificationAndACompletedRow() = LocalServer(mapOf("/v.mp4" to ByteArray(50_000) { it.toByte() }), chunkDelayMillis = 50).use { server ->
        open()
        home.viewModel().startDownload(home, server.url("/v.mp4"), "42", "", false)
        val entity = home.viewModel().videoFilesLiveData.value!!.first()
        waitUntil { rowAction(0).tag == DownloadStatus.COMPLETED }
        // it.toByte() wraps every 256, so the comparison checks that each byte is in its place,
        // not just the length.
        assertTrue(File(entity.filePath).readBytes().contentEquals(ByteArray(50_000) { it.toByte() }))
        // The record may land later than the row status, hence a second wait.
        waitUntil { record(entity.filePath) != null }
        assertEquals(entity.taskId, record(entity.filePath)!!.taskId)
        // -1 is VideoEntity's default, so this shows a real task id was assigned.
        assertNotEquals(-1, entity.taskId)
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        assertTrue(notifications.any { it.extras.getString(Notification.EXTRA_TITLE) == app.getString(R.string.download_is_completed) })
        assertEquals(1L, prefs().getLong("downloads_count", 0))
    }

    @Test
    fun eachCompletedNotificationOpensItsOwnVideo() {
        // Two URLs give two task ids, and each notification is looked up by its task's id.
        val tasks = listOf("a.mp4", "b.mp4").map { DownloadTask.Builder("http://video.example/$it", folder).setFilename(it).build() }
        tasks.forEach { NotificationHelper.showCompleted(app, it) }
        val manager = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // savedIntents holds what each PendingIntent would send, and VIDEO_PATH must be that
        // task's file.
        val opened = tasks.map { shadowOf(manager.getNotification(it.id).contentIntent).savedIntents.last().getStringExtra("VIDEO_PATH") }
        assertEquals(tasks.map { it.file!!.absolutePath }, opened)
    }

    @Test
    fun aMissingVideoEndsInAnErrorRowAndNotification() = LocalServer(emptyMap(), chunkDelayMillis = 500).use { server ->
        open()
        home.viewModel().startDownload(home, server.url("/gone.mp4"), "9", "", false)
        waitUntil { rowAction(0).tag == DownloadStatus.ERROR }
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        assertTrue(notifications.any { it.extras.getString(Notification.EXTRA_TITLE) == app.getString(R.string.error) })
    }

    @Test
    fun aRunningDownloadPausesAndResumesFromItsRow() = LocalServer(mapOf("/slow.mp4" to ByteArray(400_000)), chunkDelayMillis = 40).use { server ->
        open()
        home.viewModel().startDownload(home, server.url("/slow.mp4"), "7", "", false)
        val entity = home.viewModel().videoFilesLiveData.value!!.first()
        waitUntil { rowAction(0).tag == DownloadStatus.RUNNING }
        rowAction(0).performClick()
        // The tag turns PAUSED at once on click, before the task reaches IDLE below.
        assertEquals(DownloadStatus.PAUSED, rowAction(0).tag)
        waitUntil { (list().adapter as DownloadAdapter).items[0].status == StatusUtil.Status.IDLE }
        // The download paused part way, so the file holds fewer bytes than served.
        assertTrue(File(entity.filePath).length() < 400_000)

        // The second tap resumes, and the 30-second wait covers the rest of the slow transfer.
        rowAction(0).performClick()
        waitUntil(30) { rowAction(0).tag == DownloadStatus.COMPLETED }
        assertEquals(400_000L, File(entity.filePath).length())
    }

    @Test
    fun theListShowsTheFolderVideosNewestFirstWithTheirRecordsAndAnEmptyViewWhenThereAreNone() {
        open()
        val empty = home.supportFragmentManager.fragments.filterIsInstance<DownloadsFragment>().single()
            .requireView().findViewById<View>(ResourceIds.empty_view)
        // With no files written yet, the empty view must show.
        waitUntil { empty.visibility == View.VISIBLE }

        video("old.mp4", 1_000_000)
        video("new.mp4", 2_000_000)
        // notes.txt is the newest file but not an .mp4, and the list below holds only the two
        // videos.
        video("notes.txt", 3_000_000)
        // Only old.mp4 gets a record, so new.mp4 shows with an empty videoUrl.
        runBlocking { dao.insert(VideoEntity(title = "old.mp4", filePath = File(folder, "old.mp4").absolutePath, videoUrl = "http://video.example/old")) }
        home.viewModel().loadVideoFiles()
        waitUntil { (list().adapter as DownloadAdapter).items.size == 2 }
        val items = (list().adapter as DownloadAdapter).items
        // Newest first: the file modified at 2,000,000 comes before the one at 1,000,000.
        assertEquals(listOf("new.mp4", "old.mp4"), items.map { it.title })
        assertEquals(listOf("", "http://video.example/old"), items.map { it.videoUrl })
        assertEquals(View.GONE, empty.visibility)
    }

    @Test
    fun rowActionsRenameShowDetailsAndDelete() {
        // clip.mp4 is newer than taken.mp4, so it is row 0, and its 1536 bytes show as 1.5 KB in
        // details.
        video("clip.mp4", 1_000_000, size = 1536)
        video("taken.mp4", 500_000)
        runBlocking { dao.insert(VideoEntity(title = "clip.mp4", filePath = File(folder, "clip.mp4").absolutePath)) }
        open()
        waitUntil { (list().adapter as DownloadAdapter).items.size == 2 }

        popupItem(0, R.id.menu_details)
        val details = (ShadowDialog.getLatestDialog() as MaterialDialog).getCustomView()
        assertEquals("clip.mp4", details.findViewById<TextView>(R.id.tvFileName).text.toString())
        assertEquals(formatFileSize(1536), details.findViewById<TextView>(R.id.tvSize).text.toString())

        popupItem(0, R.id.menu_rename)
        var dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        // Lets the dialog's posted setup run before its input is edited.
        idleFor(100)
        // The name is typed without an extension. "taken" collides with taken.mp4, so a toast
        // shows and clip.mp4 stays.
        dialog.getInputField().setText("taken")
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.file_is_existed) }
        assertTrue(File(folder, "clip.mp4").exists())

        popupItem(0, R.id.menu_rename)
        dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        idleFor(100)
        dialog.getInputField().setText("renamed")
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
        val renamed = File(folder, "renamed.mp4")
        // A good rename moves the file and updates the record's title and path, which is why the
        // record is found here under the new path.
        waitUntil { record(renamed.absolutePath)?.title == "renamed.mp4" }
        assertTrue(renamed.exists() && !File(folder, "clip.mp4").exists())
        assertEquals("renamed.mp4", (list().adapter as DownloadAdapter).items[0].title)

        // Removing the file behind the app's back makes the next rename fail, which leaves the
        // record as it was and creates none for again.mp4.
        renamed.delete()
        popupItem(0, R.id.menu_rename)
        dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        idleFor(100)
        dialog.getInputField().setText("again")
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.something_went_wrong) }
        assertEquals("renamed.mp4", record(renamed.absolutePath)!!.title)
        assertNull(record(File(folder, "again.mp4").absolutePath))

        row(0).itemView.findViewById<View>(ResourceIds.btnDelete).performClick()
        // Delete removes both the file and its record, so only taken.mp4 remains in the list.
        waitUntil { !renamed.exists() && record(renamed.absolutePath) == null }
        assertEquals(listOf("taken.mp4"), home.viewModel().videoFilesLiveData.value!!.map { it.title })
    }
}
