package com.drasavik.facebook.ui.videocontroller

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.MediaController
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ShareCompat
import androidx.core.content.FileProvider
import com.google.firebase.analytics.FirebaseAnalytics
import com.drasavik.fb.hd.nologin.R
import java.io.File
import android.widget.ImageView
import android.widget.VideoView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import timber.log.Timber

class VideoControllerActivity : AppCompatActivity(), MediaPlayer.OnPreparedListener,
    MediaPlayer.OnInfoListener {

    /**
     * Null when the launching intent has no "VIDEO_PATH" extra; onCreate closes the screen in that
     * case and when the path is empty.
     */
    private var videoPath: String? = ""
    /** Where playback stood when the screen paused; onResume goes on from there. */
    private var position = 0
    private lateinit var audioManager: AudioManager
    private lateinit var prefs: SharedPreferences
    private lateinit var analytics: FirebaseAnalytics
    /**
     * These getters call findViewById on every access rather than caching the view.
     */
    private val videoView get() = findViewById<VideoView>(R.id.videoView)
    private val toolbar get() = findViewById<Toolbar>(R.id.toolbar)
    private val btnFullscreen get() = findViewById<ImageView>(R.id.btnFullscreen)
    private val btnToggleVolume get() = findViewById<ImageView>(R.id.btnToggleVolume)
    private val groupController get() = findViewById<Group>(R.id.groupController)
    private val rootLayout get() = findViewById<View>(R.id.rootLayout)
    private val ivPlayPause get() = findViewById<ImageView>(R.id.ivPlayPause)

    companion object Launcher {
        // The extra key must match the one onCreate reads.
        fun createIntent(context: Context, url: String): Intent {
            val intent = Intent(context, VideoControllerActivity::class.java)
            intent.putExtra("VIDEO_PATH", url)
            return intent
        }
    }


    /**
     * setVideoPath loads asynchronously, so playback is started here once the player is ready.
     */
    override fun onPrepared(mp: MediaPlayer?) {
        videoView.start()
    }

    /**
     * Returning true marks every info event as handled, though none is acted on.
     */
    override fun onInfo(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        return true
    }


    /**
     * Runs each time the window regains focus, so the bars hide again after a dialog or the
     * notification shade has shown them.
     */
    private fun hideSystemUi() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    // Set the content to appear under the system bars so that the
                    // content doesn't resize when the system bars hide and show.
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    // Hide the status bar
                    or View.SYSTEM_UI_FLAG_FULLSCREEN)
        }
    }

    /**
     * The stored flag picks both the icon and the orientation: true locks to landscape, false to
     * portrait, and changing requestedOrientation may recreate the activity.
     */
    private fun updateFullscreenButton() {
        val isFullScreen = prefs.getBoolean("IS_FULLSCREEN_MODE", false)
        if (isFullScreen) {
            btnFullscreen.setImageResource(R.drawable.ic_round_fullscreen_exit_24px)
        } else {
            btnFullscreen.setImageResource(R.drawable.ic_round_fullscreen_24px)
        }

        requestedOrientation = if (isFullScreen) {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    /**
     * Also runs from onCreate, so the stored mute state is reapplied every time the screen opens.
     */
    private fun updateVolumeButton() {
        val muted = prefs.getBoolean("IS_MUTED", false)
        if (muted) {
            btnToggleVolume.setImageResource(R.drawable.ic_round_volume_off_24px)
            // Muting sets the device-wide music stream to 0, not just this video; the level it had
            // is kept for unmuting.
            val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            // The > 0 check keeps a saved level from being overwritten by 0 when already muted,
            // e.g. volume 7 is saved as 7 and set to 0, and a later recreate reads 0 and leaves 7
            // stored.
            if (currentVolume > 0) prefs.edit().putInt("VOLUME_BEFORE_MUTE", currentVolume).apply()
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
        } else {
            btnToggleVolume.setImageResource(R.drawable.ic_round_volume_up_24px)
            // With no saved level the fallback is the current volume, so unmuting then leaves the
            // volume unchanged.
            val currentVolume = prefs.getInt("VOLUME_BEFORE_MUTE", audioManager.getStreamVolume(AudioManager.STREAM_MUSIC))
            prefs.edit().remove("VOLUME_BEFORE_MUTE").apply()
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_new_video_controller)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = Color.BLACK
        }
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { _ ->
            finish()
        }
        // setSupportActionBar has just installed the toolbar, so the action bar is present here.
        supportActionBar!!.setDisplayHomeAsUpEnabled(false)

        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        prefs = getSharedPreferences("facebook-downloader", Context.MODE_PRIVATE)

        videoPath = intent?.getStringExtra("VIDEO_PATH")

        // Both run before the path check, so even a launch that closes at once applies mute and
        // orientation.
        updateVolumeButton()
        updateFullscreenButton()

        // isEmpty treats both null and "" as empty.
        if (TextUtils.isEmpty(videoPath)) {
            Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // The overlay's show and hide also toggle groupController, so the custom buttons appear
        // and vanish together with the standard controls.
        val mc = object : MediaController(this) {
            override fun show() {
                super.show()
                groupController.visibility = View.VISIBLE
            }

            override fun hide() {
                super.hide()
                groupController.visibility = View.GONE
            }
        }

        mc.setAnchorView(rootLayout)
        videoView?.setMediaController(mc)
        videoView?.setOnPreparedListener(this)
        // setOnInfoListener is only available from API 17.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            videoView?.setOnInfoListener(this)
        }
        videoView?.setVideoPath(videoPath)

        btnToggleVolume?.setOnClickListener { _ ->
            val editor = prefs.edit()
            // Flips the stored flag, then updateVolumeButton applies it to the icon and the music
            // stream.
            editor.putBoolean("IS_MUTED", !prefs.getBoolean("IS_MUTED", false))
            editor.apply()
            updateVolumeButton()
        }

        btnFullscreen?.setOnClickListener { _ ->
            val editor = prefs.edit()
            // Flips the stored flag; updateFullscreenButton then swaps the icon and the
            // orientation.
            editor.putBoolean("IS_FULLSCREEN_MODE", !prefs.getBoolean("IS_FULLSCREEN_MODE", false))
            editor.apply()
            updateFullscreenButton()
        }

        // The button starts hidden; when shown, a tap pauses if playing and otherwise calls
        // resume, swapping the icon to match.
        ivPlayPause?.visibility = View.GONE
        ivPlayPause?.setOnClickListener { _ ->
            if (videoView.isPlaying) {
                videoView?.pause()
                ivPlayPause?.setImageResource(R.drawable.ic_round_play_arrow_24px)
            } else {
                videoView?.resume()
                ivPlayPause?.setImageResource(R.drawable.ic_round_pause_24px)
            }
        }

        analytics = FirebaseAnalytics.getInstance(this)
        analytics.setCurrentScreen(this, VideoControllerActivity::class.java.simpleName, null)
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_share, menu)
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        videoView?.stopPlayback()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_share_action) {
            shareVideo(videoPath!!)
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // Captured before pausing so onResume can continue from the same spot.
        position = videoView.currentPosition
        videoView?.pause()
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        if (TextUtils.isEmpty(videoPath) || !videoPath!!.contains("file://")) {
            menu.findItem(R.id.menu_share_action)?.isVisible = false
        }
        return true
    }

    override fun onResume() {
        super.onResume()
        // On the first resume position is 0, so playback starts from the beginning.
        videoView?.seekTo(position)
        videoView?.start()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        Timber.d("onWindowFocusChanged -> $hasFocus")
        if (hasFocus) {
            hideSystemUi()
        }
    }

    private fun shareVideo(path: String) {
        val builder = ShareCompat.IntentBuilder.from(this)
        builder.setType("video/*")
        builder.addStream(
            FileProvider.getUriForFile(
                this, "com.drasavik.fb.hd.nologin.provider",
                File(path.replace("file://", ""))
            )
        )
        val intent = builder.createChooserIntent()
        // The chooser is started only when some activity can handle it, so nothing happens
        // otherwise.
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
        }
    }

}
