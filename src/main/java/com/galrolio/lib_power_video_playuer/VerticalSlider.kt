/*
 * Measuring and sizing swap width and height, so the SeekBar logic works on a horizontal bar whose
 * length is the view's height.
 */
package com.galrolio.lib_power_video_playuer

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.widget.SeekBar

/**
 * A seek bar drawn bottom to top, showing the player's volume or brightness as progress of max.
 */
class VerticalSlider(context: Context, attrs: AttributeSet?) : SeekBar(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec)
        setMeasuredDimension(measuredHeight, measuredWidth)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(h, w, oldh, oldw)
    }

    override fun onDraw(canvas: Canvas) {
        // Rotating by -90 after moving left by height maps bar position x to screen y = height -
        // x, so progress 0 sits at the bottom.
        canvas.rotate(-90f)
        canvas.translate(-height.toFloat(), 0f)
        super.onDraw(canvas)
    }
}
