package io.dcloud.uniappxv

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import com.facebook.common.executors.UiThreadImmediateExecutorService
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSource
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.request.ImageRequest
import io.dcloud.uniapp.richtext.RichTextImageTarget

/** What a rich text loads its images with. */
interface ImageLoaderProvider

/** Loads a rich text's images through the image pipeline, after resolve turns the url into one it loads. */
class ImageLoader(val context: Context, val resolve: (Uri) -> Uri) : ImageLoaderProvider {
    /** The bitmap, or the failure, reaches target on the UI thread. */
    fun load(url: String, target: ImageLoadTarget) {
        val request = ImageRequest.fromUri(resolve(Uri.parse(url)))
        // fromUri gives null for an empty uri; the target then fails at once, on the caller's
        // thread rather than the UI thread.
        if (request == null) {
            target.onFailed()
            return
        }
        // The immediate executor runs the subscriber directly when the result already arrives on
        // the UI thread, and posts to it otherwise.
        Fresco.getImagePipeline().fetchDecodedImage(request, null).subscribe(object : BaseBitmapDataSubscriber() {
            // The copy is immutable; a bitmap with no config is copied as ARGB_8888.
            override fun onNewResultImpl(bitmap: Bitmap?) {
                // The pipeline's bitmap lives only during this call.
                if (bitmap == null) target.onFailed() else target.onLoaded(bitmap.copy(bitmap.config ?: Bitmap.Config.ARGB_8888, false))
            }

            override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {
                target.onFailed()
            }
        }, UiThreadImmediateExecutorService.getInstance())
    }
}

/** The rich-text engine's target for one image. */
class ImageLoadTarget(val target: Any, val targetClass: Class<RichTextImageTarget>) {
    /**
     * cast throws when target is not a RichTextImageTarget.
     */
    fun onLoaded(bitmap: Bitmap) = targetClass.cast(target)!!.onImageLoaded(bitmap)

    fun onFailed() = targetClass.cast(target)!!.onImageFailed()
}
