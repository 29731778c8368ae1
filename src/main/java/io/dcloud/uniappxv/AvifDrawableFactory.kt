package io.dcloud.uniappxv

import android.graphics.ImageDecoder
import android.graphics.drawable.Drawable
import com.facebook.imagepipeline.image.CloseableImage

/**
 * Turns animated AVIF images (AvifImageDecoder.AvifSequenceImage) into a new platform
 * AnimatedImageDrawable for each view, which the Drawee controller can start as an Animatable.
 */
class AvifDrawableFactory : com.facebook.imagepipeline.drawable.DrawableFactory {

  override fun supportsImageType(image: CloseableImage): Boolean = image is AvifImageDecoder.AvifSequenceImage

  override fun createDrawable(image: CloseableImage): Drawable? {
    // A closed image has dropped its bytes, so it gives no drawable.
    val data = (image as AvifImageDecoder.AvifSequenceImage).data ?: return null
    // Decoded anew for each call, so every view plays its own copy.
    return ImageDecoder.decodeDrawable(ImageDecoder.createSource(data))
  }
}
