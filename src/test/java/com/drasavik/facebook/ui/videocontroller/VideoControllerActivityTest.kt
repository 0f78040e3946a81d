package com.drasavik.facebook.ui.videocontroller

import android.widget.ImageView
import android.widget.VideoView
import androidx.appcompat.widget.Toolbar
import com.drasavik.facebook.open
import com.drasavik.facebook.prefs
import com.drasavik.fb.hd.nologin.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class VideoControllerActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun open(path: String) = open(VideoControllerActivity::class.java, VideoControllerActivity.createIntent(app, path))

    private fun shareItem(activity: VideoControllerActivity) =
        activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menu_share_action)

    @Test
    fun aFileVideoPlaysOncePreparedMutesAndOffersSharing() {
        val activity = open("file:///sdcard/FacebookDownloader/clip.mp4")
        val video = activity.findViewById<VideoView>(R.id.videoView)
        assertEquals("file:///sdcard/FacebookDownloader/clip.mp4", shadowOf(video).videoPath)
        assertFalse(video.isPlaying)
        shadowOf(video).onPreparedListener.onPrepared(null)
        assertTrue(video.isPlaying)

        val mute = activity.findViewById<ImageView>(R.id.btnToggleVolume)
        mute.performClick()
        assertTrue(prefs().getBoolean("IS_MUTED", false))
        assertEquals(R.drawable.ic_round_volume_off_24px, shadowOf(mute.drawable).createdFromResId)
        mute.performClick()
        assertFalse(prefs().getBoolean("IS_MUTED", true))
        assertEquals(R.drawable.ic_round_volume_up_24px, shadowOf(mute.drawable).createdFromResId)

        assertTrue(shareItem(activity).isVisible)
        assertFalse(shareItem(open("https://video.example/clip.mp4")).isVisible)
    }

    @Test
    fun anEmptyPathToastsAndCloses() {
        val activity = open("")
        assertTrue(activity.isFinishing)
        assertEquals(app.getString(R.string.something_went_wrong), ShadowToast.getTextOfLatestToast())
    }
}
