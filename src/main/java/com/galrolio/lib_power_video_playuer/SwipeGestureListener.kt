package com.galrolio.lib_power_video_playuer

import android.os.Handler
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

/**
 * Turns a touch stream into taps or swipes. gestureMode is 0 while the gesture is still a possible
 * tap, 1 once it is a horizontal swipe and 2 once it is a vertical swipe.
 */
abstract class SwipeGestureListener(private val doubleTapEnabled: Boolean) : View.OnTouchListener {

    enum class SwipeDirection {
        LEFT, RIGHT, UP, DOWN
    }

    protected var startX = 0F
        private set
    private var startY = 0F
    private var lastX = 0F
    private var lastY = 0F
    private var gestureMode = 0
    private var lastTapTime = 0L
    private val handler = Handler()

    /**
     * On "start" of a swipe, an action has occurred in that particular direction.
     */
    abstract fun onSwipeStart(direction: SwipeDirection)

    /**
     * On "end" of a swipe, whenever the user lifts their finger, the action has completed.
     */
    abstract fun onSwipeEnd()

    /**
     * Called while swiping, with the direction chosen at the start of the swipe and the
     *  distance moved in that direction. Horizontal movement is checked before vertical.
     */
    abstract fun onSwipeMove(direction: SwipeDirection, distance: Float)

    abstract fun onSingleTap()

    abstract fun onDoubleTap(event: MotionEvent)

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                startX = event.x
                startY = event.y
                gestureMode = 0
            }

            MotionEvent.ACTION_UP -> {
                if (gestureMode == 0) {
                    // try to detect double tap here
                    val currentTime = System.currentTimeMillis()
                    // A second tap within 150 ms of the previous one is a double tap and cancels
                    // that tap's pending single-tap callback. The zero check keeps the first tap
                    // from matching.
                    if (doubleTapEnabled && currentTime - lastTapTime <= 150 && lastTapTime != 0L) {
                        handler.removeCallbacks(singleTapRunnable)
                        onDoubleTap(event)
                    } else {
                        lastTapTime = currentTime
                        if (doubleTapEnabled) {
                            // delay capture single tap, avoid single tap to be fired along with
                            // double tap later on
                            handler.postDelayed(singleTapRunnable, 150)
                        } else {
                            handler.post(singleTapRunnable)
                        }
                    }
                } else {
                    onSwipeEnd()
                    gestureMode = 0
                }
                return true
            }

            // A parent that takes over the touch stream ends the swipe too.
            MotionEvent.ACTION_CANCEL -> if (gestureMode != 0) {
                onSwipeEnd()
                gestureMode = 0
            }

            MotionEvent.ACTION_MOVE -> {
                // Until a swipe starts, distance is measured from the down point; after that, from
                // where the swipe started. Example: down at x=50, move to x=170 gives dx=120,
                // which starts RIGHT and reports no move yet; a later x=200 gives dx=30.
                val dx = if (gestureMode == 0) event.x - startX else event.x - lastX
                val dy = if (gestureMode == 0) event.y - startY else event.y - lastY

                // Horizontal is tested first, so a diagonal move past 100 on both axes becomes a
                // horizontal swipe.
                if (gestureMode == 0 && abs(dx) > 100) {
                    gestureMode = 1
                    lastX = event.x
                    lastY = event.y
                    if (dx > 0) onSwipeStart(SwipeDirection.RIGHT)
                    else onSwipeStart(SwipeDirection.LEFT)
                    return true
                } else if (gestureMode == 0 && abs(dy) > 100) {
                    gestureMode = 2
                    lastX = event.x
                    lastY = event.y
                    if (dy > 0) onSwipeStart(SwipeDirection.DOWN)
                    else onSwipeStart(SwipeDirection.UP)
                    return true
                }

                // The direction is re-derived on every move, so moving back past the start point
                // flips it; the distance passed is always positive.
                if (gestureMode == 1) {
                    if (dx > 0) onSwipeMove(SwipeDirection.RIGHT, dx)
                    else onSwipeMove(SwipeDirection.LEFT, -dx)
                } else if (gestureMode == 2) {
                    if (dy > 0) onSwipeMove(SwipeDirection.DOWN, dy)
                    else onSwipeMove(SwipeDirection.UP, -dy)
                }
                return true
            }
        }

        // Every event is consumed, so this view keeps getting the whole gesture.
        return true

    }

    private val singleTapRunnable: Runnable = Runnable {
        onSingleTap()
    }
}
