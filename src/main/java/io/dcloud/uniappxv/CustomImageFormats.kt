package io.dcloud.uniappxv

import com.facebook.imageformat.ImageFormat

/**
 * Image formats the runtime adds to Fresco's own; AVIF's lives in AvifSizeDecoder.
 */
object CustomImageFormats {
  /**
   * One shared instance, named SVG, with the file extension svg.
   */
  val SVG = ImageFormat("SVG", "svg")
}
