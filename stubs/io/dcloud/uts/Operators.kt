// Stand-in for the script runtime library's number operators and number/string helpers: written from their callers in this project.
package io.dcloud.uts

import java.math.BigDecimal
import kotlin.math.abs
import kotlin.math.floor

// Script numbers may arrive as any Number. Two integral operands (Byte, Short, Int, Long) give an
// integral result: Int when both are narrower than Long and it fits, else Long, and Double on
// Long overflow. Anything else is computed in Double.

private fun Number.isIntegral(): Boolean = this is Int || this is Long || this is Short || this is Byte

private inline fun arithmetic(a: Number, b: Number, exact: (Long, Long) -> Long, double: (Double, Double) -> Double): Number {
    if (a.isIntegral() && b.isIntegral()) {
        try {
            val r = exact(a.toLong(), b.toLong())
            return if (a !is Long && b !is Long && r in Int.MIN_VALUE..Int.MAX_VALUE) r.toInt() else r
        } catch (_: ArithmeticException) {
        }
    }
    return double(a.toDouble(), b.toDouble())
}

operator fun Number.plus(other: Number): Number = arithmetic(this, other, java.lang.Math::addExact) { x, y -> x + y }

operator fun Number.minus(other: Number): Number = arithmetic(this, other, java.lang.Math::subtractExact) { x, y -> x - y }

operator fun Number.inc(): Number = this + 1

operator fun Number.compareTo(other: Number): Int =
    if (isIntegral() && other.isIntegral()) toLong().compareTo(other.toLong()) else toDouble().compareTo(other.toDouble())

/** Numeric equality across Number classes: 1 == 1L == 1.0; NaN equals nothing. */
fun numberEquals(a: Number, b: Number): Boolean =
    if (a.isIntegral() && b.isIntegral()) a.toLong() == b.toLong() else a.toDouble() == b.toDouble()

/** The script's ToInt32: truncate, wrap modulo 2^32; NaN and infinities give 0. */
private fun Number.toInt32(): Int {
    if (isIntegral()) return toLong().toInt()
    val d = toDouble()
    if (d.isNaN() || d.isInfinite()) return 0
    return (d % 4294967296.0).toLong().toInt()
}

/** Bitwise and, as the script's `&` (32-bit, Int result). */
fun Number.and(other: Number): Number = toInt32() and other.toInt32()

/** The script's number.toString(radix), e.g. 255.toString(16) = "ff", 3.0.toString(10) = "3". */
fun Number?.toString(radix: Int): String {
    if (this == null) return "null"
    require(radix in 2..36) { "toString() radix must be between 2 and 36" }
    if (isIntegral()) return java.lang.Long.toString(toLong(), radix)
    val d = toDouble()
    if (d.isNaN()) return "NaN"
    if (d.isInfinite()) return if (d > 0) "Infinity" else "-Infinity"
    if (d == floor(d) && abs(d) < 1e21) return BigDecimal(d).toBigInteger().toString(radix)
    if (radix == 10) {
        val a = abs(d)
        if (a >= 1e-6 && a < 1e21) return BigDecimal(d.toString()).stripTrailingZeros().toPlainString()
        // exponent form as the script writes it: 1e-7, 1.5e+21
        val (mantissa, exponent) = d.toString().split('E')
        val exp = exponent.toInt()
        return mantissa.removeSuffix(".0") + "e" + (if (exp >= 0) "+" else "") + exp
    }
    val negative = d < 0
    val integer = floor(abs(d))
    var fraction = abs(d) - integer
    val sb = StringBuilder(BigDecimal(integer).toBigInteger().toString(radix)).append('.')
    var digits = 0
    while (fraction > 0 && digits < 52) {
        fraction *= radix
        val digit = fraction.toInt()
        sb.append(Character.forDigit(digit, radix))
        fraction -= digit
        digits++
    }
    return if (negative) "-$sb" else sb.toString()
}

/** `value?.toString(radix)` on a value of unknown type: numbers use the radix, null gives "null". */
fun Any?.toString_number_nullable(radix: Int = 10): String = when (this) {
    null -> "null"
    is Number -> this.toString(radix)
    else -> this.toString()
}

/** The script's substring: indexes clamped to 0..length, swapped when start > end. */
fun String.substring(start: Number, end: Number = length): String {
    var from = clampIndex(start, length)
    var to = clampIndex(end, length)
    if (from > to) from = to.also { to = from }
    return subSequence(from, to).toString()
}

/** The script's slice: negative indexes count from the end; end before start gives "". */
fun String.slice(start: Number, end: Number = length): String {
    val from = relativeIndex(start, length)
    val to = relativeIndex(end, length)
    return if (from >= to) "" else subSequence(from, to).toString()
}

/** The script's toLowerCase (locale-independent). */
fun String.toLowerCase(): String = lowercase()

private fun clampIndex(index: Number, length: Int): Int {
    val d = index.toDouble()
    if (d.isNaN() || d <= 0) return 0
    return if (d >= length) length else d.toInt()
}

private fun relativeIndex(index: Number, length: Int): Int {
    val d = index.toDouble()
    if (d.isNaN()) return 0
    val i = if (d < 0) (length + d).coerceAtLeast(0.0) else d.coerceAtMost(length.toDouble())
    return i.toInt()
}
