package io.dcloud.uniappxv

import android.graphics.drawable.AnimatedImageDrawable
import android.os.Build
import com.facebook.imageformat.ImageFormatCheckerUtils
import com.facebook.imagepipeline.bitmaps.SimpleBitmapReleaser
import com.facebook.imagepipeline.common.ImageDecodeOptions
import com.facebook.imagepipeline.decoder.ImageDecoder
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.image.CloseableStaticBitmap
import com.facebook.imagepipeline.image.DefaultCloseableImage
import com.facebook.imagepipeline.image.EncodedImage
import com.facebook.imagepipeline.image.QualityInfo
import java.io.IOException
import android.graphics.ImageDecoder as PlatformImageDecoder

/**
 * Decodes AVIF, which Fresco cannot, with the platform decoder (API level S and up). A still image
 * becomes a static bitmap; an image sequence (brand `avis`) the platform can animate becomes an
 * AvifSequenceImage unless a static image is asked for. Below S, or when the data does not decode,
 * the result is null, as for an SVG that fails to parse.
 */
class AvifImageDecoder : ImageDecoder {

  override fun decode(
    encodedImage: EncodedImage, length: Int, qualityInfo: QualityInfo, options: ImageDecodeOptions
  ): CloseableImage? {
    // Below S no image is returned, so the request gets null.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return null
    // The whole file is read into memory. A missing stream gives null.
    val data = encodedImage.inputStream?.use { it.readBytes() } ?: return null
    return try {
      // Only the brand at index 1 is tried as a sequence. forceStaticImage goes straight to a
      // single bitmap.
      if (!options.forceStaticImage && ImageFormatCheckerUtils.hasPatternAt(data, AvifSizeDecoder.avifSignatures[1], 4)) {
        val drawable = PlatformImageDecoder.decodeDrawable(PlatformImageDecoder.createSource(data))
        // A sequence the platform returns as a still drawable falls through and is decoded as a
        // bitmap.
        if (drawable is AnimatedImageDrawable) {
          // The encoded size is recorded here too, as on the bitmap path.
          encodedImage.width = drawable.intrinsicWidth
          encodedImage.height = drawable.intrinsicHeight
          return AvifSequenceImage(data, drawable.intrinsicWidth, drawable.intrinsicHeight)
        }
      }
      val bitmap = PlatformImageDecoder.decodeBitmap(PlatformImageDecoder.createSource(data)) { decoder, info, _ ->
        // The encoded size goes to the request's encoded_width / encoded_height extras.
        encodedImage.width = info.size.width
        encodedImage.height = info.size.height
        // A software bitmap keeps its pixels readable and copyable, which a hardware bitmap's are
        // not.
        decoder.allocator = PlatformImageDecoder.ALLOCATOR_SOFTWARE
        // This is Fresco's sample size. Example: 2 halves width and height, and 1 or less decodes
        // at full size.
        if (encodedImage.sampleSize > 1) decoder.setTargetSampleSize(encodedImage.sampleSize)
      }
      // 0: no rotation is applied to the bitmap.
      CloseableStaticBitmap.of(bitmap, SimpleBitmapReleaser.getInstance(), qualityInfo, 0)
    } catch (_: IOException) {
      null
    }
  }

  /**
   * An AVIF image sequence. Each drawable made from it plays on its own, so the encoded bytes are
   * kept rather than one drawable; closing drops them.
   */
  class AvifSequenceImage(data: ByteArray, private val width: Int, private val height: Int) : DefaultCloseableImage() {

    /**
     * Volatile, so a close on one thread is seen by drawable factories on others.
     */
    @Volatile
    var data: ByteArray? = data
      private set

    override fun getWidth(): Int = width

    override fun getHeight(): Int = height

    /**
     * 0 once closed.
     */
    override fun getSizeInBytes(): Int = data?.size ?: 0

    override fun close() {
      data = null
    }

    override fun isClosed(): Boolean = data == null
  }
}
