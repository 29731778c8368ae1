/*
 * Each callback keeps the token and src that the node recorded when it started a load, and
 * isCurrent compares them, so a superseded load's reference is closed and its result dropped. A
 * current result first clears the node's pending fields through finish, then changes what the node
 * draws. A static bitmap keeps its reference on the node, and the previous reference goes to
 * closeLater. SVG and animated results clear the bitmap instead.
 */
package io.dcloud.uniappxv

import com.facebook.common.references.CloseableReference
import com.facebook.imagepipeline.image.CloseableAnimatedImage
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.image.CloseableStaticBitmap
import io.dcloud.uniappxv.runtime.BitmapListener
import io.dcloud.uniappxv.utils.ValueHelper

/**
 * Hands the result of the load that node started for src (under token) to node: a bitmap, an SVG
 * document or an animated image; a load that node has since replaced is dropped. The element hears
 * load with the image's size, or error.
 */
class ImageLoadCallback(
    private val node: ImageNode,
    private val token: Long,
    private val src: String,
    private val resolvedUrl: String,
    private val app: AppInstance,
) : BitmapListener {

    private fun isCurrent(): Boolean = node.pendingToken == token && node.pendingSrc == src

    private fun finish() {
        node.requestHandle = null
        node.pendingToken = null
        node.pendingSrc = null
    }

    override fun onSuccess(reference: CloseableReference<CloseableImage>) {
        if (!isCurrent()) {
            reference.close()
            return
        }
        finish()
        val image = reference.get()
        when (image) {
            is CloseableStaticBitmap -> {
                node.setDrawable(null)
                val previous = node.pendingReference
                // The reference stays open while the node draws its bitmap, because closing it
                // would release the pipeline's bitmap.
                node.pendingReference = reference
                node.setBitmap(image.underlyingBitmap)
                ImageNode.closeLater(previous)
            }
            is SvgCloseableImage -> {
                val drawable = ContentDrawable(image.svg!!).apply { setBounds(0, 0, image.width, image.height) }
                clearBitmap()
                node.setDrawable(drawable)
                reference.close()
            }
            is CloseableAnimatedImage -> {
                clearBitmap()
                node.setDrawable(null)
                @Suppress("UNCHECKED_CAST")
                node.onAnimatedImageLoaded(reference as CloseableReference<CloseableAnimatedImage>)
            }
            else -> {
                reference.close()
                onFail("unsupported image: $resolvedUrl")
                return
            }
        }
        // The size as encoded, before any downsampling for the box.
        val width = ValueHelper.getInt(image.extras["encoded_width"], image.width)
        val height = ValueHelper.getInt(image.extras["encoded_height"], image.height)
        node.owner.onImageLoaded(width, height)
    }

    private fun clearBitmap() {
        val previous = node.pendingReference
        node.pendingReference = null
        node.setBitmap(null)
        ImageNode.closeLater(previous)
    }

    /**
     * Stale failures are dropped, so only the node's latest load can report an error.
     */
    override fun onFail(msg: String?) {
        if (!isCurrent()) return
        finish()
        node.owner.onImageError(msg ?: "load image failed: $resolvedUrl")
    }

    /**
     * A cancel only clears the pending fields; the owner hears neither load nor error.
     */
    override fun onCancel() {
        if (isCurrent()) finish()
    }
}
