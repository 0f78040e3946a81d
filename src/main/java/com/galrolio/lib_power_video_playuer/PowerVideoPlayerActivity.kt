/*
 * Full-screen activity that plays the video path handed to it through createIntent, and closes at
 * once when that path is missing or empty. onCreate sets up one PowerVideoView with the screen
 * size, window and data source, attaches a VideoController callback, then prepares it. The
 * activity's lifecycle callbacks forward to the view's pause, play, stop and release. A private
 * preference flag lets the tutorial overlay show only on the first launch.
 */
package com.galrolio.lib_power_video_playuer

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

/**
 * Based Activity for video playing
 * For play video on fullscreen.
 */
class PowerVideoPlayerActivity : AppCompatActivity() {
    companion object {
        /**
         * Extra key written by createIntent and read in onCreate, so both must use this same
         * constant.
         */
        private const val VIDEO_PATH = "VIDEO_PATH"
        fun createIntent(context: Context, url: String): Intent {
            return Intent(context, PowerVideoPlayerActivity::class.java).apply {
                putExtra(VIDEO_PATH, url)
            }
        }
    }

    private var videoPath: String? = ""
    private lateinit var sharedPref: SharedPreferences
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_power_video_player)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = Color.BLACK

        }
        // Private preference file that holds only the tutorial flag read and cleared below.
        sharedPref = getSharedPreferences("power-video-player-pref", Context.MODE_PRIVATE)

        setSupportActionBar(findViewById(R.id.toolbar))
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            this.finish()
        }
        supportActionBar!!.setDisplayHomeAsUpEnabled(false)


        videoPath = intent?.getStringExtra(VIDEO_PATH)
        // TextUtils.isEmpty is true for both null (extra absent) and an empty string, so either
        // case finishes before any player setup runs.
        if (TextUtils.isEmpty(videoPath)) {
            finish()
            return
        }
        initPlayer()

        val metrics = DisplayMetrics()
        // Pixel size of the default display in its current orientation, handed to the view
        // together with the window it may change.
        this.windowManager.defaultDisplay.getMetrics(metrics);
        val screenWidth = metrics.widthPixels
        val screenHeight = metrics.heightPixels
        findViewById<PowerVideoView>(R.id.powerVideoView).screenWidth = screenWidth
        findViewById<PowerVideoView>(R.id.powerVideoView).screenHeight = screenHeight
        findViewById<PowerVideoView>(R.id.powerVideoView).window = window
        findViewById<PowerVideoView>(R.id.powerVideoView).setDataSource(videoPath)

        // The view calls back here for fullscreen, system UI and close events.
        findViewById<PowerVideoView>(R.id.powerVideoView).callback = object : VideoController {
            override fun toggleFullscreen() {
                val current = findViewById<PowerVideoView>(R.id.powerVideoView).isFullscreen()
                findViewById<PowerVideoView>(R.id.powerVideoView).setFullscreenMode(!current)
                // The orientation follows the view's state after the toggle: fullscreen gives
                // landscape, otherwise portrait.
                requestedOrientation = if (!findViewById<PowerVideoView>(R.id.powerVideoView).isFullscreen()) {
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                } else {
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                }
            }

            override fun onControlsShown() {
                // Both the shown and hidden events call the same method, and since it xors its
                // flags, each event flips the bars' visibility.
                hideSystemUi()
            }

            override fun onControlsHidden() {
                hideSystemUi()
            }

            override fun close() {
                finish()
            }
        }

        findViewById<PowerVideoView>(R.id.powerVideoView).prepare()
        // Defaults to true, so the tutorial appears on the first launch; the flag is then set to
        // false for every later one.
        val shouldShowTut = sharedPref.getBoolean("should_show_tut_video_player", true)
        if (shouldShowTut) {
            findViewById<PowerVideoView>(R.id.powerVideoView).showTutorial()
        } else {
            findViewById<PowerVideoView>(R.id.powerVideoView).hideTutorial()
        }
        with(sharedPref.edit()) {
            putBoolean("should_show_tut_video_player", false)
            // apply saves the flag asynchronously without blocking onCreate.
            apply()
        }

    }

    override fun onDestroy() {
        findViewById<PowerVideoView>(R.id.powerVideoView).release()
        super.onDestroy()
    }

    override fun onPause() {
        findViewById<PowerVideoView>(R.id.powerVideoView).pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        findViewById<PowerVideoView>(R.id.powerVideoView).play()
    }

    override fun onStop() {
        findViewById<PowerVideoView>(R.id.powerVideoView).stop()
        super.onStop()
    }

    private fun initPlayer() {
    }

    // Sets the stable/fullscreen layout flags and toggles the navigation, fullscreen and immersive flags
    fun hideSystemUi() {
        // Kotlin's infix or and xor share one precedence and run left to right: the current flags
        // are OR'ed with LAYOUT_STABLE and LAYOUT_FULLSCREEN, then HIDE_NAVIGATION and FULLSCREEN
        // are xor'ed.
        val uiOptions = window.decorView.systemUiVisibility or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN xor
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION xor
                View.SYSTEM_UI_FLAG_FULLSCREEN
        val newUiOptions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // IMMERSIVE_STICKY exists only from KitKat on, so older versions keep the flags
            // unchanged.
            uiOptions xor View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        } else {
            uiOptions
        }
        window.decorView.systemUiVisibility = newUiOptions

    }
}
