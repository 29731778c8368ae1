package io.dcloud.uniappxv.utils

import android.graphics.Typeface
import android.os.Build
import android.text.TextPaint
import io.dcloud.uniappxv.HostEngine

/** The system's typefaces by family name, and the fonts of text in a page. */
object TypefaceManager {
    /** The system typeface of that family ("serif", "monospace", ...); null when it has none. */
    fun getSystemTypeface(name: String): Typeface? =
        Typeface.create(name, Typeface.NORMAL).takeIf { it != Typeface.DEFAULT || name == "sans-serif" }

    /**
     * Sets the paint's typeface: the first family of the CSS list that the page, its app (runtime
     * id appId) or the system has, in font-style (1 italic, -1 unset) and font-weight (100-900,
     * -1 unset).
     */
    fun apply(paint: TextPaint, style: Int, weight: Int, family: String?, appId: Int, pageId: Int) {
        val app = HostEngine.findAppById(appId)
        val page = app?.findPageById(pageId)
        // Quotes and spaces are stripped, so '"My Font", serif' tries My Font first.
        val base = family?.split(',')?.map { it.trim().trim('"', '\'') }?.firstNotNullOfOrNull { name ->
            page?.fontsMap?.value?.get(name) ?: app?.fontsMap?.value?.get(name) ?: getSystemTypeface(name)
        } ?: paint.typeface ?: Typeface.DEFAULT
        val italic = if (style == -1) base.isItalic else style == 1
        val w = if (weight == -1) (if (base.isBold) 700 else 400) else weight
        paint.typeface = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // API 28 and up takes the exact weight. Below that, 600 and up is bold and lighter
            // weights are regular, so 500 -> regular.
            Typeface.create(base, w, italic)
        } else {
            Typeface.create(base, (if (w >= 600) Typeface.BOLD else 0) or (if (italic) Typeface.ITALIC else 0))
        }
    }
}
