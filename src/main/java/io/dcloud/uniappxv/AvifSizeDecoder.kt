/*
 * Reads the pixel size of an encoded image stream and defines an AVIF format with its header
 * signatures. On Android S and later, the stream is read whole, decoded via ImageDecoder, and
 * closed.
 */
package io.dcloud.uniappxv

import android.graphics.ImageDecoder
import android.os.Build
import android.util.Size
import com.facebook.imageformat.ImageFormat
import com.facebook.imageformat.ImageFormatCheckerUtils
import java.io.InputStream

object AvifSizeDecoder {

  val AVIF_FORMAT = ImageFormat("AVIF_FORMAT", "avif")

  /**
   * ASCII byte patterns for two ftyp brands, used to recognise AVIF headers.
   */
  val avifSignatures = arrayOf(
    ImageFormatCheckerUtils.asciiBytes("ftypavif"),
    ImageFormatCheckerUtils.asciiBytes("ftypavis"),
  )

  fun readImageSize(stream: InputStream?): Size? {
    if (stream == null) return null
    // This early return skips reading the stream.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return null
    return try {
      val array = stream.readBytes()
      if (array.isEmpty()) {
        null
      } else {
        var size: Size? = null
        val bitmap = ImageDecoder.decodeBitmap(ImageDecoder.createSource(array)) { decoder, info, _ ->
          // 只记录原始尺寸，实际按 1x1 解码
          size = info.size
          decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
          decoder.setTargetSize(1, 1)
        }
        // The tiny bitmap is only a by-product. It is recycled, and the size captured in the
        // header listener is returned.
        bitmap.recycle()
        size
      }
    } catch (_: Exception) {
      null
    } finally {
      stream.close()
    }
  }
}
