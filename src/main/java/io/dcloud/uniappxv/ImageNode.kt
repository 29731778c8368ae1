/*
 * Draws one image into a recorded content node: a still bitmap, a ContentDrawable, or frames of an
 * animated image. The image is scaled by a matrix chosen from mode and clipped to the border's
 * rounded corners. Loading starts in loadImage, which is reached from setCurrentSrc,
 * setRealParentView, setVisibility and addChildView. loadImage hands the app's image loader a
 * callback tagged with loadToken, so results for an older source can be told apart. Animated
 * results go through onAnimatedImageLoaded, which builds a compositor and a ValueAnimator that
 * redraw one reused frameBitmap. References are closed in releaseFrames or, after a short delay on
 * the UI thread, in closeLater.
 */
package io.dcloud.uniappxv

import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RecordingCanvas
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.util.Log
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import com.facebook.common.references.CloseableReference
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.imagepipeline.animated.base.AnimatedImageResult
import com.facebook.imagepipeline.animated.impl.AnimatedDrawableBackendImpl
import com.facebook.imagepipeline.animated.impl.AnimatedImageCompositor
import com.facebook.imagepipeline.animated.util.AnimatedDrawableUtil
import com.facebook.imagepipeline.image.CloseableAnimatedImage
import io.dcloud.uniappxv.adapter.AdapterRequestHandle
import io.dcloud.uniappxv.adapter.ImageLoaderAdapter
import io.dcloud.uniappxv.utils.ThreadManager
import io.dcloud.uniappxv.utils.UniLog
import java.util.concurrent.atomic.AtomicBoolean

class ImageNode(val owner: NativeImageNode) : AbstractNodeView(), ImageElement {
    /**
     * Shared by every bitmap draw in updateContent; filtering and dithering take effect when
     * imageMatrix scales the bitmap.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)

    /**
     * Rounded-corner clip that reload rebuilds from the border radii. It stays empty when there is
     * no BorderDrawable or no inner size, and updateContent then skips it.
     */
    private val clipPath by lazy {
        Path()
    }
    var requestHandle: ImageLoaderAdapter.RequestHandle? = null
    /**
     * Incremented by setCurrentSrc on every call. loadImage passes the value current at request
     * time to its callback.
     */
    var loadToken: Long = 0
    /**
     * Token and source of the request in flight. loadImage sends no new request while both match,
     * and clears them when the loader returns no handle.
     */
    var pendingToken: Long? = null
    var pendingSrc: String? = null
    /**
     * Whenever the shown image is replaced or cleared, this reference is detached first and then
     * closed later through closeLater.
     */
    var pendingReference: com.facebook.common.references.CloseableReference<*>? = null
    private var currentSrc: String? = null
        private set

    private var animatedReference: com.facebook.common.references.CloseableReference<*>? = null
    private var animatedBackend: AnimatedDrawableBackendImpl? = null
    var compositor: AnimatedImageCompositor? = null
        private set

    private var animator: ValueAnimator? = null
    private var currentFrame = 0
    private var isAnimating = false
    private var frameBitmap: Bitmap? = null

    private var fadeShow: Boolean = false

    private var parentView: ParentNode? = null


    private var drawable: ContentDrawable? = null
    private var bitmap: Bitmap? = null
    private var realParentView: ViewGroup? = null
    private var imageMatrix: Matrix? = null
    private var mode = 0
    private var lazyLoad = true

    /**
     * Frame references keyed by index; releaseFrames closes each one and then empties the array.
     */
    val frameCache = SparseArray<com.facebook.common.references.CloseableReference<*>>()

    private val frameListener = AnimatedFrameCallback(this)

    /**
     * While true, loadImage starts no request; setCurrentSrc resets it to false.
     */
    val paused = AtomicBoolean(false)

    override fun getCurrentSrc(): String? = currentSrc

    init {
        updateMatrix()
    }

    /**
     * Recomputes the image-to-content transform from mode, the inner size and the bitmap size, or
     * the drawable bounds when there is no bitmap. Modes 1 and 2 fit and crop; modes 5 to 13 pass
     * a pair of fractions and the host scale to AlignedScaleType; unknown modes fall back to
     * FIT_XY. If any of the four sizes is zero, the matrix becomes null and updateContent draws
     * unscaled at the origin.
     */
    fun updateMatrix() {
        val scale = HostEngine.scale
        val contentWidth = getInnerWidth()
        val contentHeight = getInnerHeight()
        val bitmapWidth = bitmap?.width ?: drawable?.bounds?.width() ?: 0
        val bitmapHeight = bitmap?.height ?: drawable?.bounds?.height() ?: 0
        val shouldScale =
            bitmapWidth > 0 && bitmapHeight > 0 && contentWidth > 0 && contentHeight > 0
        if (shouldScale) {
            val contentRect = Rect(0, 0, contentWidth, contentHeight)
            val matrix = Matrix()
            when (mode) {
                0 -> ScalingUtils.ScaleType.FIT_XY
                1 -> ScalingUtils.ScaleType.FIT_CENTER
                2 -> ScalingUtils.ScaleType.CENTER_CROP
                3 -> ScalingUtils.ScaleType.FIT_XY
                4 -> ScalingUtils.ScaleType.FIT_XY
                5 -> AlignedScaleType(0.5f, 0.0f, scale)
                6 -> AlignedScaleType(0.5f, 1.0f, scale)
                7 -> AlignedScaleType(0.5f, 0.5f, scale)
                8 -> AlignedScaleType(0.0f, 0.5f, scale)
                9 -> AlignedScaleType(1.0f, 0.5f, scale)
                10 -> AlignedScaleType(0.0f, 0.0f, scale)
                11 -> AlignedScaleType(1.0f, 0.0f, scale)
                12 -> AlignedScaleType(0.0f, 1.0f, scale)
                13 -> AlignedScaleType(1.0f, 1.0f, scale)
                else -> ScalingUtils.ScaleType.FIT_XY
            }.getTransform(
                matrix, contentRect, bitmapWidth, bitmapHeight, 0.5f, 0.5f
            )
            // Matrix equality compares values, so recomputing an unchanged transform does not mark
            // the content dirty.
            if (this.imageMatrix != matrix) {
                this.imageMatrix = matrix
                markDirty(InvalidateReason.CONTENT)
            }
        } else {
            if (this.imageMatrix != null) {
                this.imageMatrix = null
                markDirty(InvalidateReason.CONTENT)
            }
        }

    }

    /**
     * Each animation frame passes the same frameBitmap object, so that path only refreshes the
     * matrix and invalidates. A different bitmap discards the recorded content so updateContent
     * records it again. It fades in when fadeShow is set and no animation is running.
     */
    fun setBitmap(bitmap: Bitmap?) {
        if (this.bitmap == bitmap) {
            this.updateMatrix()
            getRealParentView()?.invalidate()
        } else {
            getContentNode().discard()
            this.bitmap = bitmap
            this.updateMatrix()
            if (bitmap != null && fadeShow && !isAnimating) {
                ThreadManager.runOnUI {
                    fadeIn()
                }
            } else {
                getRealParentView()?.invalidate()
            }
        }
    }

    /**
     * The shown reference is detached before setBitmap(null) and closed with a delay afterwards,
     * so the bitmap is no longer referenced when it is released.
     */
    override fun destroy() {
        super.destroy()
        val handle = requestHandle
        handle?.cancel()
        requestHandle = null

        pendingToken = null
        pendingSrc = null
        releaseFrames()
        val reference = pendingReference
        pendingReference = null
        setBitmap(null)
        closeLater(reference)
        setDrawable(null)
    }

    /**
     * Records on the renderer thread. A recycled bitmap counts as absent, and with no image or an
     * empty inner size nothing is recorded. When both a bitmap and a drawable exist, the bitmap is
     * drawn.
     */
    override fun updateContent() {
        val usingBitmap = bitmap.let { if (it == null || it.isRecycled) null else it }
        val d = drawable
        val contentWidth = getInnerWidth()
        val contentHeight = getInnerHeight()
        if ((usingBitmap == null && d == null) || contentWidth <= 0 || contentHeight <= 0) {
            getContentNode().recordInRendererThread {
                skipDraw(it)
            }
            return
        }
        val contentNode = getContentNode()
        contentNode.recordInRendererThread { canvas ->
            canvas.clipRect(0, 0, contentWidth, contentHeight)
            // An empty path means no corner radii, and clipping to an empty path would hide the
            // whole image.
            if (!clipPath.isEmpty) {
                canvas.clipPath(clipPath)
            }
            if (usingBitmap != null) {
                val matrix = imageMatrix
                if (matrix != null) {
                    canvas.drawBitmap(usingBitmap, matrix, paint)
                } else {
                    canvas.drawBitmap(usingBitmap, 0f, 0f, paint)
                }
            } else if (d != null) {
                val matrix = imageMatrix
                if (matrix != null) {
                    // save, concat and restoreToCount keep the matrix from applying to later
                    // drawing on this canvas, even if draw throws.
                    val count = canvas.save()
                    canvas.concat(matrix)
                    try {
                        d.draw(canvas)
                    } finally {
                        canvas.restoreToCount(count)
                    }
                } else {
                    d.draw(canvas)
                }
            }
        }
    }

    /**
     * Rebuilds clipPath from the corner radii of the background BorderDrawable. That drawable is
     * either the background itself or the first BorderDrawable layer of a LayerDrawable with more
     * than one layer. For a 100×50 inner area, the radii are asked for a 100×50 rect and the
     * rounded rect spans 0,0 to 100,50.
     */
    override fun reload() {
        val contentWidth = getInnerWidth()
        val contentHeight = getInnerHeight()
        clipPath.reset()
        if (contentWidth > 0 && contentHeight > 0) {
            val currentCB = background
            val borderDrawable: BorderDrawable? = if (currentCB is BorderDrawable) {
                currentCB
            } else if (currentCB is LayerDrawable && currentCB.numberOfLayers > 1) {
                (0 until currentCB.numberOfLayers)
                    .firstNotNullOfOrNull { index ->
                        currentCB.getDrawable(index) as? BorderDrawable
                    }
            } else {
                null
            }
            if (borderDrawable != null) {
                val radiiArray = borderDrawable.cornerRadii(
                    RectF(
                        0f,
                        0f,
                        contentWidth.toFloat(),
                        contentHeight.toFloat()
                    )
                )
                clipPath.reset()
                clipPath.addRoundRect(
                    0f,
                    0f,
                    getInnerWidth().toFloat(),
                    getInnerHeight().toFloat(),
                    radiiArray,
                    Path.Direction.CW
                )
            }
        }
    }

    /**
     * Drops every image source at once: frames, drawable, bitmap and matrix. It then records an
     * empty content and invalidates, so the old image disappears before any new load completes.
     */
    private fun clearImage() {
        releaseFrames()
        setDrawable(null)
        val reference = pendingReference
        pendingReference = null
        setBitmap(null)
        closeLater(reference)
        if (imageMatrix != null) {
            imageMatrix = null
            markDirty(InvalidateReason.CONTENT)
        }
        getContentNode().recordInRendererThread {
            resetDraw(it)
        }
        getRealParentView()?.invalidate()
    }

    override fun getMode(): Int {
        return this.mode
    }

    override fun getLazyLoad(): Boolean = lazyLoad

    override fun getFadeShow(): Boolean = fadeShow

    override fun getParentView(): ParentNode? = parentView

    override fun getRealParentView(): ViewGroup? = realParentView

    /**
     * A single-frame image is rendered once, and the decoder state is then released. Otherwise a
     * loopCount of 0 means loop forever, and a loopCount of n becomes n−1 repeats because the
     * first run is not counted as a repeat. The animator starts on the UI thread, while the first
     * frame is rendered here at once.
     */
    private fun startAnimation() {
        val backend = animatedBackend ?: return
        if (backend.frameCount <= 1) {
            renderCurrentFrame()
            releaseFrames()
            return
        }
        // The animated value is the frame index, spread linearly over the whole duration, so each
        // frame, the last too, gets an equal share; frameCount itself is only the end of a loop.
        val newAnimator = ValueAnimator.ofInt(0, backend.frameCount).apply {
            duration = backend.durationMs.toLong()
            repeatCount =
                if (backend.loopCount == 0) ValueAnimator.INFINITE else backend.loopCount - 1
            interpolator = LinearInterpolator()
            addUpdateListener {
                // The animated value reaches frameCount at the very end, so it is clamped to the
                // last index. Only a change of frame re-renders: for example, 10 frames over 1000
                // ms redraw about every 100 ms, however often the animator updates.
                val frame = (it.animatedValue as Int).coerceAtMost(backend.frameCount - 1)
                if (frame != currentFrame) {
                    currentFrame = frame
                    renderCurrentFrame()
                }
            }
        }
        ThreadManager.runOnUI { newAnimator.start() }
        renderCurrentFrame()
        animator = newAnimator
    }

    /**
     * Animates the content node's alpha from 0 to 1 and invalidates the host view on each step so
     * the new alpha is drawn.
     */
    private fun fadeIn() {
        val animator = ValueAnimator.ofFloat(0.0f, 1.0f).apply {
            duration = 300L // 动画时长 300 毫秒
            interpolator = LinearInterpolator()
            addUpdateListener {
                val contentNode = getContentNode()
                contentNode.setAlpha(it.animatedValue as Float)
                getRealParentView()?.invalidate()
            }
        }
        animator.start()
    }

    override fun setFadeShow(fadeShow: Boolean) {
        this.fadeShow = fadeShow
    }

    /**
     * Matrix and clip are recomputed only when width or height changes. On the first layout, if an
     * image is already set, its content was recorded without a size, so it is discarded and
     * redrawn.
     */
    override fun setLayoutSize(layoutSize: LayoutSize) {
        val oldSize = this.layoutSize
        super.setLayoutSize(layoutSize)
        if (oldSize == null || oldSize.width != layoutSize.width || oldSize.height != layoutSize.height) {
            updateMatrix()
            reload()
            if (oldSize == null && (bitmap != null || drawable != null)) {
                getContentNode().discard()
                getRealParentView()?.invalidate()
            }
        }
    }

    override fun setLazyLoad(lazyLoad: Boolean) {
        this.lazyLoad = lazyLoad
    }

    override fun setMode(mode: Int) {
        if (this.mode == mode) {
            return
        }
        this.mode = mode
        updateMatrix()
    }

    /**
     * Padding changes the inner size, so matrix and clip are recomputed even when the values are
     * unchanged; the view is invalidated only once a layout size exists.
     */
    override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        val padding = this.padding
        if (padding.left != left || padding.top != top || padding.right != right || padding.bottom != bottom) {
            padding.set(left, top, right, bottom)
            updateBounds()
            if (layoutSize != null) {
                getRealParentView()?.invalidate()
            }
        }
        updateMatrix()
        reload()
    }

    override fun setParentView(element: ParentNode?) {
        this.parentView = element
    }

    /**
     * Attaching to a host view starts a load, because loadImage checks the host's visibility.
     * Detaching with null starts nothing.
     */
    override fun setRealParentView(view: ViewGroup?) {
        if (this.realParentView != view) {
            this.realParentView = view
            if (view != null) {
                loadImage()
                markDirty(InvalidateReason.ALL_NODES)
            }
        }
    }

    /**
     * Visibility feeds the lazy-load check in loadImage, so each change retries the load; repeated
     * calls for the same load stop at the pending check.
     */
    override fun setVisibility(value: Int) {
        super.setVisibility(value)
        loadImage()
    }

    /**
     * Stops animation and closes every cached frame and the animated image reference. The cancel
     * is posted because the animator runs on the UI thread; it takes this animator, not whatever
     * the field holds when it runs.
     */
    private fun releaseFrames() {
        val oldAnimator = animator
        ThreadManager.runOnUI {
            oldAnimator?.cancel()
        }
        animator = null
        isAnimating = false
        val size = frameCache.size()
        for (i in 0 until size) {
            closeReference(frameCache.valueAt(i))
        }
        frameCache.clear()
        compositor = null
        animatedBackend = null
        frameBitmap = null
        closeReference(animatedReference)
        animatedReference = null
    }

    /**
     * Loads currentSrc unless loading is paused, deferred by lazy loading, or already pending for
     * this token and source. The source is rewritten through the app's uriRewriter and requested
     * at the inner size. pendingToken and pendingSrc are set before the request, so a callback
     * that runs inside loadBitmap can clear them.
     */
    private fun loadImage() {
        val src = currentSrc ?: return
        val visible = this.visibility == View.VISIBLE && getRealParentView()?.visibility == View.VISIBLE
        if (this.lazyLoad && !visible && !paused.get()) {
            return
        }
        if (paused.get()) {
            return
        }
        val token = loadToken
        if (pendingToken == token && pendingSrc == src) {
            return
        }
        val app = owner.page.app
        val resolved = app.uriRewriter.resolveUri(Uri.parse(src)).toString()
        val thisLoadToken = loadToken
        pendingToken = loadToken
        pendingSrc = src
        val handle = app.imageLoader.loadBitmap(
            resolved,
            getInnerWidth(),
            getInnerHeight(),
            ImageLoadCallback(this, thisLoadToken, src, resolved, app)
        )
        // The callback may already have finished or a newer load may have started; drop this handle then.
        if (pendingToken != thisLoadToken || pendingSrc != src) {
            if (handle != null) {
                (handle as AdapterRequestHandle).closeable.close()
            }
            return
        }
        if (handle != null) {
            requestHandle = handle
        } else if (pendingToken == thisLoadToken && pendingSrc == src) {
            requestHandle = null
            pendingToken = null
            pendingSrc = null
        }
    }

    /**
     * Replaces any running animation with one built from the decoded image. It builds a backend
     * over the image's frames, a compositor that reports to frameListener, and one ARGB_8888
     * bitmap at the image size that every frame reuses. The reference is stored before the null
     * checks, so releaseFrames closes it even when the image is unusable.
     */
    fun onAnimatedImageLoaded(reference: com.facebook.common.references.CloseableReference<CloseableAnimatedImage>?) {
        releaseFrames()
        animatedReference = reference
        val result = reference?.get() ?: return
        // Set before any frame is shown, so the setBitmap calls for frames skip the fade-in.
        isAnimating = true
        currentFrame = 0
        val animatedImage = result.image
        if (animatedImage == null) {
            UniLog.e(className, "animatedImage is null inside CloseableAnimatedImage")
            releaseFrames()
            return
        }
        val bumpMap = AnimatedImageResult.forAnimatedImage(animatedImage)
        val drawableUtil = AnimatedDrawableUtil()
        val bounds = Rect(0, 0, animatedImage.width, animatedImage.height)
        val backend = AnimatedDrawableBackendImpl(drawableUtil, bumpMap, bounds, false)
        this.animatedBackend = backend
        this.compositor = AnimatedImageCompositor(backend, true, frameListener)
        frameBitmap = Bitmap.createBitmap(animatedImage.width, animatedImage.height, Bitmap.Config.ARGB_8888)
        startAnimation()
    }

    /**
     * Composites currentFrame into frameBitmap and shows it. It returns without drawing once
     * releaseFrames has cleared the compositor or the bitmap.
     */
    private fun renderCurrentFrame() {
        val compositor = compositor ?: return
        val target = frameBitmap ?: return
        val startTime = System.currentTimeMillis()
        compositor.renderFrame(currentFrame, target)
        Log.i("Animation", "renderFrame took ${System.currentTimeMillis() - startTime} ms")
        val reference = pendingReference
        pendingReference = null
        setBitmap(target)
        closeLater(reference)
    }

    /**
     * A new non-null drawable fades in under the same rule as setBitmap, and the matrix follows
     * its bounds.
     */
    fun setDrawable(value: ContentDrawable?) {
        if (this.drawable != value) {
            this.drawable = value
            updateMatrix()
            if (value != null && fadeShow && !isAnimating) {
                ThreadManager.runOnUI {
                    fadeIn()
                }
            } else {
                getRealParentView()?.invalidate()
            }
        }
    }

    /**
     * Every call, even with the same source, increments loadToken and cancels the request in
     * flight, so loadImage requests again. Old content is cleared first only when a different
     * source replaces a shown image and the page's clearOnSrcChange is set; otherwise the old
     * image stays until the new one arrives. An empty source clears the image and loads nothing.
     */
    override fun setCurrentSrc(value: String) {
        loadToken++
        paused.set(false)
        val currentPath = currentSrc
        val needsReset = currentPath != null && currentPath != value
                && (bitmap != null || drawable != null || isAnimating) && owner.page.clearOnSrcChange
        currentSrc = value
        requestHandle?.cancel()
        requestHandle = null
        pendingToken = null
        pendingSrc = null
        if (needsReset) {
            clearImage()
        }
        if (value.isEmpty()) {
            clearImage()
            return
        }
        loadImage()
    }

    /**
     * Inserting at index 0 marks all nodes dirty; any insertion retries the load.
     */
    override fun addChildView(child: View, index: Int) {
        if (index == 0) {
            markDirty(InvalidateReason.ALL_NODES)
        }
        loadImage()
    }

    companion object {
        private fun closeReference(reference: com.facebook.common.references.CloseableReference<*>?) {
            com.facebook.common.references.CloseableReference.closeSafely(reference)
        }

        /**
         * Records no drawing commands.
         */
        private fun skipDraw(canvas: RecordingCanvas) {}

        private fun resetDraw(canvas: RecordingCanvas) {}

        /**
         * Closes the reference after 50 ms on the UI thread; null is ignored.
         */
        @JvmStatic
        fun closeLater(reference: CloseableReference<*>?) {
            if (reference == null) return
            ThreadManager.runOnUIDelayed({
                closeReference(reference)
            }, 50L)
        }
    }
}
