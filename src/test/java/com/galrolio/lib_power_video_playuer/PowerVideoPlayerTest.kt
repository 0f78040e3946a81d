package com.galrolio.lib_power_video_playuer

import android.content.Intent
import android.content.pm.ActivityInfo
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
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(125_000, 0))
        val activity = open(path)
        val player = activity.findViewById<PowerVideoView>(R.id.powerVideoView)
        assertEquals("02:05", activity.findViewById<TextView>(R.id.tvDuration).text.toString())
        assertTrue(player.isPlaying())
        activity.findViewById<View>(R.id.btnPlayPause).performClick()
        assertFalse(player.isPlaying())
        activity.findViewById<View>(R.id.btnPlayPause).performClick()
        assertTrue(player.isPlaying())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tutorialView).visibility)

        val gestures = activity.findViewById<View>(R.id.swipeGestureLayout)
        assertNotNull(shadowOf(gestures).onTouchListener)
        activity.findViewById<View>(R.id.btnLock).performClick()
        assertNull(shadowOf(gestures).onTouchListener)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btnUnLock).visibility)
        activity.findViewById<View>(R.id.btnUnLock).performClick()
        assertNotNull(shadowOf(gestures).onTouchListener)

        activity.findViewById<View>(R.id.btnScreenRotation).performClick()
        assertTrue(player.isFullscreen())
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        activity.findViewById<View>(R.id.btnScreenRotation).performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)

        assertEquals(View.GONE, open(path).findViewById<View>(R.id.tutorialView).visibility)
    }

    @Test
    fun anEmptyPathClosesThePlayer() {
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
        fun touch(action: Int, x: Float, y: Float) = listener.onTouch(view, MotionEvent.obtain(0, 0, action, x, y, 0))
        touch(MotionEvent.ACTION_DOWN, 50f, 50f)
        touch(MotionEvent.ACTION_MOVE, 170f, 60f)
        touch(MotionEvent.ACTION_UP, 170f, 60f)
        assertEquals(listOf("start RIGHT", "move RIGHT 120.0", "end"), events)

        events.clear()
        touch(MotionEvent.ACTION_DOWN, 50f, 50f)
        touch(MotionEvent.ACTION_MOVE, 140f, 130f)
        touch(MotionEvent.ACTION_UP, 140f, 130f)
        idleFor(10)
        assertEquals(listOf("tap"), events)
    }
}
