package io.dcloud.uniappxv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.os.SystemClock
import com.facebook.imagepipeline.animated.base.AnimatedDrawableBackend
import com.facebook.imagepipeline.animated.impl.AnimatedDrawableBackendImpl
import com.facebook.imagepipeline.animated.impl.AnimatedImageCompositor
import com.facebook.imagepipeline.animated.util.AnimatedDrawableUtil
import com.facebook.imagepipeline.image.CloseableAnimatedImage
import com.facebook.imagepipeline.image.CloseableImage

/**
 * Turns Fresco's animated images (CloseableAnimatedImage, from the animated GIF / WebP decoders)
 * into a FrameDrawable that plays them through animated-base's compositor, as ImageNode does. It
 * only takes them when Fresco's own animated drawables (the animated-drawable module) are absent;
 * otherwise they stay with Fresco.
 */
class AnimatedFrameDrawableFactory : com.facebook.imagepipeline.drawable.DrawableFactory {

  /**
   * Static images are left to other factories, and so are animated ones whenever Fresco's
   * animation module is present.
   */
  override fun supportsImageType(image: CloseableImage): Boolean =
    image is CloseableAnimatedImage && !frescoAnimates

  override fun createDrawable(image: CloseableImage): Drawable? {
    // No image result to play gives no drawable.
    val result = (image as CloseableAnimatedImage).imageResult ?: return null
    val animated = result.image
    // Bounds cover the whole image, so frames come out at full size.
    val bounds = Rect(0, 0, animated.width, animated.height)
    return FrameDrawable(AnimatedDrawableBackendImpl(AnimatedDrawableUtil(), result, bounds, false))
  }

  /**
   * The classpath lookup runs once, the first time the companion is used.
   */
  companion object {
    // The class Fresco loads to build its animated drawable factory.
    private val frescoAnimates =
      runCatching { Class.forName("com.facebook.fresco.animation.factory.AnimatedFactoryV2Impl") }.isSuccess
  }

  /**
   * Draws the frame due at the time elapsed since start() into one reused bitmap, scaled to the
   * bounds. It stops on the last frame after loopCount loops (0 loops forever); when not running
   * it shows the frame it last drew, or the first.
   */
  class FrameDrawable(private val backend: AnimatedDrawableBackend) : Drawable(), Animatable, Runnable {
    private val compositor = AnimatedImageCompositor(backend, false, AnimatedCompositorCallback())
    /**
     * There is one full-size bitmap per drawable. Every frame is composited into it and scaled to
     * the bounds when drawn.
     */
    private val frame = Bitmap.createBitmap(backend.width, backend.height, Bitmap.Config.ARGB_8888)
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    /**
     * -1 means nothing has been rendered yet, so the first draw always composites, even for frame
     * 0.
     */
    private var renderedIndex = -1
    private var shownIndex = 0
    private var startTime = 0L
    private var running = false

    override fun draw(canvas: Canvas) {
      if (running) {
        val elapsed = SystemClock.uptimeMillis() - startTime
        // At least 1 ms, so the division and modulo below never divide by zero.
        val duration = backend.durationMs.coerceAtLeast(1)
        // Example: durationMs 1000 and loopCount 3 stop at 3000 ms elapsed, on the last frame.
        // loopCount 0 never stops.
        if (backend.loopCount > 0 && elapsed >= duration.toLong() * backend.loopCount) {
          running = false
          shownIndex = backend.frameCount - 1
        } else {
          // This is the position within the current loop. Example: 2500 ms elapsed of 1000 gives
          // 500.
          shownIndex = backend.getFrameForTimestampMs((elapsed % duration).toInt())
          // The next tick comes after this frame's duration, at least 10 ms, so zero-length frames
          // do not redraw continuously.
          scheduleSelf(this, SystemClock.uptimeMillis() + backend.getDurationMsForFrame(shownIndex).coerceAtLeast(10))
        }
      }
      // Compositing happens only when the frame changed. A redraw for bounds or alpha reuses the
      // bitmap.
      if (renderedIndex != shownIndex) {
        compositor.renderFrame(shownIndex, frame)
        renderedIndex = shownIndex
      }
      canvas.drawBitmap(frame, null, bounds, paint)
    }

    /**
     * A tick only invalidates; draw works out the frame from the clock.
     */
    override fun run() = invalidateSelf()

    override fun start() {
      // A single frame has nothing to play, and a call while running keeps the original start
      // time.
      if (running || backend.frameCount < 2) return
      running = true
      startTime = SystemClock.uptimeMillis()
      invalidateSelf()
    }

    override fun stop() {
      running = false
      // The pending tick is dropped. The last frame stays shown, and a later start plays again
      // from the beginning.
      unscheduleSelf(this)
    }

    override fun isRunning(): Boolean = running

    override fun getIntrinsicWidth(): Int = backend.width

    override fun getIntrinsicHeight(): Int = backend.height

    override fun setAlpha(alpha: Int) {
      paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
      paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
  }
}
