package io.dcloud.uniappxv.adapter

import android.net.Uri
import com.facebook.common.executors.UiThreadImmediateExecutorService
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder
import io.dcloud.uniappxv.runtime.BitmapListener
import java.io.Closeable

/**
 * Loads decoded images through the app's image pipeline (Fresco, as HostEngine set it up) and
 * reports them on the UI thread.
 */
class ImageLoaderAdapter {

    /** An image request under way. */
    interface RequestHandle {
        fun cancel()
    }

    /** Fetches url, decoded for a box of width x height when both are known. Closing the handle cancels. */
    fun loadBitmap(url: String, width: Int, height: Int, callback: BitmapListener): RequestHandle {
        val builder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
        // Unless both sides are positive, the image is decoded at full size.
        if (width > 0 && height > 0) {
            builder.resizeOptions = ResizeOptions(width, height)
        }
        // No caller context is passed to the pipeline.
        val dataSource = Fresco.getImagePipeline().fetchDecodedImage(builder.build(), null)
        // Results are delivered on the UI thread, at once if the data source finishes while
        // already on it.
        dataSource.subscribe(BitmapDataSubscriber(callback), UiThreadImmediateExecutorService.getInstance())
        // Closing the data source releases it and any image it holds.
        return AdapterRequestHandle(Closeable { dataSource.close() })
    }
}
