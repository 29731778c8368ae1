package io.dcloud.uniappxv

import android.graphics.Bitmap
import io.dcloud.uniappxv.utils.ValueHelper
import java.io.File
import java.io.FileOutputStream

/** CSS colour strings to colours, and bitmaps (element snapshots) to PNG files. */
object ColorConverter {
    fun parseColor(color: String, defaultColor: Int): Int = ValueHelper.valueToColor(color, defaultColor)

    /** Writes the bitmap as a PNG at path, making its folder; false when that fails. */
    fun saveSnapshot(bitmap: Bitmap, path: String): Boolean = try {
        val file = File(path)
        // The mkdirs result is not checked; a missing folder makes the stream throw, which gives
        // false.
        file.parentFile?.mkdirs()
        // PNG is lossless, so the quality of 100 has no effect; the result is compress's own
        // success flag.
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    } catch (e: Exception) {
        false
    }
}
