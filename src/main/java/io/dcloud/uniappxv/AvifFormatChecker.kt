package io.dcloud.uniappxv

import com.facebook.imageformat.ImageFormat
import com.facebook.imageformat.ImageFormatCheckerUtils

/**
 * Recognises AVIF files: an ISO-BMFF `ftyp` box at offset 4 whose major brand is `avif` (still
 * image) or `avis` (image sequence), as listed in AvifSizeDecoder.avifSignatures.
 */
class AvifFormatChecker : ImageFormat.FormatChecker {

  override val headerSize: Int = 12

  override fun determineFormat(headerBytes: ByteArray, headerSize: Int): ImageFormat {
    // Fewer than 12 bytes cannot reach past the brand, so the format stays unknown.
    if (headerSize < this.headerSize) return ImageFormat.UNKNOWN
    // Matching starts at offset 4, past the four-byte box size, and covers the box type and the
    // brand.
    return if (AvifSizeDecoder.avifSignatures.any { ImageFormatCheckerUtils.hasPatternAt(headerBytes, it, 4) }) {
      AvifSizeDecoder.AVIF_FORMAT
    } else {
      ImageFormat.UNKNOWN
    }
  }
}
