package io.dcloud.uniappxv.utils

import android.content.res.Resources
import android.graphics.Color
import io.dcloud.uniappxv.runtime.UniCSSUnitValue
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Value conversions shared by the runtime: loose typing of attribute values, css px (dp) to
 * device px and back, rpx, colours.
 */
object ValueHelper {
    /**
     * Read from the system on each use. These are the screen's metrics, not an activity's.
     */
    private val density: Float get() = Resources.getSystem().displayMetrics.density
    private val screenWidth: Int get() = Resources.getSystem().displayMetrics.widthPixels

    /**
     * Strings are trimmed and lowercased: " TRUE " -> true, while "yes" or "1" -> default.
     */
    fun toBoolean(value: Any?, default: Boolean = false): Boolean = when (value) {
        is Boolean -> value
        is Number -> value.toDouble() != 0.0
        is String -> value.trim().lowercase().toBooleanStrictOrNull() ?: default
        else -> default
    }

    fun isNetPath(path: String): Boolean = path.startsWith("http://") || path.startsWith("https://")

    /**
     * Strings parse as doubles and truncate toward zero: "12.9" -> 12, "-1.5" -> -1.
     */
    fun getLong(value: Any?, default: Long): Long = when (value) {
        is Number -> value.toLong()
        is String -> value.trim().toDoubleOrNull()?.toLong() ?: default
        else -> default
    }

    /**
     * A long outside the Int range wraps in toInt.
     */
    fun getInt(value: Any?, default: Int = 0): Int = getLong(value, default.toLong()).toInt()

    /**
     * Only a "px" suffix is stripped: "12px" -> 12, but "12rpx" -> default.
     */
    fun getFloat(value: Any?, default: Float = 0f): Float = when (value) {
        is Number -> value.toFloat()
        is String -> value.trim().removeSuffix("px").toFloatOrNull() ?: default
        else -> default
    }

    fun value2String(value: Any?, default: String = ""): String = value?.toString() ?: default

    /** css px (dp) to device px. */
    fun value2px(value: Number): Float = value.toFloat() * density

    /** "12px", "12rpx" or "12" to device px; defaultPx when the string is no length. */
    fun value2px(value: String, defaultPx: Int): Number {
        val v = value.trim()
        return when {
            // rpx is checked before px because "12rpx" also ends in "px". With a design width of
            // 750 on a 1080 px wide screen, 375rpx -> 540 px.
            v.endsWith("rpx") -> v.dropLast(3).toFloatOrNull()?.let { rpx2px(it, 750f) }
            v.endsWith("px") -> v.dropLast(2).toFloatOrNull()?.let { value2px(it) }
            else -> v.toFloatOrNull()?.let { value2px(it) }
        } ?: defaultPx
    }

    /** Device px to css px (dp). */
    fun value2dip(value: Number): Float = value.toFloat() / density

    /** rpx to device px: the screen width is designWidth rpx. */
    fun rpx2px(value: Number, designWidth: Float): Float = value.toFloat() * screenWidth / designWidth

    /** The Kotlin package of an app's generated classes, e.g. "uni.UNI1234" for "__UNI__1234". */
    fun getUniAppPackage(appId: String): String = "uni." + appId.replace("_", "")

    /**
     * A colour from an Int, "#rgb", "#rgba", "#rrggbb", "#rrggbbaa", "rgb()", "rgba()" or a colour
     * name; default when the value is none of these.
     */
    fun valueToColor(value: Any?, default: Int = 0): Int {
        // A Number is taken as ARGB as it stands.
        if (value is Number) return value.toInt()
        val s = (value as? String)?.trim()?.lowercase() ?: return default
        return try {
            when {
                // Color.parseColor throws IllegalArgumentException for an unknown name, and the
                // catch below turns that into default.
                s == "transparent" -> Color.TRANSPARENT
                s.startsWith("#") -> parseHex(s.substring(1)) ?: default
                s.startsWith("rgb") -> parseRgb(s) ?: default
                else -> Color.parseColor(s)
            }
        } catch (e: IllegalArgumentException) {
            default
        }
    }

    private fun parseHex(hex: String): Int? {
        val full = when (hex.length) {
            // Each digit is doubled: "f80" -> "ff8800", "f808" -> "ff880088".
            3, 4 -> hex.map { "$it$it" }.joinToString("")
            6, 8 -> hex
            else -> return null
        }
        val rgb = full.substring(0, 6).toLongOrNull(16) ?: return null
        // Alpha is the last two digits (#rrggbbaa), not the first as in #aarrggbb. Without them
        // the colour is opaque.
        val alpha = if (full.length == 8) full.substring(6).toLongOrNull(16) ?: return null else 0xFF
        return ((alpha shl 24) or rgb).toInt()
    }

    private fun parseRgb(s: String): Int? {
        // "rgba(255, 0, 0, 0.5)" -> alpha 127 (0.5 * 255 truncated). Channels are clamped to
        // 0-255.
        val parts = s.substringAfter('(', "").substringBefore(')').split(',').map { it.trim() }
        if (parts.size < 3) return null
        val rgb = parts.take(3).map { it.toFloatOrNull()?.toInt()?.coerceIn(0, 255) ?: return null }
        val alpha = parts.getOrNull(3)?.let { a -> a.toFloatOrNull()?.let { (it * 255).toInt().coerceIn(0, 255) } ?: return null } ?: 255
        return Color.argb(alpha, rgb[0], rgb[1], rgb[2])
    }

    /**
     * A length from a UniCSSUnitValue, a number (px) or "12px", "12rpx", "50%", "1em", "1rem", "12";
     * default px when the value is none of these.
     */
    fun parseUniCSSUnitValue(value: Any?, default: Float): UniCSSUnitValue {
        if (value is UniCSSUnitValue) return value
        if (value is Number) return UniCSSUnitValue(value.toFloat(), 2)
        val s = (value as? String)?.trim() ?: return UniCSSUnitValue(default, 2)
        // rpx and rem come before px and em because they end in those too. Unit codes: 2 px, 3
        // rpx, 4 %, 5 em, 6 rem.
        val (number, unit) = when {
            s.endsWith("rpx") -> s.dropLast(3) to 3
            s.endsWith("rem") -> s.dropLast(3) to 6
            s.endsWith("px") -> s.dropLast(2) to 2
            s.endsWith("em") -> s.dropLast(2) to 5
            s.endsWith("%") -> s.dropLast(1) to 4
            else -> s to 2
        }
        // A bad number such as "abcpx" falls back to default in px, not the parsed unit.
        return number.trim().toFloatOrNull()?.let { UniCSSUnitValue(it, unit) } ?: UniCSSUnitValue(default, 2)
    }

    /** "#rrggbbaa", the form valueToColor reads back. */
    fun colorToString(color: Int): String =
        String.format("#%06x%02x", color and 0xFFFFFF, (color ushr 24) and 0xFF)

    /** The number with at most `precision` decimals and no trailing zeros: 12.5, 12. */
    fun formatCssNumber(value: Float, precision: Int): String =
        BigDecimal(value.toString()).setScale(precision, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()

    /**
     * Two decimals: 12.345 -> "12.35", and 12.0 -> "12".
     */
    fun formatCssNumber(value: Number): String = formatCssNumber(value.toFloat(), 2)

    /** A scroll animation's length: `base` ms, plus 1 ms for every 4 dp of distance, at most 3 x base. */
    fun calculateAnimationTime(distance: Float, base: Int): Long =
        (base + value2dip(distance) / 4).coerceAtMost(base * 3f).toLong()
}
