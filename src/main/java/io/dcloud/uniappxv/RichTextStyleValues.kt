/*
 * Converts line-height values between the forms the rich-text element accepts and CSS text.
 * normalizeStyleValue reduces input to either UniCSSLineHeightType.Normal or a finite,
 * non-negative UniCSSUnitValue with an allowed unit, and returns null for anything else.
 * toCssString turns such values back into strings.
 */
package io.dcloud.uniappxv

import io.dcloud.uniappxv.runtime.UniCSSLineHeightType
import io.dcloud.uniappxv.runtime.UniCSSUnitType
import io.dcloud.uniappxv.runtime.UniCSSUnitValue
import io.dcloud.uniappxv.utils.ValueHelper
import java.util.Locale

internal object RichTextStyleValues {
    fun toCssString(value: Any?): String? {
        return when (value) {
            is UniCSSLineHeightType -> "normal"
            is UniCSSUnitValue -> {
                // Percent values keep three decimals; every other unit keeps two.
                val precision = if (value.unit == 4) 3 else 2
                val number = ValueHelper.formatCssNumber(value.value, precision)
                "$number${UniCSSUnitType.toName(value.unit)}"
            }
            is Number -> ValueHelper.formatCssNumber(value)
            is String -> value
            else -> null
        }
    }

    // Accepted unit codes: 0 number, 2 px, 3 rpx, 4 %, 5 em, 6 rem.
    fun normalizeStyleValue(value: Any?): Any? {
        // Null, the Normal type, blank text and "normal" in any letter case all map to Normal.
        if (value == null) return UniCSSLineHeightType.Normal
        if (value is UniCSSLineHeightType) return UniCSSLineHeightType.Normal
        if (value is UniCSSUnitValue) {
            val valueFloat = value.value
            if (valueFloat.isNaN() || valueFloat.isInfinite() || valueFloat < 0f) return null
            return when (value.unit) {
                0, 2, 3, 4, 5, 6 -> value
                else -> null
            }
        }
        if (value is Number) {
            val valueFloat = value.toFloat()
            if (valueFloat.isNaN() || valueFloat.isInfinite() || valueFloat < 0f) return null
            return UniCSSUnitValue(valueFloat, 0)
        }
        if (value is String) {
            val raw = value.trim()
            if (raw.isEmpty() || raw.equals("normal", ignoreCase = true)) {
                return UniCSSLineHeightType.Normal
            }
            val lower = raw.lowercase(Locale.ROOT)
            // Longer suffixes are tested first, so "rpx" and "rem" are not read as "px" and "em".
            // For example, "2rem" gives "2" with unit 6, and "1.5" gives unit 0. Suffixes match
            // case-insensitively, but the number is cut from the raw text.
            val (numberText, unit) = when {
                lower.endsWith("rpx") -> raw.dropLast(3) to 3
                lower.endsWith("rem") -> raw.dropLast(3) to 6
                lower.endsWith("px") -> raw.dropLast(2) to 2
                lower.endsWith("em") -> raw.dropLast(2) to 5
                lower.endsWith("%") -> raw.dropLast(1) to 4
                else -> raw to 0
            }
            // Text that is still not a number, such as "1.5vh" or a bare "px", returns null.
            val numeric = numberText.trim().toFloatOrNull() ?: return null
            val parsed = UniCSSUnitValue(numeric, unit)
            val parsedValue = parsed.value
            // Rejects negative results such as "-1px". "NaN" parses as a float, so it is rejected
            // here too.
            if (parsedValue.isNaN() || parsedValue.isInfinite() || parsedValue < 0f) return null
            return when (parsed.unit) {
                0, 2, 3, 4, 5, 6 -> parsed
                else -> null
            }
        }
        return null
    }
}
