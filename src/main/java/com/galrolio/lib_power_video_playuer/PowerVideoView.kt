/*
 * Plays a video from a path or URL string through a MediaPlayer drawn on an inner SurfaceView,
 * with fading controls, a seek bar, a lock and swipe gestures for volume, brightness and
 * scrubbing. The view is inflated from XML, a caller sets the data source and calls prepare(), and
 * onPrepared sizes the surface and starts play(). While prepared, a runnable copies position and
 * duration into the seek bar every 500 ms. One Handler carries that poll and the hide runnables,
 * the prepared and stopped flags decide whether play() starts or re-prepares, and savedVolume is
 * shared by the mute button and volume swipes. release() frees the player, drops queued work and
 * stops call-state updates, and a VideoController hears about control visibility, fullscreen
 * requests and closing.
 */
package com.galrolio.lib_power_video_playuer

import android.content.Context
import android.content.res.Configuration
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.Window
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.preference.PreferenceManager
import com.galrolio.lib_power_video_playuer.SwipeGestureListener.SwipeDirection
import java.io.FileNotFoundException
import timber.log.Timber

/**
 * Works only when inflated from XML, because its child layout is added in onFinishInflate, which
 * Android calls after inflation; every findViewById here depends on that step. The view registers
 * itself as the surface, player and seek-bar listener.
 */
class PowerVideoView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), SurfaceHolder.Callback,
    MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnVideoSizeChangedListener,
    SeekBar.OnSeekBarChangeListener {

    /**
     * Holder of the inner SurfaceView, taken in initListeners; surfaceCreated hands it to the
     * player.
     */
    private lateinit var surfaceHolder: SurfaceHolder

    /**
     * Passed unchanged to MediaPlayer.setDataSource by prepare(), so it must be set first, since
     * prepare() throws on null or empty.
     */
    private var dataSource: String? = null

    /**
     * Set true only in onPrepared, and cleared by onError, stop and release. It gates start() and
     * the progress poll.
     */
    private var prepared = false
    /** Set by stop(): the player must be prepared again before it can play. */
    private var stopped = false
    /**
     * True only while the user drags the seek bar; onProgressChanged seeks just then, so progress
     * set by progressRunnable never causes a seek.
     */
    private var seeking = false
    /**
     * Chooses which screen dimension adjustSurfaceAspect uses as the surface width; changing it
     * resizes nothing until the next onPrepared or configuration change.
     */
    private var fullscreen = false
    /**
     * Read for surface sizing and to scale swipe distances; nothing in this class assigns them, so
     * the caller must set them before playback and gestures.
     */
    var screenWidth = 0
    var screenHeight = 0
    /**
     * Carries the progress poll and both hide runnables; created lazily by scheduleHide or play
     * and set to null by release().
     */
    private var handler: Handler? = null
    /**
     * Notified when controls show or hide, when the rotation button is tapped and when the
     * toolbar's navigation closes the player.
     */
    var callback: VideoController? = null
    private var locked = false
    /**
     * Needed for brightness swipes; while null, vertical swipes on either half of the screen
     * change the volume.
     */
    var window: Window? = null
    private var telephonyManager: TelephonyManager? = null
    private var mediaPlayer: MediaPlayer? = null
    private var audioManager: AudioManager? = null
    /**
     * Music-stream volume read at construction. Volume swipes and the mute toggle overwrite it.
     */
    private var savedVolume = 0

    /**
     * The player and audio manager exist from construction, before any layout; savedVolume starts
     * at the current music volume so an unmute before any swipe restores it.
     */
    init {
        this.mediaPlayer = MediaPlayer()
        audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        savedVolume = audioManager!!.getStreamVolume(AudioManager.STREAM_MUSIC)
    }

    /**
     * Handler() with no Looper binds to the calling thread's Looper. Removing before posting means
     * repeated calls keep one pending hide from here and restart the 2000 ms countdown.
     */
    private fun scheduleHide() {
        if (handler == null) handler = Handler()
        handler?.removeCallbacks(hideControlsRunnable)
        handler?.postDelayed(hideControlsRunnable, 2000L)
    }

    /**
     * Keeps the video's aspect ratio by fixing the surface width and deriving its height. Example:
     * a 1920x1080 video gives about 1.778; not fullscreen with screenWidth 1080 the surface
     * becomes 1080x607. Before the size is known both are 0, the ratio is NaN and the height
     * becomes 0.
     */
    private fun adjustSurfaceAspect(videoWidth: Int, videoHeight: Int) {
        val videoProportion = videoWidth.toFloat() / videoHeight.toFloat()
        Timber.d("videoProportion: $videoProportion")

        val surfaceView = findViewById<SurfaceView>(R.id.surfaceView)
        val lp = surfaceView.layoutParams
        // In fullscreen the width comes from screenHeight; with the same video and screenHeight
        // 2340 the surface becomes 2340x1316.
        if (fullscreen) {
            lp.width = screenHeight
            lp.height = (screenHeight / videoProportion).toInt()

            // Reassigning layoutParams requests the relayout; editing lp alone would not resize
            // the view.
            findViewById<SurfaceView>(R.id.surfaceView).layoutParams = lp
        } else {
            lp.width = screenWidth
            lp.height = (screenWidth / videoProportion).toInt()

            findViewById<SurfaceView>(R.id.surfaceView).layoutParams = lp
        }
    }

    /**
     * Fades in the value popup with an icon and number, plus the given slider when not null; the
     * mute button passes null to show only the popup. It stays up until hideAdjustContainer fades
     * it.
     */
    private fun showAdjustIndicator(slider: VerticalSlider?, iconId: Int, value: Int) {
        if (slider != null) slider.visibility = VISIBLE
        slider?.alpha = 0f
        slider?.animate()
            ?.alpha(1f)
            ?.setDuration(300L)
            ?.start()

        findViewById<ConstraintLayout>(R.id.adjustValueContainer).visibility = VISIBLE
        findViewById<ConstraintLayout>(R.id.adjustValueContainer).alpha = 0f
        findViewById<ConstraintLayout>(R.id.adjustValueContainer).animate()
            .alpha(1f)
            .setDuration(300L)
            .start()

        findViewById<ImageView>(R.id.ivAdjustType).setImageResource(iconId)
        findViewById<TextView>(R.id.tvAdjustValue).text = value.toString()
    }

    /**
     * Unlike scheduleHide this does not create the handler, so after release() no hide is queued.
     */
    private fun showControls() {
        callback?.onControlsShown()
        findViewById<ConstraintLayout>(R.id.bottomController).animate()
            .alpha(1f)
            .setDuration(300L)
            .start()
        findViewById<Toolbar>(R.id.toolbar).animate()
            .alpha(1f)
            .setDuration(300L)
            .start()
        findViewById<ImageButton>(R.id.btnToggleVolume).animate()
            .alpha(1f)
            .setDuration(300L)
            .start()
        handler?.removeCallbacks(hideControlsRunnable)
        handler?.postDelayed(hideControlsRunnable, 2000L)
    }

    /**
     * While locked the gesture layer loses its touch listener, so taps and swipes do nothing and
     * only btnUnLock, shown here, undoes the lock.
     */
    private fun toggleLock() {
        locked = !locked
        if (locked) {
            hideControls()

            findViewById<FrameLayout>(R.id.swipeGestureLayout).isClickable = false
            findViewById<FrameLayout>(R.id.swipeGestureLayout).setOnTouchListener(null)
            findViewById<ImageButton>(R.id.btnUnLock).visibility = VISIBLE
        } else {
            showControls()

            findViewById<FrameLayout>(R.id.swipeGestureLayout).isClickable = true
            findViewById<FrameLayout>(R.id.swipeGestureLayout)
                .setOnTouchListener(swipeGestureHandler)
            findViewById<ImageButton>(R.id.btnUnLock).visibility = GONE
        }
    }

    fun showTutorial() {
        findViewById<ConstraintLayout>(R.id.tutorialView).visibility = VISIBLE
    }

    /**
     * If the player is not prepared, start() is skipped but the poll is still posted.
     * progressRunnable then returns at once without reposting. A stopped player is prepared again,
     * and onPrepared plays it. MediaPlayer throws IllegalStateException in invalid states, which is
     * why calls are wrapped.
     */
    fun play() {
        // The early return when already playing also skips the post below, so pressing play while
        // playing queues no second poll.
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer!!.isPlaying) return
                if (prepared) mediaPlayer!!.start()
                else if (stopped) {
                    stopped = false
                    mediaPlayer!!.prepareAsync()
                }
            }
        } catch (x: Throwable) {
        }
        if (handler == null) handler = Handler()
        handler?.post(progressRunnable)
        findViewById<ImageButton>(R.id.btnPlayPause)
            ?.setImageResource(R.drawable.ic_pause_circle_outline_24px)
    }

    /**
     * MediaPlayer.stop() leaves the player in the Stopped state. start() is not valid from there
     * until it is prepared again, which play() does.
     */
    fun stop() {
        // The flags change only if stop() returned normally; if it throws, prepared and stopped
        // keep their old values.
        if (mediaPlayer != null) try {
            mediaPlayer!!.stop()
            prepared = false
            stopped = true
        } catch (x: Throwable) {
        }

        handler?.removeCallbacks(progressRunnable)
        findViewById<ImageButton>(R.id.btnPlayPause)
            ?.setImageResource(R.drawable.ic_play_circle_outline_24px)
    }

    /**
     * Also reached after an error, because onError returns false; it resets the button and ends
     * the poll but leaves prepared unchanged.
     */
    override fun onCompletion(mediaPlayer: MediaPlayer?) {
        findViewById<ImageButton>(R.id.btnPlayPause)
            ?.setImageResource(R.drawable.ic_play_circle_outline_24px)
        handler?.removeCallbacks(progressRunnable)
    }

    /**
     * Re-sizes the surface after rotation from the player's current video size; the catch covers a
     * player state in which reading the size throws.
     */
    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)

        try {
            mediaPlayer?.let { adjustSurfaceAspect(it.videoWidth, it.videoHeight) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returning false tells MediaPlayer the error was not handled, so it calls onCompletion next;
     * clearing prepared stops the poll and makes play() skip start().
     */
    override fun onError(mediaPlayer: MediaPlayer?, what: Int, extra: Int): Boolean {
        prepared = false
        return false
    }

    /**
     * Order matters: the layout is added before initListeners looks up its views, and scheduleHide
     * then creates the handler and queues the first hide. The call-state listener stays registered
     * until release().
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        addView(
            LayoutInflater.from(context).inflate(
                R.layout.power_video_player_view, this, false
            )
        )

        initListeners()
        scheduleHide()
        telephonyManager =
            context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        telephonyManager!!.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
    }

    /**
     * Runs when prepareAsync finishes, whether started by prepare() or by play() after stop().
     * MediaPlayer durations are milliseconds, so dividing by 1000 passes seconds, e.g. 125000 ms
     * becomes 125.
     */
    override fun onPrepared(mediaPlayer: MediaPlayer?) {
        prepared = true

        this.mediaPlayer?.let { adjustSurfaceAspect(it.videoWidth, it.videoHeight) }
        findViewById<TextView>(R.id.tvCurrentPos)
            .text = (0L).formatDurationFromSeconds()
        findViewById<TextView>(R.id.tvDuration)
            .text = ((mediaPlayer?.duration ?: 0).toLong() / 1000).formatDurationFromSeconds()
        findViewById<ProgressBar>(R.id.loadingProgress).visibility = GONE
        findViewById<ImageButton>(R.id.btnPlayPause).alpha = 1f
        findViewById<ImageButton>(R.id.btnPlayPause).isEnabled = true

        // Playback starts on its own as soon as preparation completes.
        play()
    }

    /**
     * Seeks on every drag step so the picture follows the thumb; progress is in milliseconds
     * because progressRunnable sets max and progress from the player's millisecond values.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        if (seeking) {
            findViewById<TextView>(R.id.tvCurrentPos)
                .text = (progress.toLong()).formatDuration()

            try {
                mediaPlayer?.seekTo(progress)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Dragging pauses playback and cancels the poll and the auto-hide, so neither moves the thumb
     * nor hides the bar mid-drag.
     */
    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        seeking = true

        handler?.removeCallbacks(progressRunnable)
        handler?.removeCallbacks(hideControlsRunnable)
        pause()
    }

    /**
     * Makes a final seek to where the thumb stopped, then restarts the hide timer and playback;
     * play() also reposts the poll.
     */
    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        seeking = false
        mediaPlayer?.seekTo(seekBar?.progress ?: 0)

        scheduleHide()
        play()
    }

    override fun onVideoSizeChanged(player: MediaPlayer?, videoWidth: Int, videoHeight: Int) {
        Timber.d("onVideoSizeChanged: $videoWidth - $videoHeight")
    }

    fun hideTutorial() {
        findViewById<ConstraintLayout>(R.id.tutorialView).visibility = GONE
    }

    fun setFullscreenMode(fullscreen: Boolean) {
        this.fullscreen = fullscreen
    }

    fun setDataSource(dataSource: String?) {
        this.dataSource = dataSource
    }

    override fun surfaceChanged(surfaceHolder: SurfaceHolder?, format: Int, width: Int, height: Int) {
        Timber.d("surfaceChanged $width-$height")
    }

    /**
     * The player can draw only once the surface exists, so the display is attached here and not in
     * prepare().
     */
    override fun surfaceCreated(surfaceHolder: SurfaceHolder?) {
        mediaPlayer?.setDisplay(this.surfaceHolder)
    }

    override fun surfaceDestroyed(surfaceHolder: SurfaceHolder?) {

    }

    fun isFullscreen() = fullscreen

    /**
     * Any exception, such as IllegalStateException from a player in an invalid state, is reported
     * as not playing.
     */
    fun isPlaying(): Boolean {
        try {
            if (mediaPlayer != null) return mediaPlayer!!.isPlaying
        } catch (ignored: Throwable) {
        }
        return false
    }

    /**
     * If the player exists but is not playing, the return inside try leaves pause() at once, so
     * the poll and the button icon are left untouched.
     */
    fun pause() {
        try {
            if (mediaPlayer != null) {
                if (!isPlaying()) return
                mediaPlayer!!.pause()
            }
        } catch (ignored: Throwable) {
        }
        handler?.removeCallbacks(progressRunnable)
        findViewById<ImageButton>(R.id.btnPlayPause)
            ?.setImageResource(R.drawable.ic_play_circle_outline_24px)
    }

    /**
     * Sets the source, audio attributes and every listener before prepareAsync, so onPrepared
     * cannot be missed. The null or empty check sits outside the try, so its
     * IllegalArgumentException reaches the caller, while failures inside become a toast.
     */
    fun prepare() {
        if (dataSource.isNullOrEmpty())
            throw IllegalArgumentException("dataSource cannot be null or empty")

        try {
            mediaPlayer?.setDataSource(dataSource)
            // Below API 26 the legacy stream type is set; from 26 on, audio attributes marking
            // movie content are used instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                mediaPlayer?.setAudioStreamType(AudioManager.STREAM_MUSIC)
            } else {
                mediaPlayer?.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                        .build()
                )
            }
            mediaPlayer?.setOnPreparedListener(this)
            mediaPlayer?.setOnBufferingUpdateListener(this)
            mediaPlayer?.setOnCompletionListener(this)
            mediaPlayer?.setOnErrorListener(this)
            mediaPlayer?.setOnVideoSizeChangedListener(this)
            mediaPlayer?.prepareAsync()

            // Until onPrepared restores them, a spinner shows and the play button is dimmed to 0.3
            // and disabled.
            findViewById<ProgressBar>(R.id.loadingProgress).visibility = VISIBLE
            findViewById<ImageButton>(R.id.btnPlayPause).alpha = 0.3f
            findViewById<ImageButton>(R.id.btnPlayPause).isEnabled = false
        } catch (e: IllegalStateException) {
            e.printStackTrace()
            Toast.makeText(
                context,
                "Something went wrong! Please try again",
                Toast.LENGTH_SHORT
            ).show()
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            Toast.makeText(context, "File not found!", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(
                context,
                "Something went wrong! Please try again",
                Toast.LENGTH_SHORT
            )
                .show()
            e.printStackTrace()
        }
    }

    /**
     * Resets then releases the native player, drops every queued runnable, nulls the handler and
     * stops call-state updates; the toolbar's navigation calls it before callback.close().
     */
    fun release() {
        prepared = false
        if (mediaPlayer != null) {
            try {
                mediaPlayer!!.reset()
                mediaPlayer!!.release()
            } catch (ignored: Throwable) {
            }
        }
        handler?.removeCallbacks(progressRunnable)
        handler?.removeCallbacks(hideControlsRunnable)
        handler?.removeCallbacks(hideAdjustRunnable)
        handler = null
        telephonyManager?.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
    }

    override fun onBufferingUpdate(mediaPlayer: MediaPlayer?, percent: Int) {

    }

    /**
     * Pauses when the phone starts ringing; other call states do nothing, so playback does not
     * resume after the call.
     */
    private val phoneStateListener: PhoneStateListener = object : PhoneStateListener() {
        override fun onCallStateChanged(state: Int, incomingNumber: String?) {
            super.onCallStateChanged(state, incomingNumber)
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                pause()
            }
        }
    }

    /**
     * Polls every 500 ms while prepared, copying the player's millisecond position and duration
     * into the label and seek bar. It stops reposting once prepared is false, and pause, stop,
     * completion and seek-bar drags remove it.
     */
    private val progressRunnable: Runnable = object : Runnable {
        override fun run() {
            if (!prepared) return
            if (mediaPlayer != null) {
                val currentPosition = mediaPlayer!!.currentPosition.toLong()
                val duration = mediaPlayer!!.duration.toLong()
                findViewById<TextView>(R.id.tvCurrentPos)
                    .text = (currentPosition).formatDuration()
                findViewById<SeekBar>(R.id.seekBar)
                    .max = duration.toInt()
                findViewById<SeekBar>(R.id.seekBar)
                    .progress = currentPosition.toInt()
                handler?.postDelayed(this, 500L)
            }
        }
    }

    /**
     * Fades every control and both sliders to alpha 0 but leaves them VISIBLE; onSingleTap reads
     * the bar's alpha to tell which state it is in.
     */
    private fun hideControls() {
        callback?.onControlsHidden()
        findViewById<ConstraintLayout>(R.id.bottomController).animate()
            .alpha(0f)
            .setDuration(300L)
            .start()
        findViewById<Toolbar>(R.id.toolbar).animate()
            .alpha(0f)
            .setDuration(300L)
            .start()
        findViewById<ImageButton>(R.id.btnToggleVolume).animate()
            .alpha(0f)
            .setDuration(300L)
            .start()
        fadeOutSlider(findViewById<VerticalSlider>(R.id.sliderVolume))
        fadeOutSlider(findViewById<VerticalSlider>(R.id.sliderBrightness))
    }

    private val hideControlsRunnable: Runnable = Runnable { hideControls() }

    private val hideAdjustRunnable: Runnable = Runnable {
        hideAdjustContainer()
    }

    /**
     * Runs once from onFinishInflate; surfaceHolder is assigned here before any surface callback
     * can arrive.
     */
    private fun initListeners() {
        surfaceHolder = findViewById<SurfaceView>(R.id.surfaceView).holder
        surfaceHolder.addCallback(this)

        findViewById<Button>(R.id.btnClose).setOnClickListener { hideTutorial() }

        findViewById<SeekBar>(R.id.seekBar)?.setOnSeekBarChangeListener(this)
        // Restarts the hide timer, then toggles from the player's real state rather than from a
        // flag.
        findViewById<ImageButton>(R.id.btnPlayPause)?.setOnClickListener {
            scheduleHide()
            if (mediaPlayer != null) {
                if (isPlaying()) {
                    pause()
                } else {
                    play()
                }
            }
        }

        // A nonzero volume is stored in savedVolume and the stream set to 0; at 0, savedVolume is
        // restored. Example: at volume 6 one tap mutes and a second sets 6 again. Flags 0 means
        // the system shows no volume UI of its own.
        findViewById<ImageButton>(R.id.btnToggleVolume)?.setOnClickListener {
            scheduleHide()
            val target: Int
            val currentVolume = audioManager!!.getStreamVolume(AudioManager.STREAM_MUSIC)
            if (currentVolume > 0) {
                savedVolume = currentVolume
                target = 0
                showAdjustIndicator(null, R.drawable.ic_volume_off_24px, 0)
                findViewById<ImageButton>(R.id.btnToggleVolume)
                    ?.setImageResource(R.drawable.ic_volume_up_24px)
                findViewById<TextView>(R.id.tvAdjustValue).text = context.getString(R.string.off)
            } else {
                target = savedVolume
                findViewById<ImageButton>(R.id.btnToggleVolume)
                    ?.setImageResource(R.drawable.ic_volume_off_24px)
                showAdjustIndicator(null, R.drawable.ic_volume_up_24px, savedVolume)
            }
            // The popup fades out 300 ms after the tap through hideAdjustRunnable.
            handler?.postDelayed(hideAdjustRunnable, 300L)
            audioManager!!.setStreamVolume(AudioManager.STREAM_MUSIC, target, 0)
        }

        findViewById<FrameLayout>(R.id.swipeGestureLayout)?.isClickable = true
        findViewById<FrameLayout>(R.id.swipeGestureLayout)
            ?.setOnTouchListener(swipeGestureHandler)

        findViewById<ImageButton>(R.id.btnLock)?.setOnClickListener {
            scheduleHide()
            toggleLock()
        }
        findViewById<ImageButton>(R.id.btnUnLock)?.setOnClickListener {
            scheduleHide()
            toggleLock()
        }
        findViewById<ImageButton>(R.id.btnScreenRotation)?.setOnClickListener {
            scheduleHide()
            callback?.toggleFullscreen()
        }

        findViewById<Toolbar>(R.id.toolbar)
            .setNavigationOnClickListener {
                release()
                callback?.close()
            }
    }

    /**
     * A tap toggles the controls, a vertical swipe changes volume or brightness and a horizontal
     * swipe scrubs. Its own savedVolume shadows the view's field and holds the volume at swipe
     * start; a negative videoSeekPosition tells onSwipeEnd not to seek.
     */
    private val swipeGestureHandler: SwipeGestureListener = object : SwipeGestureListener(false) {
        private var savedVolume = 0
        private var maxVolume = 0
        private var savedBrightness = 0
        private var maxBrightness = 0
        private var videoSeekPosition = -1f
        private var videoSeekDuration = -1f
        private var startPosition = 0

        override fun onDoubleTap(event: MotionEvent) {}

        override fun onSingleTap() {
            // Exact comparison with 1f: a bar still fading in counts as hidden, so a tap during
            // the fade calls showControls.
            if (findViewById<ConstraintLayout>(R.id.bottomController).alpha == 1f) {
                hideControls()
            } else {
                showControls()
            }
        }

        override fun onSwipeStart(dir: SwipeDirection) {
            // Keeps the controls up during the swipe; onSwipeEnd queues the hide again.
            handler?.removeCallbacks(hideControlsRunnable)
            if (dir == SwipeDirection.DOWN || dir == SwipeDirection.UP) {
                // Adjust values
                maxVolume = audioManager!!.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                savedVolume =
                    audioManager!!.getStreamVolume(AudioManager.STREAM_MUSIC)

                maxBrightness = 100
                // Brightness is kept as 0 to 100 in default shared preferences under this key,
                // starting at 40 when never saved, and is not read from the window.
                savedBrightness = PreferenceManager.getDefaultSharedPreferences(context)
                    .getInt("PowerVideoView", 40)

                findViewById<VerticalSlider>(R.id.sliderVolume).max = maxVolume
                findViewById<VerticalSlider>(R.id.sliderVolume).progress = savedVolume

                findViewById<VerticalSlider>(R.id.sliderBrightness).max = maxBrightness
                findViewById<VerticalSlider>(R.id.sliderBrightness).progress = savedBrightness

                // startX in the right half of screenWidth picks volume, the left half brightness;
                // with screenWidth 1080, startX 540 or more means volume.
                if (startX >= screenWidth / 2) {
                    showAdjustIndicator(
                        findViewById<VerticalSlider>(R.id.sliderVolume),
                        R.drawable.ic_volume_up_24px,
                        savedVolume
                    )
                    findViewById<ImageButton>(R.id.btnToggleVolume)
                        ?.setImageResource(R.drawable.ic_volume_off_24px)
                    handler?.removeCallbacks(hideAdjustRunnable)
                } else {
                    showAdjustIndicator(
                        findViewById<VerticalSlider>(R.id.sliderBrightness),
                        R.drawable.ic_brightness_medium_24px,
                        savedBrightness
                    )
                }
            } else { // Seeking video
                // Scrub offsets are measured from this position, and playback stays paused until
                // onSwipeEnd.
                if (mediaPlayer != null) startPosition = mediaPlayer!!.currentPosition
                pause()
            }
        }

        override fun onSwipeMove(dir: SwipeDirection, distance: Float) {
            if (dir == SwipeDirection.UP || dir == SwipeDirection.DOWN) {
                // A vertical move clears any scrub target, so onSwipeEnd will not seek.
                videoSeekDuration = -1f
                videoSeekPosition = videoSeekDuration

                // Without a window to change brightness on, vertical swipes adjust the volume
                if (startX >= screenWidth / 2 || window == null) { // Volume
                    // Screens taller than 1400 need a quarter of the height for the full range,
                    // others half. Example: maxVolume 15, screenHeight 2000, distance 250 gives
                    // 15*250/500 = 7.5, truncated to 7; from 5 an up swipe reaches 12, a down
                    // swipe -2, clamped to 0.
                    var delta = if (screenHeight > 1400) {
                        (maxVolume * distance / (screenHeight / 4f)).toInt()
                    } else {
                        (maxVolume * distance / (screenHeight / 2f)).toInt()
                    }

                    if (dir == SwipeDirection.DOWN) delta = -delta
                    var volume = savedVolume + delta
                    if (volume < 0) volume = 0 else if (volume > maxVolume) volume = maxVolume

                    findViewById<VerticalSlider>(R.id.sliderVolume).progress = volume
                    if (volume == 0) {
                        findViewById<ImageView>(R.id.ivAdjustType)
                            .setImageResource(R.drawable.ic_volume_off_24px)
                        findViewById<TextView>(R.id.tvAdjustValue).text = context.getString(R.string.off)
                    } else {
                        findViewById<ImageView>(R.id.ivAdjustType)
                            .setImageResource(R.drawable.ic_volume_up_24px)
                        findViewById<TextView>(R.id.tvAdjustValue).text = volume.toString()
                    }

                    // Writing the view's savedVolume makes the mute button restore the last swiped
                    // level.
                    this@PowerVideoView.savedVolume = volume
                    audioManager!!.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0)
                } else if (startX < screenWidth / 2 && window != null) { // Brightness
                    // Same scaling over 0 to 100: screenHeight 1280 and distance 160 give
                    // 100*160/640 = 25, so from 40 an up swipe gives 65 and window brightness
                    // 0.65.
                    var delta = if (screenHeight > 1400) {
                        maxBrightness * distance / (screenHeight / 4f)
                    } else {
                        maxBrightness * distance / (screenHeight / 2f)
                    }
                    if (dir == SwipeDirection.DOWN) delta = -delta
                    var brightness = savedBrightness + delta.toInt()
                    if (brightness < 0) brightness = 0 else if (brightness > maxBrightness) brightness = maxBrightness
                    findViewById<VerticalSlider>(R.id.sliderBrightness).progress = brightness
                    findViewById<TextView>(R.id.tvAdjustValue).text = brightness.toString()

                    // Window attributes are copied, changed and set back; reassigning them is what
                    // applies the new brightness.
                    val lp = window!!.attributes
                    lp.screenBrightness = brightness / 100f
                    window!!.attributes = lp

                    // Saved on every move, so the next swipe starts from this value.
                    PreferenceManager.getDefaultSharedPreferences(context)
                        .edit()
                        .putInt("PowerVideoView", brightness)
                        .apply()
                }
            } else {
                if (mediaPlayer != null) { // Seek video
                    // The full screen width spans the whole video when it lasts 60000 ms or less,
                    // otherwise 60000 ms. Example: a 300000 ms video, screenWidth 1080 and
                    // distance 540 give 30000 ms; from startPosition 100000 a right swipe targets
                    // 130000, a left swipe 70000.
                    videoSeekDuration = if (mediaPlayer!!.duration <= 60000) {
                        (mediaPlayer!!.duration * distance / screenWidth)
                    } else {
                        (60000 * distance / screenWidth)
                    }

                    if (dir == SwipeDirection.LEFT) videoSeekDuration = -videoSeekDuration
                    // The target is clamped to 0 through the duration, then videoSeekDuration is
                    // taken again from the clamped value so the label shows the jump actually
                    // made.
                    videoSeekPosition = startPosition + videoSeekDuration
                    if (videoSeekPosition < 0) videoSeekPosition = 0f else if (videoSeekPosition > mediaPlayer!!.duration) videoSeekPosition =
                        mediaPlayer!!.duration.toFloat()

                    videoSeekDuration = videoSeekPosition - startPosition
                    val label = (videoSeekPosition.toLong()).formatDuration() +
                            "\n[ " +
                            (if (dir == SwipeDirection.LEFT) "-" else "+") +
                            " " + (videoSeekDuration.toLong()).formatDuration() +
                            " ]"

                    val tvSeekDuration = findViewById<TextView>(R.id.tvSeekDuration)
                    tvSeekDuration.text = label
                    tvSeekDuration.visibility = VISIBLE
                    // Seeks on each move so the frame follows the finger; onSwipeEnd repeats the
                    // last seek.
                    mediaPlayer?.seekTo(videoSeekPosition.toInt())
                }
            }
        }

        // Completes a scrub and resumes playback only when videoSeekPosition is not negative, then
        // hides sliders, popup and seek label and queues the control hide 300 ms later.
        override fun onSwipeEnd() {
            if (videoSeekPosition >= 0) {
                mediaPlayer?.seekTo(videoSeekPosition.toInt())
                if (!isPlaying()) play()
            }
            Timber.d("onAfterMove")
            fadeOutSlider(findViewById<VerticalSlider>(R.id.sliderVolume))
            fadeOutSlider(findViewById<VerticalSlider>(R.id.sliderBrightness))

            hideAdjustContainer()

            findViewById<TextView>(R.id.tvSeekDuration).visibility = GONE

            handler?.postDelayed(hideControlsRunnable, 300)
        }
    }

    /**
     * Only alpha changes; the popup stays VISIBLE, and showAdjustIndicator sets alpha to 0 before
     * fading it in again.
     */
    private fun hideAdjustContainer() {
        findViewById<ConstraintLayout>(R.id.adjustValueContainer).animate()
            .alpha(0f)
            .setDuration(300L)
            .start()
    }

    /**
     * Sliders also keep their visibility; showAdjustIndicator restores alpha when one is shown
     * again.
     */
    private fun fadeOutSlider(slider: VerticalSlider) {
        slider.animate()
            .alpha(0f)
            .setDuration(300L)
            .start()
    }
}
