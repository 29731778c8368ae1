package io.dcloud.uniappxv.runtime

/** The native side of an `<image>`. */
interface UniNativeImageView : UniNativeBaseView {
    /** The source, applied on the next tick. */
    fun src(value: String)

    /** The source, applied on the next tick when await is true, else at once. */
    fun src(value: String, await: Boolean)

    /** A UniImageModeType code. */
    fun mode(value: Int)

    fun lazyLoad(value: Boolean)

    fun fadeShow(enable: Boolean)
}

/**
 * The image modes: how the image fills the element's box. widthFix and heightFix stretch it to the
 * box and size the box's other side by the image; the crop modes draw it unscaled, aligned in the box.
 */
object UniImageModeType {
    const val SCALE_TO_FILL = 0
    const val ASPECT_FIT = 1
    const val ASPECT_FILL = 2
    const val WIDTH_FIX = 3
    const val HEIGHT_FIX = 4

    /**
     * The index here is the mode code: "top" is 5 and "bottom right" is 13. Do not reorder.
     */
    private val names = arrayOf(
        "scaleToFill", "aspectFit", "aspectFill", "widthFix", "heightFix",
        "top", "bottom", "center", "left", "right",
        "top left", "top right", "bottom left", "bottom right",
    )

    /** A mode name or a code; anything else is scaleToFill. */
    fun from(value: Any?): Int = when (value) {
        is Number -> value.toInt()
        else -> names.indexOf(value as? String).coerceAtLeast(SCALE_TO_FILL)
    }

    /**
     * null for a null mode or a code outside the 14 names.
     */
    fun toName(mode: Int?): String? = mode?.let { names.getOrNull(it) }
}

/** Sent with "load": the image's size in pixels. */
class ImageLoadEventDetail(val width: Int, val height: Int)

class UniImageLoadEvent(val detail: ImageLoadEventDetail) : UniEvent("load")

/** Sent with "error". */
class ImageErrorEventDetail(val errMsg: String)

class UniImageErrorEvent(val detail: ImageErrorEventDetail) : UniEvent("error")
