package io.dcloud.uniappxv

import com.facebook.imageformat.ImageFormat

/**
 * Recognises SVG documents: after an optional byte order mark and white space the text starts with
 * `<svg`, or with an XML declaration, comment or doctype that is followed by an svg root or doctype
 * within the header.
 */
class SvgFormatChecker : ImageFormat.FormatChecker {

  override val headerSize: Int = 512

  override fun determineFormat(headerBytes: ByteArray, headerSize: Int): ImageFormat {
    // headerSize may be below 512 for short files. A character cut at the end does not matter for
    // the prefix checks.
    val text = String(headerBytes, 0, headerSize, Charsets.UTF_8).trimStart('\uFEFF', ' ', '\t', '\r', '\n')
    // && binds tighter than ||: either the text starts with <svg, or it has a prolog and contains
    // an svg mark.
    val isSvg = text.startsWith("<svg") ||
      (text.startsWith("<?xml") || text.startsWith("<!--") || text.startsWith("<!DOCTYPE")) &&
      (text.contains("<svg") || text.contains("<!DOCTYPE svg"))
    return if (isSvg) CustomImageFormats.SVG else ImageFormat.UNKNOWN
  }
}
