package io.dcloud.uniappxv.vue.shared

/** Same value, as Object.is: equal numbers (NaN is NaN, 0 is not -0), equal strings or booleans, or the same object. */
fun isSame(a: Any?, b: Any?): Boolean {
    if (a === b) return true
    // Compared as doubles, so 1 and 1.0 are the same. Double.equals makes NaN equal NaN and 0.0
    // differ from -0.0.
    if (a is Number && b is Number) return a.toDouble().equals(b.toDouble())
    return (a is String || a is Boolean) && a == b
}

fun isNumber(v: Any?): Boolean = v is Number
