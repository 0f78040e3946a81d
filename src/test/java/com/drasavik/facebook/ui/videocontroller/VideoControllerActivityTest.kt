/*
 * Checks VideoControllerActivity opened through its createIntent with a file or web path. It
 * covers playback across pause and resume, the mute toggle with its stored flag and stream volume,
 * the share item, and the exit on an empty path.
 */
package com.drasavik.facebook.ui.videocontroller

import android.content.Context
import android.media.AudioManager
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
import org.robolectric.Robolectric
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
    fun aFileVideoPlaysGoesOnAfterAPauseMutesAndOffersSharing() {
        // Built by hand so the controller can pause and resume the activity.
        val controller = Robolectric.buildActivity(VideoControllerActivity::class.java,
            VideoControllerActivity.createIntent(app, "file:///sdcard/FacebookDownloader/clip.mp4")).setup()
        val activity = controller.get()
        val video = activity.findViewById<VideoView>(R.id.videoView)
        assertEquals("file:///sdcard/FacebookDownloader/clip.mp4", shadowOf(video).videoPath)
        // Robolectric's VideoView never prepares by itself, so onPrepared is fired by hand to
        // start playback.
        shadowOf(video).onPreparedListener.onPrepared(null)
        assertTrue(video.isPlaying)
        video.seekTo(5000)
        controller.pause()
        assertFalse(video.isPlaying)
        controller.resume()
        assertTrue(video.isPlaying)
        // Resume picks up at the 5000 ms position set before the pause.
        assertEquals(5000, video.currentPosition)

        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Setting volume 7 before muting shows that the toggle drops it to 0 and later puts back
        // 7, not a default level.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0)
        val mute = activity.findViewById<ImageView>(R.id.btnToggleVolume)
        mute.performClick()
        assertTrue(prefs().getBoolean("IS_MUTED", false))
        assertEquals(R.drawable.ic_round_volume_off_24px, shadowOf(mute.drawable).createdFromResId)
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        mute.performClick()
        assertFalse(prefs().getBoolean("IS_MUTED", true))
        assertEquals(R.drawable.ic_round_volume_up_24px, shadowOf(mute.drawable).createdFromResId)
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC))

        assertTrue(shareItem(activity).isVisible)
        // Sharing is offered only for the local file path; a web path hides the item.
        assertFalse(shareItem(open("https://video.example/clip.mp4")).isVisible)
    }

    @Test
    fun anEmptyPathToastsAndCloses() {
        // An empty path both shows the something_went_wrong toast and finishes during setup.
        val activity = open("")
        assertTrue(activity.isFinishing)
        assertEquals(app.getString(R.string.something_went_wrong), ShadowToast.getTextOfLatestToast())
    }
}
