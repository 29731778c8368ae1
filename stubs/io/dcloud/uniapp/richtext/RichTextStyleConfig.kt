// Stand-in for the rich-text engine library's style config (io.dcloud.uniapp.richtext.RichTextStyleConfig):
// a data class whose copy the runtime calls with its 24 values, in the slots RichTextViewWrapper
// fills; the runtime never sets the reserved slots and hands them back unchanged.
package io.dcloud.uniapp.richtext

/** Sizes are CSS px; colours ARGB. A ratio line height is a multiple of the font size. */
data class RichTextStyleConfig(
    val fontFamily: Array<String> = arrayOf("sans-serif"),
    val reserved1: Any? = null,
    val fontSize: Float = 16f,
    val lineHeight: Float = 1.5f,
    val lineHeightIsRatio: Boolean = true,
    val reserved5: Any? = null,
    val defaultTextColor: Long = 0xFF000000L,
    val richTextBackgroundColor: Long = 0L,
    val reserved8: Any? = null,
    val reserved9: Any? = null,
    val reserved10: Any? = null,
    val reserved11: Any? = null,
    val reserved12: Any? = null,
    val reserved13: Any? = null,
    val reserved14: Any? = null,
    val reserved15: Any? = null,
    val reserved16: Any? = null,
    val reserved17: Any? = null,
    val reserved18: Any? = null,
    val reserved19: Any? = null,
    val reserved20: Any? = null,
    val richTextFirstLineIndentEnabled: Boolean = false,
    val richTextThemeEnabled: Boolean = false,
    val darkThemeEnabled: Boolean = false,
)
