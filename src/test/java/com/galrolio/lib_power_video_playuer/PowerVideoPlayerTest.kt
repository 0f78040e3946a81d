/*
 * Tests the player library's PowerVideoPlayerActivity and SwipeGestureListener under Robolectric.
 * Media info is registered with ShadowMediaPlayer for a path before the activity opens it. The
 * tests then press its buttons, drive its lifecycle and check playback, orientation, stream volume
 * and the phone-state listener. The last test feeds MotionEvents straight into a
 * SwipeGestureListener.
 */
package com.galrolio.lib_power_video_playuer

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.media.AudioManager
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.drasavik.facebook.idleFor
import com.drasavik.facebook.open
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class PowerVideoPlayerTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun open(path: String) = open(PowerVideoPlayerActivity::class.java, PowerVideoPlayerActivity.createIntent(app, path))

    @Test
    fun aVideoPlaysPausesLocksRotatesAndShowsTheTutorialOnce() {
        val path = "file:///sdcard/FacebookDownloader/clip.mp4"
        // ShadowMediaPlayer needs media info for a data source before it can prepare it. 125_000
        // ms is 2 min 5 s, shown as 02:05.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(125_000, 0))
        val activity = open(path)
        val player = activity.findViewById<PowerVideoView>(R.id.powerVideoView)
        assertEquals("02:05", activity.findViewById<TextView>(R.id.tvDuration).text.toString())
        assertTrue(player.isPlaying())
        activity.findViewById<View>(R.id.btnPlayPause).performClick()
        assertFalse(player.isPlaying())
        activity.findViewById<View>(R.id.btnPlayPause).performClick()
        assertTrue(player.isPlaying())
        // The tutorial shows on this first open and is GONE on the second open at the end of the
        // test.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tutorialView).visibility)

        val gestures = activity.findViewById<View>(R.id.swipeGestureLayout)
        // Locking removes the touch listener from the gesture layer, and unlocking puts one back.
        assertNotNull(shadowOf(gestures).onTouchListener)
        activity.findViewById<View>(R.id.btnLock).performClick()
        assertNull(shadowOf(gestures).onTouchListener)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btnUnLock).visibility)
        activity.findViewById<View>(R.id.btnUnLock).performClick()
        assertNotNull(shadowOf(gestures).onTouchListener)

        // Each press flips orientation: the first goes to landscape and fullscreen, the second
        // back to portrait.
        activity.findViewById<View>(R.id.btnScreenRotation).performClick()
        assertTrue(player.isFullscreen())
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        activity.findViewById<View>(R.id.btnScreenRotation).performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)

        assertEquals(View.GONE, open(path).findViewById<View>(R.id.tutorialView).visibility)
    }

    @Test
    fun theVolumeToggleMutesAndRestoresPlaybackComesBackAndTheCallListenerGoesWithThePlayer() {
        val path = "file:///sdcard/FacebookDownloader/back.mp4"
        // Registered again for this other path, because ShadowMediaPlayer keys media info by data
        // source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(125_000, 0))
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        // Built by hand so the test can drive pause, stop, restart and destroy; 100 ms of looper
        // time lets playback start.
        val controller = Robolectric.buildActivity(PowerVideoPlayerActivity::class.java, PowerVideoPlayerActivity.createIntent(app, path)).setup()
        idleFor(100)
        val activity = controller.get()
        val toggle = activity.findViewById<View>(R.id.btnToggleVolume)
        toggle.performClick()
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        toggle.performClick()
        // Muting from 5 and then unmuting restores 5, the level held before muting.
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC))

        val player = activity.findViewById<PowerVideoView>(R.id.powerVideoView)
        controller.pause().stop()
        assertFalse(player.isPlaying())
        // After stop, restart and resume start playback again once the looper has run.
        controller.restart().resume()
        idleFor(100)
        assertTrue(player.isPlaying())

        val phone = shadowOf(activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
        // The call-state listener is registered while the player lives and is dropped on destroy,
        // leaving LISTEN_NONE.
        assertEquals(PhoneStateListener.LISTEN_CALL_STATE, phone.eventFlags)
        controller.pause().stop().destroy()
        assertEquals(PhoneStateListener.LISTEN_NONE, phone.eventFlags)
    }

    @Test
    fun anEmptyPathClosesThePlayer() {
        // The intent carries no path extra, which counts as empty and finishes the activity.
        val activity = Robolectric.buildActivity(PowerVideoPlayerActivity::class.java, Intent(app, PowerVideoPlayerActivity::class.java)).setup().get()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun swipesStartPastHundredPixelsAndShorterMovesAreTaps() {
        val events = mutableListOf<String>()
        val listener = object : SwipeGestureListener(false) {
            override fun onSwipeStart(direction: SwipeDirection) { events += "start $direction" }
            override fun onSwipeEnd() { events += "end" }
            override fun onSwipeMove(direction: SwipeDirection, distance: Float) { events += "move $direction $distance" }
            override fun onSingleTap() { events += "tap" }
            override fun onDoubleTap(event: MotionEvent) { events += "double" }
        }
        val view = View(app)
        // Every event uses down and event time 0, so only positions and actions differ between
        // them.
        fun touch(action: Int, x: Float, y: Float) = listener.onTouch(view, MotionEvent.obtain(0, 0, action, x, y, 0))
        touch(MotionEvent.ACTION_DOWN, 50f, 50f)
        // Going from x = 50 to 170 covers 120 px, past the 100 px threshold, so this move starts a
        // RIGHT swipe. The next move then reports 30.0, which is 200 − 170.
        touch(MotionEvent.ACTION_MOVE, 170f, 60f)
        touch(MotionEvent.ACTION_MOVE, 200f, 60f)
        touch(MotionEvent.ACTION_UP, 200f, 60f)
        assertEquals(listOf("start RIGHT", "move RIGHT 30.0", "end"), events)

        events.clear()
        touch(MotionEvent.ACTION_DOWN, 50f, 50f)
        // Here dx is 90 and dy is 80, both within 100, so no swipe starts and the release counts
        // as a tap.
        touch(MotionEvent.ACTION_MOVE, 140f, 130f)
        touch(MotionEvent.ACTION_UP, 140f, 130f)
        // The tap is reported only after the looper runs, so 10 ms are idled before checking.
        idleFor(10)
        assertEquals(listOf("tap"), events)
    }
}
