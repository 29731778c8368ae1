package io.dcloud.uniappxv

import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.view.animation.LinearInterpolator

/** The arc of a spinner: its trims (0..1 of the circle), rotation and colours. */
class RingState {
    @JvmField var startTrim = 0f
    @JvmField var endTrim = 0f
    @JvmField var rotation = 0f
    @JvmField var startingStartTrim = 0f
    @JvmField var startingEndTrim = 0f
    @JvmField var startingRotation = 0f
    @JvmField var colorIndex = 0
    @JvmField var colors = intArrayOf(android.graphics.Color.BLACK)
    @JvmField var currentColor = android.graphics.Color.BLACK
    @JvmField var showArrow = false
}

/**
 * A ring that draws part of a circle: while a pull goes on its arc follows the pull (setProgress),
 * while it runs the arc grows and shrinks as it turns, one colour per cycle.
 */
class Spinner : Drawable(), Animatable {
    val ring = RingState()
    @JvmField var rotationCount = 0f
    /** Set to end the running cycle before the next starts. */
    @JvmField var finishing = false
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private val arc = RectF()
    /**
     * One cycle lasts 1332 ms and restarts from 0 without end. The interpolator is linear, so
     * interpolatedTime is the elapsed fraction of the cycle.
     */
    private val animator = ValueAnimator.ofFloat(0f, 1f).apply {
        repeatCount = ValueAnimator.INFINITE
        repeatMode = ValueAnimator.RESTART
        interpolator = LinearInterpolator()
        duration = 1332L
        // Every frame moves the arc by the cycle's fraction. lastFrame is false here, so each
        // frame redraws.
        addUpdateListener { applyTransformation(it.animatedValue as Float, ring, false) }
        addListener(SpinnerAnimatorListener(this@Spinner, ring))
    }

    fun setColor(color: Int) {
        ring.colors = intArrayOf(color)
        ring.colorIndex = 0
        ring.currentColor = color
        invalidateSelf()
    }

    /** The arc while pulled: progress 0..1 of the way to refreshing. */
    fun setProgress(progress: Float) {
        ring.startTrim = 0f
        // At full pull the arc spans 0.8 of the circle (288°). Progress is clamped only for the
        // arc: progress 1.5 gives endTrim 0.8 but rotation 0.375.
        ring.endTrim = 0.8f * progress.coerceIn(0f, 1f)
        ring.rotation = 0.25f * progress
        invalidateSelf()
    }

    /** One step of a cycle: the end of the arc leads in its first half, the start follows in the second. */
    fun applyTransformation(interpolatedTime: Float, ring: RingState, lastFrame: Boolean) {
        val minArc = 0.01f
        val startingTrim = ring.startingEndTrim
        if (interpolatedTime < 0.5f) {
            // First half: the end runs from startingStartTrim + 0.01 to startingStartTrim + 0.8.
            // At t 0.25 it is startingStartTrim + 0.405.
            ring.endTrim = ring.startingStartTrim + minArc + (0.8f - minArc) * (interpolatedTime / 0.5f)
        } else {
            // Second half: the start runs from startingEndTrim - 0.79 at t 0.5 to startingEndTrim
            // at t 1.
            ring.startTrim = startingTrim + (0.8f - minArc) * ((interpolatedTime - 0.5f) / 0.5f) - 0.8f + minArc
        }
        // The arc turns a quarter circle (90°) per cycle on top of its starting rotation.
        ring.rotation = ring.startingRotation + 0.25f * interpolatedTime
        if (!lastFrame) invalidateSelf()
    }

    override fun draw(canvas: Canvas) {
        val b = bounds
        // The stroke is 1/12 of the width: 48 px bounds give a 4 px stroke. The arc is inset by
        // the stroke so the stroke stays inside the bounds.
        val stroke = b.width() / 12f
        paint.strokeWidth = stroke
        paint.color = ring.currentColor
        arc.set(b.left + stroke, b.top + stroke, b.right - stroke, b.bottom - stroke)
        // Trims and rotation are fractions of a turn. Each rotationCount adds 0.2 (72°). 0° is at
        // three o'clock and angles grow clockwise.
        val start = (ring.startTrim + ring.rotation + rotationCount * 0.2f) * 360f
        val sweep = (ring.endTrim - ring.startTrim) * 360f
        // The sweep is at least 1°, so an empty or reversed span still draws a round dot.
        canvas.drawArc(arc, start, sweep.coerceAtLeast(1f), false, paint)
    }

    override fun start() {
        // The current arc, for example where a pull left it, becomes the base that the cycle grows
        // from.
        ring.startingStartTrim = ring.startTrim
        ring.startingEndTrim = ring.endTrim
        ring.startingRotation = ring.rotation
        animator.start()
    }

    override fun stop() {
        // Cancelling leaves the arc where the last frame put it.
        animator.cancel()
    }

    override fun isRunning(): Boolean = animator.isRunning

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
