package io.dcloud.uniappxv

import com.caverock.androidsvg.SVG
import com.facebook.imagepipeline.image.DefaultCloseableImage

/**
 * A decoded SVG document in Fresco's caches. The size is the document's own width and height, else
 * its viewBox; a document with neither has size 0. Closing drops the document.
 */
class SvgCloseableImage(svg: SVG) : DefaultCloseableImage() {

  /**
   * Volatile, so that a close on one thread is seen by readers on another.
   */
  @Volatile
  var svg: SVG? = svg
    private set

  /**
   * A width that is not positive falls back to the viewBox. No width and viewBox 0 0 24 24 give
   * 24.
   */
  private val width: Int = svg.documentWidth.takeIf { it > 0 }?.toInt() ?: svg.documentViewBox?.width()?.toInt() ?: 0
  private val height: Int = svg.documentHeight.takeIf { it > 0 }?.toInt() ?: svg.documentViewBox?.height()?.toInt() ?: 0

  override fun getWidth(): Int = width

  override fun getHeight(): Int = height

  /** What the document costs once drawn at its own size, in ARGB pixels. */
  override fun getSizeInBytes(): Int = width * height * 4

  override fun close() {
    svg = null
  }

  override fun isClosed(): Boolean = svg == null
}
