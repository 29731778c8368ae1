package io.dcloud.uniappxv.utils

import android.graphics.Typeface

/** The system's typefaces by family name. */
object TypefaceManager {
    /** The system typeface of that family ("serif", "monospace", ...); null when it has none. */
    fun getSystemTypeface(name: String): Typeface? =
        Typeface.create(name, Typeface.NORMAL).takeIf { it != Typeface.DEFAULT || name == "sans-serif" }
}
