package io.dcloud.uniappxv

import android.graphics.drawable.Drawable
import com.facebook.imagepipeline.image.CloseableImage

/**
 * Turns SVG images (SvgCloseableImage, from SvgImageDecoder) into a ContentDrawable, which renders
 * the document at the drawable's bounds. Fresco itself has no drawable for them.
 */
class SvgDrawableFactory : com.facebook.imagepipeline.drawable.DrawableFactory {

  override fun supportsImageType(image: CloseableImage): Boolean = image is SvgCloseableImage

  override fun createDrawable(image: CloseableImage): Drawable? {
    // A closed image has no document and gives no drawable.
    val svg = (image as SvgCloseableImage).svg ?: return null
    return ContentDrawable(svg)
  }
}
