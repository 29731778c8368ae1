package io.dcloud.uniappxv

import android.graphics.Bitmap
import com.facebook.common.references.CloseableReference
import com.facebook.imagepipeline.animated.impl.AnimatedImageCompositor
import com.facebook.imagepipeline.bitmaps.SimpleBitmapReleaser

/**
 * Keeps each frame the compositor of node renders in node.frameCache, so that a later frame that
 * builds on it starts from the copy instead of compositing again from the first frame.
 */
class AnimatedFrameCallback(private val node: ImageNode) : AnimatedImageCompositor.Callback {

    override fun onIntermediateResult(frameNumber: Int, bitmap: Bitmap) {
        // Only the first render of a frame is kept. A copy is stored rather than the compositor's
        // own bitmap.
        if (node.frameCache.get(frameNumber) == null) {
            node.frameCache.put(frameNumber, CloseableReference.of(bitmap.copy(bitmap.config!!, false), SimpleBitmapReleaser.getInstance()))
        }
    }

    /**
     * Each caller gets its own clone of the reference, so closing it leaves the cached one open.
     */
    @Suppress("UNCHECKED_CAST")
    override fun getCachedBitmap(frameNumber: Int): CloseableReference<Bitmap>? =
        CloseableReference.cloneOrNull(node.frameCache.get(frameNumber) as CloseableReference<Bitmap>?)
}
